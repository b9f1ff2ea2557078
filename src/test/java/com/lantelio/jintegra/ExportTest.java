/*
 * Tests the server side of exported Java objects by building request bodies field by field with
 * MarshalStream and feeding them to ExportedObject.invokeMethod or a RemoteCallTask. Replies are
 * decoded with UnmarshalStream. idOf and invoke lay out IDispatch GetIDsOfNames (opnum 5) and
 * Invoke (opnum 6), and remUnknown and refs lay out IRemUnknown calls sent to the host IPID.
 * roundTrip pushes arguments through a Marshaller request and reads them back. The static block
 * registers the Twice interface and the Pt struct, which the interface query and the struct and
 * object round trips depend on.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** Java objects exported through ObjectRegistry answer IDispatch, described interfaces and IRemUnknown. */
class ExportTest {

    /** Interface ids are the test's own: every TypeInfo IID is a blank hidden value. */
    static final Uuid IID = new Uuid("3f2a6c10-5b7d-4e8a-9c21-7d0e4b6a1f93");
    static final Uuid TWICE = new Uuid("6a1c3f52-0d5e-4c1b-9a77-3b1e2f4d5c60");

    public interface Twice {
        int twice(int x);
    }

    public static class Calc implements Twice {
        private int value;
        public int add(int a, int b) { return a + b; }
        public int getValue() { return value; }
        public void setValue(int v) { value = v; }
        public void fail(String why) throws AutomationException { throw new AutomationException(0x80004005L, why); }
        public void crash() { throw new IllegalStateException("broken"); }
        public int twice(int x) { return 2 * x; }
    }

    public static class Pt {
        public int x;
        public double y;
        public String label;
        public short[] tags;
    }

    static {
        // Registers TWICE with one member, twice, whose Params are x and a second one, r, so a
        // query for TWICE on an exported Calc can succeed.
        InterfaceDesc.descsByIid.put(TWICE, new InterfaceDesc(TWICE, Twice.class, null, 7, new MemberDesc[] {
            new MemberDesc("twice", new Class[] {int.class}, new Param[] {
                new Param("x", 3, 2, 8, null, null), new Param("r", 3, 20, 8, null, null)})}));
        Param tags = new Param("tags", 2, 0, 8, null, null);
        // tags is declared a fixed array of 2, matching the two shorts the struct test puts in
        // Pt.tags.
        tags.fixedArrayDimensions = new int[] {2};
        StructDesc.descsByClass.put(Pt.class, new StructDesc(Pt.class, new Param[] {
            new Param("x", 3, 0, 8, null, null), new Param("y", 5, 0, 8, null, null),
            new Param("label", 31, 0, 8, null, null), tags}));
    }

    static MarshalStream body() {
        MarshalStream w = new MarshalStream(true, null);
        // Alignment is on for both writer and reader, so the padding that is written and the
        // padding that is skipped agree.
        w.alignmentEnabled = true;
        return w;
    }

    static UnmarshalStream in(byte[] b, int from) {
        UnmarshalStream r = new UnmarshalStream(true, new ByteArrayInputStream(b, from, b.length - from), null);
        r.alignmentEnabled = true;
        return r;
    }

    static UnmarshalStream in(MarshalStream w) {
        return in(w.snapshotBytes(), 0);
    }

    static ExportedObject export(Object o) throws Exception {
        StdObjRef ref = ObjectRegistry.marshal(o, null, null);
        ExportedObject e = ObjectRegistry.getEntryByUuid(ref.ipid);
        // The registry entry must hold the exported object itself.
        assertSame(o, e.target);
        return e;
    }

    static Uuid ipid(Object o) throws Exception {
        return ObjectRegistry.marshal(o, null, null).ipid;
    }

    /** IDispatch::GetIDsOfNames of one name: its DISPID and the HRESULT. */
    static long[] idOf(ExportedObject e, Uuid ipid, String name) throws Exception {
        MarshalStream w = body();
        w.writeUuid(IID, null);
        w.writeUInt32(1, null, null);
        w.writeUInt32(1, null, null);
        // The name goes out as maximum count, offset 0 and actual count, each counting the
        // trailing NUL, so "add" gives 4.
        w.writeUInt32(name.length() + 1, null, null);
        w.writeUInt32(0, null, null);
        w.writeUInt32(name.length() + 1, null, null);
        w.writeUnicodeChars(name + "\0", null);
        w.writeUInt32(1, null, null);
        // The same locale value is sent by invoke.
        w.writeUInt32(0x409, null, null);
        MarshalStream out = body();
        // invokeMethod must return null here, and the reply is read from out.
        assertNull(e.invokeMethod(in(w), out, ipid, 5));
        UnmarshalStream r = in(out);
        assertEquals(1, r.readUnsignedInt(null, null));
        // The DISPID is read signed, so a failed lookup shows as -1; the HRESULT follows it, and
        // callers take [0] or [1].
        return new long[] {r.readInt(null, null), r.readUnsignedInt(null, null)};
    }

    /** IDispatch::Invoke (a put names its one argument DISPID_PROPERTYPUT): the result, the EXCEPINFO's code and text, the HRESULT. */
    static Object[] invoke(ExportedObject e, Uuid ipid, String name, int flags, Variant... args) throws Exception {
        return invoke(e, ipid, name, flags, flags == 4 ? new int[] {-3} : new int[0], args);
    }

    /** IDispatch::Invoke naming the last namedIds.length arguments by the given ids. */
    static Object[] invoke(ExportedObject e, Uuid ipid, String name, int flags, int[] namedIds, Variant... args) throws Exception {
        int named = namedIds.length;
        MarshalStream w = body();
        // Each invoke first resolves the name through idOf, so it makes two calls on the object.
        w.writeInt32((int)idOf(e, ipid, name)[0], null, null);
        w.writeUuid(IID, null);
        w.writeUInt32(0x409, null, null);
        w.writeUInt32(flags, null, null);
        w.writeUInt32(1, null, null);
        w.writeUInt32(named, null, null);
        w.writeUInt32(args.length, null, null);
        w.writeUInt32(named, null, null);
        w.writeUInt32(args.length, null, null);
        // One 32-bit value per argument precedes the argument data.
        for (int i = 0; i < args.length; i++)
            w.writeUInt32(0x72657355L, null, null);
        // Arguments are written last first, so the named ones, which are the last in args, come
        // first on the wire.
        for (int i = args.length - 1; i >= 0; i--)
            args[i].writeTo(w);
        if (named > 0) {
            w.writeUInt32(named, null, null);
            for (int id : namedIds)
                w.writeInt32(id, null, null);
        }
        // Three zero words end the request.
        for (int i = 0; i < 3; i++)
            w.writeUInt32(0, null, null);
        MarshalStream out = body();
        assertNull(e.invokeMethod(in(w), out, ipid, 6));
        UnmarshalStream r = in(out);
        r.readUnsignedInt(null, null);
        assertEquals(1, r.readUnsignedInt(null, null));
        Variant result = new Variant(null);
        result.readFrom(r);
        // Five 32-bit words are skipped before the scode. Of the three wide strings that follow,
        // only the second is kept as text.
        for (int i = 0; i < 5; i++)
            r.readUnsignedInt(null, null);
        long scode = r.readUnsignedInt(null, null);
        r.readWideString(null);
        String text = r.readWideString(null);
        r.readWideString(null);
        r.readUnsignedInt(null, null);
        // This word must be 0 before the final HRESULT is read.
        assertEquals(0, r.readUnsignedInt(null, null));
        return new Object[] {result.getVARIANT(), scode, text, r.readUnsignedInt(null, null)};
    }

    @Test
    void idispatchFindsMembersInvokesThemAndReportsErrors() throws Exception {
        Calc c = new Calc();
        ExportedObject e = export(c);
        Uuid ipid = ipid(c);
        assertEquals(0, idOf(e, ipid, "add")[1]);
        assertNotEquals(-1, idOf(e, ipid, "Value")[0]);
        // An unknown name gives DISPID -1 and a failing HRESULT.
        assertArrayEquals(new long[] {-1, 0x80020006L}, idOf(e, ipid, "nothing"));

        // 2 + 3 gives 5, with scode 0, empty text and HRESULT 0.
        assertArrayEquals(new Object[] {5, 0L, "", 0L}, invoke(e, ipid, "add", 1, new Variant("a", 3, 2), new Variant("b", 3, 3)));
        // "value" reaches setValue although the method is capitalised, and a short 7 is accepted
        // for its int parameter.
        assertArrayEquals(new Object[] {null, 0L, "", 0L}, invoke(e, ipid, "value", 4, new Variant("v", 2, (short)7)));
        assertEquals(7, c.getValue());
        assertEquals(7, invoke(e, ipid, "value", 2)[0]);
        // add(2, b:=3): the named argument fills its own slot and the positional one stays
        assertArrayEquals(new Object[] {5, 0L, "", 0L}, invoke(e, ipid, "add", 1, new int[] {1}, new Variant("a", 3, 2), new Variant("b", 3, 3)));

        // An AutomationException puts its code and message into the EXCEPINFO, and its code also
        // becomes the HRESULT.
        assertArrayEquals(new Object[] {null, 0x80004005L, "bad", 0x80004005L}, invoke(e, ipid, "fail", 1, new Variant("w", 8, "bad")));
        // Any other exception gives 0x80020009 with the exception's message as the text.
        assertArrayEquals(new Object[] {null, 0x80020009L, "broken", 0x80020009L}, invoke(e, ipid, "crash", 1));
        // add with no arguments leaves a failing code in the scode slot.
        assertEquals(0x80020003L, invoke(e, ipid, "add", 1)[1]);
    }

    /** Runs a call on the exporter's IRemUnknown IPID as the server does (RemoteCallTask) and returns the reply after its ORPCTHAT. */
    static UnmarshalStream remUnknown(int opnum, Uuid ipid, MarshalStream request) throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        PDUConnectionHandler h = new PDUConnectionHandler(sent, null, 0, null, 0);
        // Binds first so the call has a context, then reset discards the bind reply so only the
        // call's reply stays in sent.
        h.newPDU(new ByteArrayInputStream(WireTest.written(new BindPdu(IID, 3, WireTest.context(), new NullAuth()))));
        sent.reset();
        // The reply is read from byte 32 on, which skips its header and the ORPCTHAT.
        new RemoteCallTask(PduHandlers.registry, h, in(request), body(), opnum, 9, 0, ipid, new Uuid(), 0, null).execute();
        return in(sent.toByteArray(), 32);
    }

    /** RemAddRef (4) or RemRelease (5) of refs references on each IPID. */
    static UnmarshalStream refs(int opnum, int refs, Uuid... ipids) throws Exception {
        MarshalStream w = body();
        // The count goes out twice, as 16 and as 32 bits. Each IPID then gets its id, the count of
        // refs and a zero.
        w.writeInt16(ipids.length, null, null);
        w.writeUInt32(ipids.length, null, null);
        for (Uuid u : ipids) {
            w.writeUuid(u, null);
            w.writeUInt32(refs, null, null);
            w.writeUInt32(0, null, null);
        }
        // IRemUnknown calls go to the host's IPID, not the object's.
        return remUnknown(opnum, ObjectRegistry.getHostUuid(), w);
    }

    @Test
    void remUnknownQueriesCountsAndTheLastReleaseUnexports() throws Exception {
        List unreferenced = new Vector();
        Cleaner.addUnreferencedListener(unreferenced::add);
        Calc c = new Calc();
        ExportedObject e = export(c);
        Uuid ipid = ipid(c);
        // The marshal in export() and the one in ipid() leave 10, so each marshal adds 5
        // references.
        assertEquals(10, e.refCount);

        MarshalStream q = body();
        q.writeUuid(ipid, null);
        // Asks for 5 references on TWICE; success raises the shared count from 10 to 15.
        q.writeUInt32(5, null, null);
        q.writeInt16(1, null, null);
        q.writeUInt32(1, null, null);
        q.writeUuid(TWICE, null);
        UnmarshalStream r = remUnknown(3, ObjectRegistry.getHostUuid(), q);
        r.readUnsignedInt(null, null);
        assertEquals(1, r.readUnsignedInt(null, null));
        assertEquals(0, r.readUnsignedInt(null, null));
        r.readUnsignedInt(null, null);
        r.readUnsignedInt(null, null);
        assertEquals(5, r.readUnsignedInt(null, null));
        // The 64-bit value after the reference count equals the registry's start time.
        assertEquals(ObjectRegistry.getStartTime(), r.readAlignedLong(null, null));
        r.readAlignedLong(null, null);
        // The new IPID belongs to the Twice interface and is used to call twice below.
        Uuid twice = r.readUUID(null, null);
        assertEquals(0, r.readUnsignedInt(null, null));
        assertEquals(15, e.refCount);

        MarshalStream call = body();
        call.writeInt32(21, null, null);
        MarshalStream out = body();
        // Opnum 7 on that IPID runs Calc.twice: 21 gives 42, then HRESULT 0.
        assertNull(e.invokeMethod(in(call), out, twice, 7));
        UnmarshalStream reply = in(out.snapshotBytes(), 0);
        assertEquals(42, reply.readInt(null, null));
        assertEquals(0, reply.readUnsignedInt(null, null));

        // Adding 3 on a known and an unknown IPID returns a count of 2, then 0 and 1. The count
        // goes from 15 to 18.
        r = refs(4, 3, ipid, new Uuid());
        assertEquals(2, r.readUnsignedInt(null, null));
        assertEquals(0, r.readUnsignedInt(null, null));
        assertEquals(1, r.readUnsignedInt(null, null));
        assertEquals(18, e.refCount);
        // Releasing 17 through the Twice IPID leaves 18 - 17 = 1, so the object stays exported and
        // no listener is told.
        r = refs(5, 17, twice);
        assertEquals(0, r.readUnsignedInt(null, null));
        assertEquals(0, r.available()); // RemRelease answers a bare HRESULT
        assertSame(e, ObjectRegistry.getEntryByUuid(ipid));
        assertTrue(unreferenced.isEmpty());
        // The last reference drops the count to 0: both IPIDs leave the registry, the proxy is
        // gone and the listener gets the target.
        refs(5, 1, ipid);
        assertNull(ObjectRegistry.getEntryByUuid(ipid));
        assertNull(ObjectRegistry.getEntryByUuid(twice));
        assertNull(ObjectRegistry.getProxy(c));
        assertEquals(List.of(c), unreferenced);

        byte[] b = remUnknownFault();
        // The fault PDU is 32 bytes; the code at offset 24 is the one RemoteRefException reads
        // from offset 16 on.
        assertEquals(32, b.length);
        assertEquals(0x80010113L, in(b, 24).readUnsignedInt(null, null));
        assertEquals(0x80010113L, new RemoteRefException(in(b, 16)).getRefId());
    }

    /** A call on an IPID nobody exported is answered by a fault PDU. */
    static byte[] remUnknownFault() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        new RemoteCallTask(PduHandlers.registry, new PDUConnectionHandler(sent, null, 0, null, 0), in(body()), body(),
            3, 9, 0, new Uuid(), new Uuid(), 0, null).execute();
        return sent.toByteArray();
    }

    @Test
    void objectsKeepTheirExportByIdentityAndIdleOnesAgeOut() throws Exception {
        List list = new ArrayList();
        ExportedObject e = export(list);
        // Adding an element changes the list's hash and equality, yet the second export finds the
        // same entry.
        list.add("changes its hash");
        assertSame(e, export(list));
        java.lang.reflect.Field f = ExportedObject.class.getDeclaredField("lastAccessTime");
        f.setAccessible(true);
        // idle for 3 minutes with a limit of 1 thread set (every setting's key is blank): kept, the orphan timeout is 6 minutes
        long now = System.currentTimeMillis();
        // Idle for 3 of the 6 allowed minutes leaves 3 minutes, 180000 ms, until expiry.
        f.setLong(e, now - 3 * 60 * 1000);
        System.getProperties().setProperty("", "1");
        try {
            assertEquals(3 * 60 * 1000, e.timeUntilExpiry(now));
        } finally {
            System.getProperties().remove("");
        }
        assertSame(e, ObjectRegistry.getProxy(list));
        // A last access at time 0 is far past any limit, so ageEntries drops the export.
        f.setLong(e, 0L);
        ObjectRegistry.ageEntries();
        assertNull(ObjectRegistry.getProxy(list));
    }

    /** Marshals args as the [in] parameters ps of a request and reads them back as the server does. */
    static Object[] roundTrip(Param[] ps, Object... args) throws Exception {
        // The member gets one Param more than ps, while args holds values only for ps.
        Param[] all = Arrays.copyOf(ps, ps.length + 1);
        all[ps.length] = new Param("", 24, 8, 8, null, null);
        MemberDesc m = new MemberDesc("m", null, all);
        Marshaller w = new Marshaller(m);
        w.args = args;
        w.setVersion(5, 7);
        w.setCausalityId(IID);
        UnmarshalStream r = in(w.buildRequest().snapshotBytes(), 0);
        // Starts at 40 and skips 32 more, so reading begins at byte 72 with the first argument.
        r.position = 40;
        r.skipBytes(32);
        return new Marshaller(m).unmarshalArguments(r);
    }

    static Param p(int vt) {
        // The name is "p" plus the type code, so p(3) is "p3"; every other field is the same for
        // each parameter.
        return new Param("p" + vt, vt, 2, 8, null, null);
    }

    @Test
    void numbersAndStringsRoundTrip() throws Exception {
        Object[] v = {(byte)-3, 1L << 40, (short)-2, 7, 1.5f, 2.25, true, 0x80020004L, "ascii", "wide \u00e9"};
        // Each value pairs with the code at its index, e.g. (byte)-3 with 17, 1L << 40 with 20,
        // "wide é" with 31.
        assertArrayEquals(v, roundTrip(new Param[] {p(17), p(20), p(2), p(3), p(4), p(5), p(11), p(10), p(30), p(31)}, v));
    }

    @Test
    void datesAndDecimalsRoundTrip() throws Exception {
        Object[] v = {new Date(1234567890000L), new BigDecimal("-1234.5678"), 123456789L};
        assertArrayEquals(v, roundTrip(new Param[] {p(7), p(14), p(6)}, v));
    }

    @Test
    void arraysRoundTrip() throws Exception {
        Param sized = new Param("xs", 3, 2, 8, null, int.class);
        // The size of xs is taken from the argument at index 3, the int 2, which matches xs's two
        // elements.
        sized.arraySizeParamIndex = 3;
        // Codes with 0x2000 set carry arrays; int[], String[] and a mixed Object[] come back with
        // equal contents.
        Object[] back = roundTrip(new Param[] {p(0x2003), p(0x2008), p(0x200C), p(3), sized},
            new int[] {1, -2, 3}, new String[] {"a", "bc"}, new Object[] {1, "x", 2.5}, 2, new int[] {4, 5});
        assertArrayEquals(new int[] {1, -2, 3}, (int[])back[0]);
        assertArrayEquals(new String[] {"a", "bc"}, (String[])back[1]);
        assertArrayEquals(new Object[] {1, "x", 2.5}, (Object[])back[2]);
        assertArrayEquals(new int[] {4, 5}, (int[])back[4]);
    }

    @Test
    void structsAndObjectReferencesRoundTrip() throws Exception {
        Pt pt = new Pt();
        pt.x = 3;
        pt.y = -0.5;
        pt.label = "pt";
        pt.tags = new short[] {8, 9};
        Calc c = new Calc();
        // The struct parameter needs Pt's StructDesc from the static block, and the object
        // parameter is typed by TWICE.
        Object[] back = roundTrip(new Param[] {p(16), new Param("pt", 36, 2, 1, null, Pt.class), new Param("o", 29, 2, 4, TWICE, null)},
            (byte)1, pt, c);
        Pt got = (Pt)back[1];
        assertEquals(List.of(3, -0.5, "pt"), List.of(got.x, got.y, got.label));
        assertArrayEquals(pt.tags, got.tags);
        // A local object sent by reference and read back resolves to the same Calc instance.
        assertSame(c, back[2]);
    }
}
