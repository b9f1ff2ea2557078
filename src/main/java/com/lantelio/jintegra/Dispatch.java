package com.lantelio.jintegra;

import com.lantelio.spi.Executor;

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

    /** Starts the runtime's repeated work. */
    static void startDispatching()
    {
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
