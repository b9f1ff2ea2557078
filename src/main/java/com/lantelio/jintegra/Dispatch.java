package com.lantelio.jintegra;

import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;

import java.io.IOException;
import java.security.AccessController;

/**
 * The runtime's entry point for COM objects and its global settings.
 */
public class Dispatch
{
    /** Control-flow flags of the runtime's code; 0 on every real path. */
    static int flowFlag, controlFlag, indexFirst, mode;

    /** The name this runtime reports in its log. */
    static String name;

    /** Runs the runtime's calls and repeated work. */
    private static Executor executor;

    static
    {
        AccessController.doPrivileged(new SpiInitAction());
    }

    /** The reference to the COM object this Dispatch calls, and the interface it calls it through. */
    StdObjRef objRef;
    String iid;

    protected Dispatch()
    {
    }

    /** A Dispatch on the object obj (a Dispatch, a RemoteObjRef, a reference, or a Java object to export). */
    protected Dispatch(Object obj, String iid) throws IOException
    {
        this.iid = iid;
        objRef = ObjectRegistry.marshal(obj, null, null);
    }

    StdObjRef getObjRef()
    {
        return objRef;
    }

    /** Binds to the interface iid of the object (a RemQueryInterface: the DCOM client's). */
    void queryInterface() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    /** Calls the method opnum of the interface (an ORPC request: the DCOM client's). */
    Object vtblInvoke(String name, int opnum, Object[] args) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    /** Native mode reaches COM through Windows JNI: never on in this runtime. */
    static boolean isNativeMode()
    {
        return false;
    }

    /** Registers the runtime's work at JVM exit. */
    static void initialize()
    {
        Runtime.getRuntime().addShutdownHook(new ShutdownThread());
    }

    static void setExecutor(Executor e)
    {
        executor = e;
    }

    static Executor getExecutor()
    {
        return executor;
    }

    /** Starts the runtime's RPC listener and its repeated work: exported objects whose clients stopped pinging them are released. */
    static void startDispatching()
    {
        PDUManagerImpl.startListening();
        executor.executeRepeatedly(new Executable()
        {
            public void execute()
            {
                ObjectRegistry.ageEntries();
                ObjectRegistry.releaseIdleProxies();
            }
        }, TypeInfo.PONG_SLEEP_INTERVAL_MILLIS);
    }

    /** Whether repeated work (pinging remote resolvers) can run: it needs threads. */
    static boolean isSchedulingEnabled()
    {
        return executor.isThreadingAvailable();
    }

    /** Whether remote references are released on the executor rather than in the caller. */
    static boolean useAsyncRelease()
    {
        return Environment.isAsyncEnabled();
    }
}
