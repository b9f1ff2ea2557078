/*
 * Read-only configuration accessors over a PropertySource that is chosen once when the class is
 * initialised. The accessors decode property keys with xorString and pass them to one of three
 * helpers. lookup returns the raw string, and hasValue reports only whether a value exists.
 * lookupInt and lookupLong parse a number and fall back to a default the caller supplies. No value
 * is cached, so every call queries the source again.
 */
package com.lantelio.jintegra;

class Environment
{
    /**
     * Assigned only by the static initializer. lookup dereferences it, so it must be set before
     * any accessor runs, and class initialisation ensures that.
     */
    private static com.lantelio.spi.PropertySource propertySource;
    static Class managerClass;
    static Class propertySourceClass;
    
    
    static java.lang.String getLocale() {
        // Returns the property text unparsed, so callers get null for a missing key exactly when
        // the property source returns null.
        return Environment.lookup(Environment.xorString(""));
    }
    
    
    static boolean isTraceEnabled() {
        // This is only a presence test. A property set to "false", or to any other text, still
        // makes this true, because hasValue compares with null and never reads the value.
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isLogEnabled() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isDebugEnabled() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isSecurityEnabled() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static int getPort() {
        // Defaults to -1 when the property is missing or not an integer, which is the same value
        // resolvePort treats as a request for a random port.
        return Environment.lookupInt(Environment.xorString(""), -1);
    }
    
    
    static int getTimeout() {
        return Environment.lookupInt(Environment.xorString(""), -1);
    }
    
    
    static long getCacheTimeout() {
        // Parsed as an int and then widened to long. A value such as 3000000000 overflows
        // parseInt, the exception is caught in lookupInt, and the result is the default 0.
        return Environment.lookupInt(Environment.xorString(""), 0);
    }
    
    
    static int getRetryCount() {
        return Environment.lookupInt(Environment.xorString(""), 0);
    }
    
    
    static long getKeepAliveTimeout() {
        return Environment.lookupInt(Environment.xorString(""), 300000);
    }
    
    
    static java.lang.String getHomeDir() {
        return Environment.lookup(Environment.xorString(""));
    }
    
    
    static boolean isPooled() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static int getPoolSize() {
        return Environment.lookupInt(Environment.xorString(""), 20);
    }
    
    
    static boolean isAutoRelease() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isStrict() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isVerbose() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isCompressed() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isAsyncEnabled() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    /**
     * A configured property always wins over the argument. The argument, or the random port drawn
     * when it is -1, is only the fallback passed to lookupInt.
     */
    static int resolvePort(int port) {
        int myport = port;
        if (port == -1) {
            // pick a random port in 1025..4024
            myport = (int)(1025.0 + Math.random() * 3000.0);
        }
        // The random draw happens before the lookup, so it is made even when the property
        // overrides it. For example, Math.random() returning 0.5 gives 1025 + 1500 = 2525.
        return Environment.lookupInt(Environment.xorString(""), myport);
    }
    
    
    static boolean isSecure() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static java.lang.String getUserName() {
        return Environment.lookup(Environment.xorString(""));
    }
    
    
    static int getRetries() {
        return Environment.lookupInt(Environment.xorString(""), 0);
    }
    
    
    static boolean isNoCache() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isReadOnly() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isLazy() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static java.lang.String getServerName() {
        return Environment.lookup(Environment.xorString(""));
    }
    
    
    static int getBufferSize() {
        return Environment.lookupInt(Environment.xorString(""), 0);
    }
    
    
    static boolean isTracing() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isCheckedMode() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isPreload() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isSharedMode() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isMultiThreaded() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static int getMaxThreads() {
        return Environment.lookupInt(Environment.xorString(""), 6);
    }
    
    
    static int getPairFirst(java.lang.String id) {
        // The key is the decoded prefix followed by id, so each id has its own property, whose
        // value is expected to hold two integers around a separator.
        java.lang.String value = Environment.lookup(Environment.xorString("")+id);
        if (value != null) {
            int p = value.indexOf("");
            // Unlike lookupInt, there is no catch here, so a non-numeric part makes parseInt throw
            // to the caller. An absent property returns 0.
            return Integer.parseInt(value.substring(0, p));
        } 
        return 0;
    }
    
    
    static int getPairSecond(java.lang.String id) {
        java.lang.String value = Environment.lookup(Environment.xorString("")+id);
        if (value != null) {
            int p = value.indexOf("");
            // Parses everything after the separator position as the second number. Parse failures
            // propagate as in getPairFirst.
            return Integer.parseInt(value.substring(p + 1));
        } 
        return 0;
    }
    
    
    static java.lang.String getDefaultName() {
        java.lang.String name = Environment.lookup(Environment.xorString(""));
        // Falls back to a second property only when the first is null. If both are missing, the
        // result is null.
        return name != null?name:Environment.lookup(Environment.xorString(""));
    }
    
    
    static int getFlags() {
        return Environment.lookupInt(Environment.xorString(""), 0);
    }
    
    
    static boolean isFastPath() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static long getLongLimit() {
        // Uses lookupLong, so a value beyond the int range, such as 5000000000, is kept, unlike in
        // getCacheTimeout.
        return Environment.lookupLong(Environment.xorString(""), 0L);
    }
    
    
    static boolean isStrictCheck() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isRetainSession() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isRemoteEnabled() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isEnabledFlag() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isIncludeMemory() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static java.lang.String getLogFileName() {
        return Environment.lookup(Environment.xorString(""));
    }
    
    
    static int getLogLevel() {
        return Environment.lookupInt(Environment.xorString(""), 0);
    }
    
    
    static long getFlushInterval() {
        return Environment.lookupLong(Environment.xorString(""), 0L);
    }
    
    
    static boolean isTimestampedName() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isRestrictedEnvironment() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean useMainThreadGroup() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean useOldUuidFormat() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    static boolean isKeyedThreading() {
        return Environment.hasValue(Environment.xorString(""));
    }
    
    
    /**
     * All property reads pass through here. No result is kept, so each call asks propertySource
     * again.
     */
    private static java.lang.String lookup(java.lang.String id) {
        return Environment.propertySource.getStringProperty(id);
    }
    
    
    private static int lookupInt(java.lang.String id, int defaultValue) {
        // Catches Throwable, not just NumberFormatException, so a value like " 42" with a leading
        // space, or any error raised by the property source, silently yields defaultValue.
        try {
            java.lang.String result = Environment.lookup(id);
            if (result != null) {
                return Integer.parseInt(result);
            } 
            return defaultValue;
        }catch(Throwable t) {
            return defaultValue;
        }
    }
    
    
    private static long lookupLong(java.lang.String id, long defaultValue) {
        try {
            java.lang.String result = Environment.lookup(id);
            if (result != null) {
                return Long.parseLong(result);
            } 
            return defaultValue;
        }catch(Throwable t) {
            return defaultValue;
        }
    }
    
    
    /**
     * True for any non-null value and the text is never examined, so a flag cannot be switched off
     * by its value, only by removing the property.
     */
    private static boolean hasValue(java.lang.String id) {
        java.lang.String value = Environment.lookup(id);
        return value != null;
    }
    
    
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError carrying the same
     * message, so callers need no throws clause and the failure surfaces as an Error.
     */
    static Class loadClassByName(java.lang.String className) {
        try {
            return Class.forName(className);
        }catch(ClassNotFoundException cce) {
            throw new java.lang.NoClassDefFoundError(cce.getMessage());
        }
    }
    
    // Decodes an obfuscated string literal with a repeating XOR key.
    private static java.lang.String xorString(java.lang.String encrypted) {
        final char[] chars = encrypted.toCharArray();
        final int keyLen = 5;
        final int[] keyBytes = new int[]{42, 53, 58, 26, 26};
        final int count = chars.length;
        for (int i = 0; i < count; i++) {
            // Each char is XORed with the key entry at i % 5, so positions 0, 5 and 10 share one
            // entry. Applying the method twice to the same text returns the original.
            chars[i] = (char)(chars[i] ^ keyBytes[i % keyLen]);
        }
        return new java.lang.String(chars);
    }
    
    
    static  {
        // Runs once when the class is initialised, before any accessor. Manager.get receives the
        // PropertySource interface together with SystemPropertySource.class, and its result is
        // cast to PropertySource.
        Environment.propertySource = (com.lantelio.spi.PropertySource)com.lantelio.spi.Manager.get(com.lantelio.spi.PropertySource.class, com.lantelio.spi.SystemPropertySource.class);
    }
}
