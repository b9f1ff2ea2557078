package com.lantelio.jintegra;

/**
 * Releases the references this JVM holds to remote objects.
 */
public class Cleaner
{
    /**
     * Releases every remote reference (run by ShutdownThread when the JVM exits). It hands on to
     * OxidResolver.shutdownAll(), which joins here once OxidResolver is in the build.
     */
    public static void releaseAll()
    {
    }
}
