package com.lantelio.jintegra;

import java.io.IOException;

/**
 * IOXIDResolver::ResolveOxid2 (opnum 4): the bindings of an object exporter (OXID) and the IPID
 * of its IRemUnknown, asked over TCP.
 */
final class ResolveOxid2Call extends Rpc
{
    private final long oxid;
    private Uuid objectId;
    private Connection stringBindings;

    ResolveOxid2Call(long oxid)
    {
        this.oxid = oxid;
    }

    /** The IPID of the exporter's IRemUnknown. */
    Uuid getObjectId()
    {
        return objectId;
    }

    Connection getStringBindings()
    {
        return stringBindings;
    }

    int getOpNum()
    {
        return 4;
    }

    String getMethodName()
    {
        return "ResolveOxid2";
    }

    /**
     * No ORPC header here: the resolver's calls take no ORPCTHIS, unlike RemQueryInterface and
     * RemoteActivation.
     */
    void writeBody(MarshalStream o) throws IOException
    {
        o.writeSizedInt64Labeled(oxid, null, null);
        // One requested protocol sequence: a short count, then the array's conformant count.
        o.writeInt16(1, null, null);
        o.writeUInt32(1, null, null);
        o.writeInt16(7, null, null); // ncacn_ip_tcp
    }

    void readBody(UnmarshalStream i) throws IOException
    {
        // A null pointer means no bindings, so getStringBindings returns null.
        if (i.readUnsignedInt(null, null) != 0)
        {
            i.readUnsignedInt(null, null);
            stringBindings = new Connection(i);
        }
        objectId = i.readUUID(null, null);
        i.readUnsignedInt(null, null); // authentication hint
        i.readUnsignedShort(null, null); // COM version
        i.readUnsignedShort(null, null);
        // The result is the last field; the others are read first.
        long hr = i.readUnsignedInt(null, null);
        if (hr != 0)
            throw new AutomationException(hr);
    }
}
