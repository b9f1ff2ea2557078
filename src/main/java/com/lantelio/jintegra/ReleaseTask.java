/*
 * A queued release that ObjectExporter.remoteRelease hands to the executor. execute applies it to
 * the exporter's local counts and batch unless the shared shutdown flag is set. From that caller,
 * the field named oxid receives the ipid and exporterId receives the oid.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

class ReleaseTask implements Executable
{
    private ObjectExporter exporter;
    private Uuid oxid;
    private long exporterId;
    private int refs;
    static boolean shutdown;
    static Class cachedClass;
    
    
    /**
     * Static, so one call from releaseAll stops every task across all exporters.
     */
    static void setShutdown(boolean shutdown) {
        ReleaseTask.shutdown = shutdown;
    }
    
    ReleaseTask(ObjectExporter exporter, Uuid oxid, long exporterId, int refs) {
        this.oxid = null;
        this.exporter = exporter;
        this.oxid = oxid;
        this.exporterId = exporterId;
        this.refs = refs;
    }
    
    public void execute() {
        try {
            Class metaClass = ReleaseTask.class;
            // Locking the class makes all tasks run their updates one at a time, and the shutdown
            // check sits inside that block.
            synchronized (metaClass) {
                if (ReleaseTask.shutdown) {
                    return;
                } 
                exporter.releaseRef(oxid, exporterId, refs);
                exporter.addBatchedRef(oxid, exporterId, refs);
            }
        }catch(Exception e) {
            // Failures are logged with the ipid rather than propagated to the executor.
            Log.logError(ErrorMessages.translate(ErrorMessages.RELEASER_GOT_EXCEPTION, e, oxid));
        }
    }
    
    
    static Class loadClass(java.lang.String className) {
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
        final int[] keyBytes = new int[]{31, 124, 83, 102, 127};
        final int count = chars.length;
        for (int i = 0; i < count; i++) {
            chars[i] = (char)(chars[i] ^ keyBytes[i % keyLen]);
        }
        return new java.lang.String(chars);
    }
}
