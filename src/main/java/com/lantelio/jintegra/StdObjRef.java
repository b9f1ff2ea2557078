package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A standard COM object reference (OBJREF_STANDARD).
 */
class StdObjRef
{
    private static final long OBJREF_SIGNATURE = 0x574f454dL; // "MEOW"
    private static final long OBJREF_STANDARD = 1;

    /**
     * Writes an OBJREF: signature, flags and IID, then the STDOBJREF
     * (flags, public references, OXID, OID, IPID) and the resolver's bindings.
     */
    static void marshal(MarshalStream out, Uuid iid, int flags, long publicRefs, long oxid, long oid, Uuid ipid, Connection bindings)
            throws IOException
    {
        out.writeUInt32(OBJREF_SIGNATURE, null, null);
        out.writeUInt32(OBJREF_STANDARD, null, null);
        out.writeUuid(iid, null);
        out.writeUInt32(flags, null, null);
        out.writeUInt32(publicRefs, null, null);
        out.writeSizedInt64Labeled(oxid, null, null);
        out.writeSizedInt64Labeled(oid, null, null);
        out.writeUuid(ipid, null);
        bindings.write(out);
    }
}
