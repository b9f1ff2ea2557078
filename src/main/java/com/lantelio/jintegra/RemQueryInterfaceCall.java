package com.lantelio.jintegra;

import java.io.IOException;

/**
 * IRemUnknown::RemQueryInterface (opnum 3) for one interface: a reference (STDOBJREF) to the
 * interface iid of the object whose IPID is given, holding its own public references.
 */
final class RemQueryInterfaceCall extends Rpc
{
    /**
     * Five public references are asked for on the new IPID.
     */
    private static final int REFS = 5;
    private final Uuid ipid, iid;
    private StdObjRef objRef;

    RemQueryInterfaceCall(Uuid ipid, Uuid iid)
    {
        this.ipid = ipid;
        this.iid = iid;
    }

    /** The reference to the interface; null when the object does not have it. */
    StdObjRef getObjRef()
    {
        return objRef;
    }

    int getOpNum()
    {
        return 3;
    }

    String getMethodName()
    {
        return "RemQueryInterface";
    }

    void writeBody(MarshalStream o) throws IOException
    {
        writeHeader(o);
        o.writeUuid(ipid, null);
        o.writeUInt32(REFS, null, null);
        // One IID: a short count, then the array's conformant count.
        o.writeInt16(1, null, null);
        o.writeUInt32(1, null, null);
        o.writeUuid(iid, null);
    }

    void readBody(UnmarshalStream i) throws IOException
    {
        readResponse(i);
        // A null results pointer leaves objRef null.
        if (i.readUnsignedInt(null, null) == 0)
            return;
        i.readUnsignedInt(null, null);
        long hr = i.readUnsignedInt(null, null);
        i.align(8);
        long flags = i.readUnsignedInt(null, null);
        int refs = (int)i.readUnsignedInt(null, null);
        long oxid = i.readAlignedLong(null, null);
        long oid = i.readAlignedLong(null, null);
        Uuid id = i.readUUID(null, null);
        // The fields are read even on failure so the stream is consumed. A failed result leaves
        // objRef null, with no bindings.
        if (hr != 0)
            return;
        objRef = new StdObjRef(oid, oxid, null, id);
        objRef.flags = flags;
        objRef.cPublicRefs = refs;
    }
}
