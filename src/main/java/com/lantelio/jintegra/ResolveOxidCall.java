package com.lantelio.jintegra;

import java.io.IOException;

/**
 * IRemoteActivation::RemoteActivation (opnum 0): creates an object of a class on the server's
 * host and returns a reference to one of its interfaces, with its exporter's OXID, bindings, the
 * IPID of its IRemUnknown and the server's COM version.
 */
final class ResolveOxidCall extends Rpc
{
    private final Uuid clsid, iid;
    private long oxid;
    private Uuid ipid;
    private Connection stringBindings;
    private StdObjRef objRef;
    /** The server's COM minor version. */
    int sequenceNo;

    ResolveOxidCall(Uuid clsid, Uuid iid)
    {
        this.clsid = clsid;
        this.iid = iid;
    }

    long getOxid()
    {
        return oxid;
    }

    /** The IPID of the exporter's IRemUnknown. */
    Uuid getIpid()
    {
        return ipid;
    }

    Connection getStringBindings()
    {
        return stringBindings;
    }

    StdObjRef getObjRef()
    {
        return objRef;
    }

    int getOpNum()
    {
        return 0;
    }

    String getMethodName()
    {
        return "RemoteActivation";
    }

    void writeBody(MarshalStream o) throws IOException
    {
        writeHeader(o);
        o.writeUuid(clsid, null);
        o.writeUInt32(0, null, null); // no object name
        o.writeUInt32(0, null, null); // no storage
        o.writeUInt32(2, null, null); // impersonation level: identify
        o.writeUInt32(0, null, null); // mode
        // One interface asked for: the count, a non-null pointer id, the conformant count, then
        // the IID.
        o.writeUInt32(1, null, null);
        o.writeUInt32(o.nextId(), null, null);
        o.writeUInt32(1, null, null);
        o.writeUuid(iid, null);
        // One requested protocol sequence: a short count, then the conformant count.
        o.writeInt16(1, null, null);
        o.writeUInt32(1, null, null);
        o.writeInt16(7, null, null); // ncacn_ip_tcp
    }

    void readBody(UnmarshalStream i) throws IOException
    {
        readResponse(i);
        oxid = i.readAlignedLong(null, null);
        // A null pointer means no bindings are returned.
        if (i.readUnsignedInt(null, null) != 0)
        {
            i.readUnsignedInt(null, null);
            stringBindings = new Connection(i);
        }
        ipid = i.readUUID(null, null);
        i.readUnsignedInt(null, null); // authentication hint
        // Major version skipped; only the minor is kept.
        i.readUnsignedShort(null, null);
        sequenceNo = i.readUnsignedShort(null, null);
        // The activation's own result, thrown before any interface result is read.
        long hr = i.readUnsignedInt(null, null);
        if (hr != 0)
            throw new AutomationException(hr);
        // The interface array's count, then the pointer to its one MInterfacePointer; objRef stays
        // null when that pointer is 0.
        i.readUnsignedInt(null, null);
        if (i.readUnsignedInt(null, null) != 0)
            objRef = new StdObjRef(false, i);
        // The results array's count, then the result for the one interface.
        i.readUnsignedInt(null, null);
        hr = i.readUnsignedInt(null, null);
        if (hr != 0)
            throw new AutomationException(hr);
    }
}
