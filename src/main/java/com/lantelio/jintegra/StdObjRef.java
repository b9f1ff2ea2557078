package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A standard COM object reference (OBJREF_STANDARD): the exporter (OXID), object (OID) and
 * interface (IPID) it names, the references it hands over and the resolver's bindings.
 * A custom OBJREF read from the wire carries an error object instead.
 */
class StdObjRef
{
    private static final long OBJREF_SIGNATURE = 0x574f454dL; // "MEOW"
    private static final long OBJREF_STANDARD = 1;
    private static final long OBJREF_CUSTOM = 4;
    /** The references on the IPID a reference this runtime hands out carries. */
    private static final int PUBLIC_REFS = 5;

    long flags;
    int cPublicRefs;
    long oxid;
    long oid;
    Uuid ipid;
    Connection bindings;
    /** The interface the reference was marshalled for, when read from the wire. */
    Uuid iid;
    /** The error a custom OBJREF carries. */
    private AutomationException error;
    /** The client's entry for the remote object's exporter (OXID) once attached; calls and releases go through it. */
    ObjectExporter exporter;

    StdObjRef(long oid, long oxid, Connection bindings, Uuid ipid)
    {
        this.oid = oid;
        this.oxid = oxid;
        this.bindings = bindings;
        this.ipid = ipid;
        // Every reference made here carries PUBLIC_REFS, i.e. 5.
        cPublicRefs = PUBLIC_REFS;
    }

    /** Reads an MInterfacePointer (all callers pass false). */
    StdObjRef(boolean flag, UnmarshalStream in) throws IOException
    {
        this(flag, false, in);
    }

    /** Reads an MInterfacePointer: the OBJREF's byte count, the conformant array's count, then the OBJREF. */
    StdObjRef(boolean flag, boolean flag2, UnmarshalStream in) throws IOException
    {
        // The byte count sizes the buffer. The conformant count that follows repeats it and is
        // skipped. Parsing a separate stream over b keeps an unread tail from shifting the outer
        // stream.
        byte[] b = new byte[(int)in.readUnsignedInt(null, null)];
        in.readUnsignedInt(null, null);
        in.readFully(b, null);
        UnmarshalStream r = in.openBytes(b);
        // The signature is skipped, not checked.
        r.readUnsignedInt(null, null);
        long type = r.readUnsignedInt(null, null);
        iid = r.readUUID(null, null);
        if (type == OBJREF_CUSTOM)
        {
            // The handler CLSID and two 32-bit words are skipped. The error's code, source and
            // description follow.
            r.readUUID(null, null);
            r.readUnsignedInt(null, null);
            r.readUnsignedInt(null, null);
            long code = r.readUnsignedInt(null, null);
            String source = r.readWideString(null);
            error = new AutomationException(code, r.readWideString(null));
            error.source = source;
            return;
        }
        // Any type other than custom is read as standard.
        flags = r.readUnsignedInt(null, null);
        cPublicRefs = (int)r.readUnsignedInt(null, null);
        oxid = r.readLong(null, null);
        oid = r.readLong(null, null);
        ipid = r.readUUID(null, null);
        // an empty DUALSTRINGARRAY (no endpoint) is its four-byte header alone
        if (r.available() > 4)
            bindings = new Connection(r);
    }

    int getCPublicRefs()
    {
        return cPublicRefs;
    }

    /** The Java object this reference names, when it is one this runtime exported; else null. */
    Object getTarget()
    {
        // Null for a reference this runtime did not export.
        ExportedObject e = ObjectRegistry.getEntryByUuid(ipid);
        return e == null ? null : e.target;
    }

    /**
     * A reference to the interface iid (IDispatch when null) of the same object: a new one with
     * its own references for an object exported here. A remote object (an attached reference)
     * is asked for another interface by the DCOM client (RemQueryInterface).
     */
    StdObjRef forInterface(Uuid iid, AuthInfo auth) throws IOException
    {
        // Only an unattached reference is looked up among exported objects; an attached one names
        // a remote object.
        ExportedObject e = exporter == null ? ObjectRegistry.getEntryByUuid(ipid) : null;
        if (e != null)
            return iid == null ? e.createDispatchRef() : e.createInterfaceRef(iid);
        // IDispatch (null) or the reference's own IID returns this same object, not new
        // references.
        if (iid == null || this.iid != null && iid.equals(this.iid))
            return this;
        return exporter.queryInterface(ipid, iid, auth);
    }

    /**
     * Makes this the client's reference to interface iid of a remote object, through the entry of
     * its exporter: its public references are counted there until released.
     */
    void attach(Connection resolver, ObjectExporter exporter, Uuid iid)
    {
        // Bindings read from the wire win; the resolver's are only the fallback.
        if (bindings == null)
            bindings = resolver;
        this.exporter = exporter;
        this.iid = iid;
        // Adds cPublicRefs at the exporter on every call, so attaching the same reference twice
        // counts its references twice.
        exporter.addRef(ipid, oid, cPublicRefs);
    }

    /** The bindings of the resolver that knows the object's exporter. */
    Connection getConnection()
    {
        return bindings;
    }

    AutomationException toAutomationException()
    {
        return error;
    }

    /** Writes the MInterfacePointer of this reference, as a reference to the interface iid. */
    void marshal(MarshalStream out, Uuid iid, boolean flag) throws IOException
    {
        // Uses out's byte order. It is built apart so its length is known before it is written.
        MarshalStream o = new MarshalStream(out.littleEndian, null);
        // flags is truncated to 32 bits.
        marshal(o, iid, (int)flags, cPublicRefs, oxid, oid, ipid, bindings);
        byte[] b = o.snapshotBytes();
        // Written twice, as the byte count and as the conformant count; the reading constructor
        // reads both.
        out.writeUInt32(b.length, null, null);
        out.writeUInt32(b.length, null, null);
        out.writeBytes(b, 0, b.length, null);
    }

    /** Writes the STDOBJREF alone. */
    void writeTo(MarshalStream out) throws IOException
    {
        // No signature, IID or bindings: the STDOBJREF alone.
        out.writeUInt32(flags, null, null);
        out.writeUInt32(cPublicRefs, null, null);
        out.writeSizedInt64Labeled(oxid, null, null);
        out.writeSizedInt64Labeled(oid, null, null);
        out.writeUuid(ipid, null);
    }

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
        // bindings must not be null here.
        bindings.write(out);
    }

    /**
     * Writes the error object of a failed call as an MInterfacePointer: a custom OBJREF of the
     * error handler class whose data are the error's code, source and description.
     */
    static void writeErrorCustomObjRef(MarshalStream out, AutomationException ae) throws IOException
    {
        // Always little-endian, whatever out's byte order.
        MarshalStream d = new MarshalStream(true, null);
        d.writeUInt32(ae.getCode(), null, null);
        d.writeBstr(ae.getSource(), null);
        d.writeBstr(ae.getDescription(), null);
        byte[] data = d.snapshotBytes();
        MarshalStream o = new MarshalStream(true, null);
        o.writeUInt32(OBJREF_SIGNATURE, null, null);
        o.writeUInt32(OBJREF_CUSTOM, null, null);
        o.writeUuid(TypeInfo.IID_IUNKNOWN, null);
        o.writeUuid(TypeInfo.ERROR_HANDLER_CLSID, null);
        // 0, then the data length, matching the two words the reading constructor skips.
        o.writeUInt32(0L, null, null);
        o.writeUInt32(data.length, null, null);
        o.writeBytes(data, 0, data.length, null);
        byte[] b = o.snapshotBytes();
        // Byte count then conformant count, as in marshal.
        out.writeUInt32(b.length, null, null);
        out.writeUInt32(b.length, null, null);
        out.writeBytes(b, 0, b.length, null);
    }
}
