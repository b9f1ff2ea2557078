package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Releases the references this JVM holds to remote objects, and announces exported Java objects
 * that have lost their last COM reference.
 */
public class Cleaner
{
    private static Vector listeners = new Vector();

    static void addUnreferencedListener(Unreferenced listener)
    {
        listeners.addElement(listener);
    }

    /**
     * Releases an object: an exported Java object whose last COM reference is gone is announced
     * to every Unreferenced listener.
     */
    public static void release(Object o)
    {
        for (Enumeration e = listeners.elements(); e.hasMoreElements();)
        {
            try
            {
                ((Unreferenced)e.nextElement()).objectUnreferenced(o);
            }
            catch (Throwable t)
            {
                Log.logError(ErrorMessages.translate(ErrorMessages.UNREFERENCED_NOTIFIER_GOT_EXCEPTION, t));
            }
        }
    }

    /**
     * Releases every remote reference (run by ShutdownThread when the JVM exits). It hands on to
     * OxidResolver.shutdownAll(), which joins here once OxidResolver is in the build.
     */
    public static void releaseAll()
    {
    }
}
