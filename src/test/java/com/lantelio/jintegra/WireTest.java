/*
 * Round-trips the runtime's DCE RPC wire pieces through in-memory streams: bind, bind-ack,
 * alter-context and response PDUs, bare headers, string and security bindings, the standard object
 * reference, primitive readers and decimals. Each test writes with a MarshalStream, takes
 * snapshotBytes, patches lengths with PduHeader.writeLengths where a whole PDU is needed, then
 * parses with an UnmarshalStream. Where the stream's position is checked, it must equal the byte
 * count, proving the reader consumed exactly what the writer produced. TestIds must be loaded
 * before any PDU is written, so that the hidden ids have values to write.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class WireTest {

    static final Uuid IID = new Uuid("3f2a6c10-5b7d-4e8a-9c21-7d0e4b6a1f93");
    static final Uuid SYNTAX = TestIds.SYNTAX;

    static {
        // Runs when this class initialises, before any test writes a bind or reference.
        TestIds.install();
    }

    /**
     * Passing true makes the reader little-endian: the readChar checks below turn bytes {0x41, 0}
     * into 'A' with true, and {0, 0x41} into 'A' with false.
     */
    static UnmarshalStream reader(byte[] b) {
        return new UnmarshalStream(true, new ByteArrayInputStream(b), null);
    }

    /** Writes a bind or alter-context PDU; BindPdu's NDR transfer syntax is a blank hidden value, for which TestIds puts SYNTAX. */
    static byte[] written(BindPdu pdu) throws Exception {
        MarshalStream w = new MarshalStream(true, null);
        pdu.writeBind(w);
        byte[] b = w.snapshotBytes();
        // The writer leaves the fragment length unset; this patches in the total length and an
        // auth length of 0, so readLength returns bind.length.
        PduHeader.writeLengths(b, b.length, 0, true);
        return b;
    }

    /**
     * Call id 5 and association group 0x1234 are the values the bind tests expect to read back.
     */
    static BindContext context() {
        BindContext ctx = new BindContext();
        ctx.callId = 5;
        ctx.assocGroupId = 0x1234;
        return ctx;
    }

    @Test
    void bindIsAnsweredByABindAckThatReadsBack() throws Exception {
        byte[] bind = written(new BindPdu(IID, 3, context(), new NullAuth()));
        assertEquals(11, PduHeader.getPacketType(bind));
        assertEquals(bind.length, PduHeader.readLength(bind, true));

        BindPdu read = new BindPdu(reader(bind));
        assertEquals(IID, read.getTransferSyntaxId());
        assertEquals(SYNTAX, read.getInterfaceUuid());
        assertEquals(2, read.getInterfaceVersion());
        assertEquals(5, read.getCallId());
        assertEquals(0x1234, read.getAssocGroupId());
        assertEquals(5840, read.getMaxRecvFrag());

        MarshalStream w = new MarshalStream(true, null);
        // The second argument comes back as the ack's association group (99), while the call id 5
        // is carried over from the parsed bind.
        new RpcRequestPdu(read, 99, "7777").writeRequest(w);
        byte[] ack = w.snapshotBytes();
        PduHeader.writeLengths(ack, ack.length, 0, true);
        UnmarshalStream in = reader(ack);
        PduHeader h = new PduHeader(in);
        assertEquals(12, h.getPacketType());
        assertEquals(5, h.getCallId());
        RpcRequestPdu back = new RpcRequestPdu(in, h, null);
        assertEquals(99, back.getAssocGroupId());
        assertEquals(5840, back.getMaxXmitFrag());
        // Position equal to the length means the ack's body held exactly the fields its reader
        // expects.
        assertEquals(ack.length, in.position);

        // Parsing an ack as a bind must fail rather than misread it.
        assertThrows(RuntimeException.class, () -> new BindPdu(reader(ack)));
    }

    @Test
    void alterContextIsAnsweredByAResponseThatReadsBack() throws Exception {
        byte[] alter = written(new AlterContextPdu(IID, 0, context()));
        UnmarshalStream in = reader(alter);
        PduHeader h = new PduHeader(in);
        assertEquals(14, h.getPacketType());
        AlterContextPdu read = new AlterContextPdu(in, h);
        assertEquals(IID, read.getTransferSyntaxId());

        MarshalStream w = new MarshalStream(true, null);
        // Here the second argument is the call id 5, and it reads back as the association group,
        // like the 99 in the bind test.
        new ResponsePdu(read, read.getCallId(), "135").writeRequest(w);
        byte[] resp = w.snapshotBytes();
        PduHeader.writeLengths(resp, resp.length, 0, true);
        in = reader(resp);
        h = new PduHeader(in);
        assertEquals(15, h.getPacketType());
        assertEquals(5, new ResponsePdu(in, h).getAssocGroupId());
        assertEquals(resp.length, in.position);
    }

    @Test
    void headerHelpersReadLengthCallIdAndFragmentFlags() throws Exception {
        MarshalStream w = new MarshalStream(true, null);
        // Flags 0x01 | 0x80 make this header a first, not last, fragment that carries an object
        // UUID; the 0x02 header below is a last fragment.
        new PduHeader(0, 0x01 | 0x80, 0xCAFEBABEL).write(w);
        new PduHeader(2, 0x02, 7).write(w);
        byte[] b = w.snapshotBytes();
        // Each header is 16 bytes.
        assertEquals(32, b.length);
        // Byte 4 is the data representation label, 0x10 for little-endian integers.
        assertEquals(0x10, b[4]);
        byte[] first = java.util.Arrays.copyOf(b, 16), last = java.util.Arrays.copyOfRange(b, 16, 32);
        // Only the 16 header bytes exist, yet the lengths may claim 4000: the helpers read fields
        // in place and never check them against the array size.
        PduHeader.writeLengths(first, 4000, 16, true);
        assertEquals(4000, PduHeader.readLength(first, true));
        assertEquals(0xCAFEBABEL, PduHeader.readCallId(first, true));
        assertFalse(PduHeader.isLastFragment(first));
        assertTrue(PduHeader.isLastFragment(last));
        assertTrue(PduHeader.hasObjectUuid(first));
        PduHeader h = new PduHeader(reader(first));
        assertTrue(h.hasObjectUuid());
        assertEquals(16, h.getAuthLength());
        assertFalse(new PduHeader(reader(last)).hasObjectUuid());
    }

    /**
     * Two string bindings, then two security bindings; the first string binding is what getHost
     * and getPort report.
     */
    static Connection bindings() {
        Connection c = new Connection();
        c.addStringBinding(7, "localhost[7777]");
        c.addStringBinding(7, "127.0.0.1[7777]");
        c.addSecurityBinding(10, 65535, "");
        c.addSecurityBinding(0, 0, "");
        return c;
    }

    @Test
    void bindingsRoundTripAndNameHostAndPort() throws Exception {
        MarshalStream w = new MarshalStream(true, null);
        Connection c = bindings();
        c.write(w);
        byte[] b = w.snapshotBytes();
        // computeLength counts 16-bit units, so the byte count is twice it.
        assertEquals(2 * c.computeLength(), b.length);

        UnmarshalStream in = reader(b);
        Connection back = new Connection(in);
        assertEquals(b.length, in.position);
        assertEquals("localhost", back.getHost());
        assertEquals(7777, back.getPort());
        // rewind restarts the address cursor, so nextAddress walks the bindings in the order they
        // were added.
        back.rewind();
        assertEquals("localhost", back.nextAddress());
        assertEquals("127.0.0.1", back.nextAddress());
        MarshalStream again = new MarshalStream(true, null);
        back.write(again);
        assertArrayEquals(b, again.snapshotBytes());

        Connection bare = new Connection();
        bare.setDefaultPort(135);
        // A binding without a bracketed port takes the default, giving "server[135]".
        bare.addStringBinding(7, "server");
        assertEquals("server[135]", bare.getAddress());
        assertEquals(135, bare.getPort());
    }

    @Test
    void monikerObjRefCarriesTheJvmsBindings() throws Exception {
        MarshalStream w = new MarshalStream(true, null);
        // The reader then takes the fields back in the order marshal writes them: signature,
        // flags, IID, the two counts, the two 64-bit ids, the UUID and the bindings.
        StdObjRef.marshal(w, IID, 0x1000, 0, RESOLVER_OXID, 42, SYNTAX, bindings());
        UnmarshalStream in = reader(w.snapshotBytes());
        // This is the OBJREF signature that every marshalled standard reference starts with.
        assertEquals(0x574f454dL, in.readUnsignedInt(null, null));
        assertEquals(1, in.readUnsignedInt(null, null));
        assertEquals(IID, in.readUUID(null, null));
        assertEquals(0x1000, in.readUnsignedInt(null, null));
        assertEquals(0, in.readUnsignedInt(null, null));
        assertEquals(RESOLVER_OXID, in.readLong(null, null));
        assertEquals(42, in.readLong(null, null));
        assertEquals(SYNTAX, in.readUUID(null, null));
        assertEquals("localhost", new Connection(in).getHost());

        // TypeInfo's ids are blank hidden values: the moniker stops where one is written (its IPID, which TestIds leaves blank)
        assertThrows(StringIndexOutOfBoundsException.class, () -> GetJvmMoniker.get("localhost", 7777));
        // System.out is swapped to capture the usage message, and restored in finally so that
        // later tests print normally.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // With a host but no port, main prints the missing-argument message instead of a
            // moniker.
            GetJvmMoniker.main(new String[] {"localhost"});
        } finally {
            System.setOut(old);
        }
        assertEquals(ErrorMessages.HOST_NAME_AND_PORT_NUMBER_MISSING + System.lineSeparator(), out.toString());
    }

    static final long RESOLVER_OXID = 7021788454466775370L;

    @Test
    void readersKeepByteOrderPositionAndTheStreamsEnd() throws Exception {
        assertEquals('A', reader(new byte[] {0x41, 0}).readChar());
        assertEquals('A', new UnmarshalStream(false, new ByteArrayInputStream(new byte[] {0, 0x41}), null).readChar());
        // Three bytes cannot hold a 4-byte int.
        assertThrows(EOFException.class, () -> reader(new byte[3]).readUnsignedInt(null, null));

        UnmarshalStream in = reader(new byte[] {'a', 'b', 0, 0, 7, 0, 0, 0});
        // Alignment pads reads to their size: "ab" plus its NUL ends at offset 3, so the int is
        // read from offset 4 after one padding byte.
        in.alignmentEnabled = true;
        assertEquals("ab", in.readCString(null));
        assertEquals(7, in.readInt(null, null));

        // The timeout guards against skipBytes looping at the stream's end instead of throwing.
        assertTimeoutPreemptively(Duration.ofSeconds(5),
            () -> assertThrows(EOFException.class, () -> reader(new byte[2]).skipBytes(4)));
    }

    @Test
    void decimalsInExponentFormGoWithAScaleOfZero() throws Exception {
        MarshalStream w = new MarshalStream(true, null);
        // 1E+3 has scale -3; it is written as 1000 with a scale of 0.
        w.writeDecimal(new BigDecimal("1E+3"), null);
        byte[] b = w.snapshotBytes();
        // Byte 2 holds the decimal's scale.
        assertEquals(0, b[2]);
        assertEquals(new BigDecimal("1000"), reader(b).readDecimal(null));
    }

    @Test
    void recordsByValueReadBackOnBothPasses() throws Exception {
        ExportTest.Pt pt = new ExportTest.Pt();
        pt.x = 4;
        pt.label = "r";
        pt.tags = new short[] {1, 2};
        // The Param describes the record argument and p(3) the plain int 9; roundTrip returns the
        // values read back.
        Object[] back = ExportTest.roundTrip(new Param[] {new Param("pt", 29, 2, 1, null, ExportTest.Pt.class), ExportTest.p(3)}, pt, 9);
        assertEquals(List.of(4, "r", 9), List.of(((ExportTest.Pt)back[0]).x, ((ExportTest.Pt)back[0]).label, back[1]));
    }

    @Test
    void connectionListenersMayRefuseTheFirstRequest() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        PDUConnectionHandler h = new PDUConnectionHandler(sent, null, 0, null, 0);
        h.newPDU(new ByteArrayInputStream(written(new BindPdu(IID, 3, context(), new NullAuth()))));
        MarshalStream w = new MarshalStream(true, null);
        // The request header and body have flags 3 and call id 1, then allocation hint 0, context
        // id 0 and opnum 3.
        new PduHeader(0, 3, 1).write(w);
        w.writeUInt32(0, null, null);
        w.writeInt16(0, null, null);
        w.writeInt16(3, null, null);
        byte[] request = w.snapshotBytes();
        PduHeader.writeLengths(request, request.length, 0, true);

        List<InetAddress> told = new ArrayList<>();
        ConnectionListener refuse = new ConnectionListener() {
            public boolean newConnection(InetAddress address, String domain, String user, boolean authenticated) {
                told.add(address);
                return false;
            }
            public void connectionClosed(InetAddress address) {
            }
        };
        // The listener list is static, so it is removed in finally to keep this refusal out of
        // other tests.
        PDUConnectionHandler.addConnectionListener(refuse);
        try {
            // The listener is asked once, on the first request after the bind, and its false
            // answer makes newPDU throw.
            assertThrows(IOException.class, () -> h.newPDU(new ByteArrayInputStream(request)));
            assertEquals(1, told.size());
        } finally {
            PDUConnectionHandler.removeConnectionListener(refuse);
        }
    }
}
