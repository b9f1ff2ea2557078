package com.lantelio.spi;

import java.io.IOException;
import java.io.InputStream;

/**
 * Takes the PDUs arriving on one connection.
 */
public interface PDUFeedable
{
    /** Reads one PDU from the connection's stream and handles it. */
    void newPDU(InputStream in) throws IOException;

    /**
     * Told that the connection this feedable reads from has closed.
     */
    void connectionClosed();
}
