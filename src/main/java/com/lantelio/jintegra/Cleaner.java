package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Releases the references this JVM holds to remote objects, and announces exported Java objects
 * that have lost their last COM reference.
 */
public class Cleaner
{
    /**
     * Listeners are told in the order they were added.
     */
    private static Vector listeners = new Vector();

    static void addUnreferencedListener(Unreferenced listener)
    {
        listeners.addElement(listener);
    }

    /**
     * Releases an object: the references a Dispatch (or a RemoteObjRef's) holds on a remote object
     * are given back to its server (RemRelease); an exported Java object whose last COM reference
     * is gone is announced to every Unreferenced listener.
     */
    public static void release(Object o)
    {
        if (o instanceof RemoteObjRef)
            o = ((RemoteObjRef)o).getJintegraDispatch();
        if (o instanceof Dispatch)
            o = ((Dispatch)o).getObjRef();
        // Only a reference bound to an exporter is given back remotely; anything else counts as an
        // exported Java object.
        if (o instanceof StdObjRef && ((StdObjRef)o).exporter != null)
        {
            StdObjRef ref = (StdObjRef)o;
            // The count is zeroed before the remote call, so a second release sends nothing, even
            // when this one fails.
            int refs = ref.cPublicRefs;
            ref.cPublicRefs = 0;
            try
            {
                // No RemRelease is sent for a reference that holds no public references.
                if (refs != 0)
                    ref.exporter.remoteRelease(ref.ipid, ref.oid, refs, false, null);
            }
            catch (IOException e)
            {
                Log.logError(ErrorMessages.translate(ErrorMessages.RELEASER_GOT_EXCEPTION, e, ref.ipid));
            }
            return;
        }
        // A listener that throws is logged, and the rest are still told.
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

    /** Releases every remote reference (run by ShutdownThread when the JVM exits). */
    public static void releaseAll()
    {
        OxidResolver.shutdownAll();
    }
}
