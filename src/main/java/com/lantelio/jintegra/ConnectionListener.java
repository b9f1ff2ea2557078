package com.lantelio.jintegra;

import java.net.InetAddress;

/**
 * Told of the connections COM clients open to this runtime and close; it may refuse one.
 */
interface ConnectionListener
{
    /** Whether the connection from address, by the caller (domain, user), is accepted. */
    boolean newConnection(InetAddress address, String domain, String user, boolean authenticated);

    /**
     * Told when the connection from address closes.
     */
    void connectionClosed(InetAddress address);
}
