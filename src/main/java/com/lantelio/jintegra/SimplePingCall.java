package com.lantelio.jintegra;

import java.io.IOException;

/**
 * IOXIDResolver::SimplePing (opnum 1): keeps the objects of a ping set (made by ComplexPing,
 * RefChanges) alive on the server.
 */
final class SimplePingCall extends Rpc
{
    private final long setId;

    SimplePingCall(long setId)
    {
        this.setId = setId;
    }

    int getOpNum()
    {
        return 1;
    }

    String getMethodName()
    {
        return "SimplePing";
    }

    void writeBody(MarshalStream o) throws IOException
    {
        // Only the set id, with no ORPC header.
        o.writeSizedInt64Labeled(setId, null, null);
    }

    void readBody(UnmarshalStream i) throws IOException
    {
        long status = i.readUnsignedInt(null, null);
        if (status != 0)
            throw new AutomationException(status);
    }
}
