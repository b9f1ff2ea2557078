package com.lantelio.jintegra;

/**
 * The DCOM server's settings: the authentication level it asks callers for, and the string
 * bindings ("host[port]") its resolver hands out, those of the listener that serves it.
 */
final class ProtocolConfig
{
    static int authLevel;
    /**
     * Empty until the listener starts; startListening treats empty as not started.
     */
    static String[] stringBindings = new String[0];

    static void setAuthLevel(int level)
    {
        authLevel = level;
    }

    /** The listener's bindings; it is started first if the runtime has not started it yet. */
    static String[] getStringBindings()
    {
        // Still empty if the listener could not start.
        PDUManagerImpl.startListening();
        return stringBindings;
    }
}
