/*
 * Writes the size and, for each IPID in the table, its RefCount's count as public references
 * released, then turns a nonzero HRESULT in the reply into an AutomationException.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * IRemUnknown::RemRelease (opnum 5): gives back public references on IPIDs (a table of IPID to
 * RefCount).
 */
final class RemReleaseCall extends Rpc
{
    private final Hashtable refs;

    RemReleaseCall(Hashtable refs)
    {
        this.refs = refs;
    }

    RemReleaseCall(Uuid ipid, int count)
    {
        this(new Hashtable());
        // The single-IPID form wraps one entry in a table of its own.
        refs.put(ipid, new RefCount(count));
    }

    int getOpNum()
    {
        return 5;
    }

    String getMethodName()
    {
        return "RemRelease";
    }

    void writeBody(MarshalStream o) throws IOException
    {
        writeHeader(o);
        // The entry count goes out twice: first as the 16-bit count argument, then as the
        // conformant array's size.
        o.writeInt16(refs.size(), null, null);
        o.writeUInt32(refs.size(), null, null);
        for (Enumeration e = refs.keys(); e.hasMoreElements();)
        {
            Uuid ipid = (Uuid)e.nextElement();
            o.writeUuid(ipid, null);
            o.writeUInt32(((RefCount)refs.get(ipid)).count, null, null);
            // No private references are released.
            o.writeUInt32(0, null, null);
        }
    }

    void readBody(UnmarshalStream i) throws IOException
    {
        readResponse(i);
        long hr = i.readUnsignedInt(null, null);
        if (hr != 0)
            throw new AutomationException(hr);
    }
}
