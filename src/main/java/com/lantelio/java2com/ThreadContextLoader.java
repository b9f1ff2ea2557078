/*
 * Looks up the thread context class loader getter and setter by reflection once, in a static
 * initializer, and lets callers get or set the current thread's loader through them. A failed
 * lookup leaves the Method null: then setting does nothing and getting returns null.
 * isContextLoaderAvailable reports whether both were found. loadClass wraps Class.forName.
 */
package com.lantelio.java2com;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ThreadContextLoader {
    private static Method getContextLoaderMethod;
    private static Method setContextLoaderMethod;

    /**
     * Package-visible; the initializer fills them only if still null.
     */
    static Class threadClass;
    static Class classLoaderClass;

    static {
        try {
            if (threadClass == null) threadClass = Thread.class;
            // If this lookup throws, the setter lookup is skipped too, leaving both Methods null.
            getContextLoaderMethod = threadClass.getMethod(decode(""));

            if (classLoaderClass == null) classLoaderClass = ClassLoader.class;
            Class types[] = new Class[] {classLoaderClass};

            if (threadClass == null) threadClass = Thread.class;
            setContextLoaderMethod = threadClass.getMethod(decode(""), types);
        }
        catch (Exception e) {
        }
    }

    public static void setContextClassLoader(ClassLoader classLoader) {
        if( setContextLoaderMethod == null )
            return;

        try {
            Object args[] = new Object[] {classLoader};
            Thread currentThread = Thread.currentThread();
            // Access or invocation failures are caught, so the call then has no effect.
            setContextLoaderMethod.invoke( currentThread, args );
        }
        catch( IllegalAccessException iae ){
        }
        catch( InvocationTargetException ite ){
        }
    }

    public static ClassLoader getContextClassLoader() {
        if( getContextLoaderMethod == null )
            return null;
        try {
            Thread currentThread = Thread.currentThread();
            return (ClassLoader) getContextLoaderMethod.invoke( currentThread );
        }
        catch( IllegalAccessException iae ){
            return null;
        }
        catch( InvocationTargetException ite ){
            return null;
        }
    }

    public static boolean isContextLoaderAvailable() {
        return (getContextLoaderMethod != null) && (setContextLoaderMethod != null);
    }

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// The checked exception becomes an error with the same message.
			throw new java.lang.NoClassDefFoundError (e.getMessage());
		}
	}

	private static String decode(String s) {
		final char [] key = new char[] {0x1e,0x18,0x2c,0x5d,0x55};
		char [] ca = s.toCharArray();
		int length = ca.length;
		// Same XOR scheme as in LicenseDialog, with a different five-value key.
		for (int ii=0;ii<length;ii++) ca[ii] ^= key[ii % key.length];
		return new String(ca);
	}
}
