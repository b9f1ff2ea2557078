/*
 * Tests the runtime's network listener over a loopback socket, using PDUs built by hand. connect
 * finds the advertised binding. send writes PDUs and reads one whole reply, using the length in
 * its 16-byte header. request and call wrap bodies in request PDUs and check each reply's type and
 * call id. Each test binds first, then tries alter-context, the resolver operations, or ORPC calls
 * on an exported Calc, sent whole and in fragments. callId is per-instance state that call
 * advances after each checked reply.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** A socket client talks to the runtime's listener with the project's own PDU classes. */
class ServerTest {

    Socket socket;
    int callId = 1;

    /** Connects to the binding the runtime's resolver hands out. */
    Socket connect() throws Exception {
        // Touches the executor so Dispatch's runtime is set up before bindings are read.
        Dispatch.getExecutor();
        Connection c = PduHandlers.getBindings();
        assertEquals(ProtocolConfig.getStringBindings()[0], c.getAddress());
        assertTrue(InetAddress.getByName(c.getHost()).isLoopbackAddress());
        socket = new Socket(c.getHost(), c.getPort());
        socket.setSoTimeout(5000);
        return socket;
    }

    byte[] send(byte[]... pdus) throws Exception {
        for (byte[] pdu : pdus)
            socket.getOutputStream().write(pdu);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] b = new byte[16];
        in.readFully(b);
        // The first 16 bytes hold the PDU length, so the array grows to that length and the rest
        // is read into it.
        b = Arrays.copyOf(b, PduHeader.readLength(b, true));
        in.readFully(b, 16, b.length - 16);
        return b;
    }

    /** A request fragment (flags 1 first, 2 last) carrying body[from, to). */
    byte[] request(int flags, int opnum, Uuid object, byte[] body, int from, int to) throws Exception {
        MarshalStream w = new MarshalStream(true, null);
        // Flag 0x80 is set only when an object UUID follows.
        new PduHeader(0, flags | (object == null ? 0 : 0x80), callId).write(w);
        // The allocation hint is the whole body's length, even for a fragment that carries only
        // part of it.
        w.writeUInt32(body.length, null, null);
        w.writeInt16(0, null, null);
        w.writeInt16(opnum, null, null);
        if (object != null)
            w.writeUuid(object, null);
        w.writeBytes(body, from, to - from, null);
        byte[] b = w.snapshotBytes();
        // Patches the fragment length into the header once the size is known.
        PduHeader.writeLengths(b, b.length, 0, true);
        return b;
    }

    /** The body of the reply to a one-fragment request, read from after its 24-byte header. */
    UnmarshalStream call(int opnum, Uuid object, byte[] b) throws Exception {
        byte[] reply = send(request(3, opnum, object, b, 0, b.length));
        // Byte 2 is the packet type, and 2 is a response. The call id must match the request's
        // before callId moves on.
        assertEquals(2, reply[2]);
        assertEquals(callId++, PduHeader.readCallId(reply, true));
        return ExportTest.in(reply, 24);
    }

    void bind() throws Exception {
        byte[] ack = send(WireTest.written(new BindPdu(WireTest.IID, 0, WireTest.context(), new NullAuth())));
        UnmarshalStream in = WireTest.reader(ack);
        PduHeader h = new PduHeader(in);
        assertEquals(12, h.getPacketType());
        assertEquals(5, h.getCallId());
        // The bind ack must advertise a maximum transmit fragment of 5840.
        assertEquals(5840, new RpcRequestPdu(in, h, null).getMaxXmitFrag());
    }

    @Test
    void theRuntimeListensOnLoopbackAndAnswersBindAndAlterContext() throws Exception {
        try (Socket s = connect()) {
            bind();
            byte[] resp = send(WireTest.written(new AlterContextPdu(ExportTest.TWICE, 0, WireTest.context())));
            UnmarshalStream in = WireTest.reader(resp);
            PduHeader h = new PduHeader(in);
            assertEquals(15, h.getPacketType());
            new ResponsePdu(in, h);
            // Parsing must consume the whole alter-context response.
            assertEquals(resp.length, in.position);
        }
    }

    @Test
    void oxidResolverAnswersServerAlivePingsAndResolveOxid2() throws Exception {
        try (Socket s = connect()) {
            bind();
            // Opnum 3 with an empty body answers 0.
            assertEquals(0, call(3, null, new byte[0]).readUnsignedInt(null, null));

            MarshalStream w = ExportTest.body();
            w.writeSizedInt64Labeled(WireTest.RESOLVER_OXID, null, null);
            w.writeInt16(1, null, null);
            w.writeUInt32(1, null, null);
            w.writeInt16(7, null, null);
            UnmarshalStream r = call(4, null, w.snapshotBytes());
            // A non-zero word comes first, then bindings matching the advertised address, the host
            // UUID, a 1, the pair 5 and 2, and HRESULT 0.
            assertNotEquals(0, r.readUnsignedInt(null, null));
            r.readUnsignedInt(null, null);
            assertEquals(PduHandlers.getBindings().getAddress(), new Connection(r).getAddress());
            assertEquals(ObjectRegistry.getHostUuid(), r.readUUID(null, null));
            assertEquals(1, r.readUnsignedInt(null, null));
            assertEquals(5, r.readShort(null, null));
            assertEquals(2, r.readShort(null, null));
            assertEquals(0, r.readUnsignedInt(null, null));

            // ComplexPing creates a set (its OIDs read at the wire's widths), SimplePing then finds it
            w = ExportTest.body();
            new RefChanges(new Vector(Arrays.asList(1L, 2L)), new Vector(Arrays.asList(3L)), 0, 0).writeBody(w);
            r = call(2, null, w.snapshotBytes());
            // The set id is the reply's first 64-bit value and must be non-zero.
            long set = r.readAlignedLong(null, null);
            assertNotEquals(0, set);
            r.readShort(null, null);
            assertEquals(0, r.readUnsignedInt(null, null));
            w = ExportTest.body();
            w.writeSizedInt64Labeled(set, null, null);
            assertEquals(0, call(1, null, w.snapshotBytes()).readUnsignedInt(null, null));
            w = ExportTest.body();
            w.writeSizedInt64Labeled(set + 1, null, null);
            // An unknown set, one past the real id, gets 1 instead of 0.
            assertEquals(1, call(1, null, w.snapshotBytes()).readUnsignedInt(null, null));

            // sets created one after another, some within the same millisecond, each get an id of their own
            java.util.Set<Long> ids = new java.util.HashSet<>(Arrays.asList(set));
            for (int i = 0; i < 20; i++) {
                w = ExportTest.body();
                new RefChanges(new Vector(Arrays.asList(1L)), new Vector(), 0, 0).writeBody(w);
                // Each of 20 more sets must add a new id, so a repeat, even within the same
                // millisecond, fails.
                assertTrue(ids.add(call(2, null, w.snapshotBytes()).readAlignedLong(null, null)));
            }
        }
    }

    /**
     * Builds a 36-byte body: 2 + 2 + 4 + 4 bytes of header words, a 16-byte fresh UUID, a zero
     * word, then x.
     */
    static byte[] twiceOf(int x) throws Exception {
        MarshalStream w = ExportTest.body();
        w.writeInt16(5, null, null);
        w.writeInt16(7, null, null);
        w.writeUInt32(0, null, null);
        w.writeUInt32(0, null, null);
        w.writeUuid(new Uuid(), null);
        w.writeUInt32(0, null, null);
        w.writeInt32(x, null, null);
        return w.snapshotBytes();
    }

    @Test
    void orpcRequestsReachTheExportedObjectWholeOrInFragments() throws Exception {
        // Exported with TWICE as its interface, so opnum 7 on this IPID runs twice.
        Uuid ipid = ObjectRegistry.marshal(new ExportTest.Calc(), ExportTest.TWICE, null).ipid;
        try (Socket s = connect()) {
            bind();
            UnmarshalStream r = call(7, ipid, twiceOf(21));
            // Two zero words come before the result 42 and the HRESULT.
            assertEquals(0, r.readUnsignedInt(null, null));
            assertEquals(0, r.readUnsignedInt(null, null));
            assertEquals(42, r.readInt(null, null));
            assertEquals(0, r.readUnsignedInt(null, null));

            byte[] b = twiceOf(50);
            // Splits the body at 16 and 24 into first, middle and last fragments (flags 1, 0, 2)
            // under one call id, and one reply answers the reassembled call.
            byte[] reply = send(request(1, 7, ipid, b, 0, 16), request(0, 7, ipid, b, 16, 24), request(2, 7, ipid, b, 24, 36));
            // Starts at 32: the 24-byte header plus the two leading words.
            r = ExportTest.in(reply, 32);
            assertEquals(100, r.readInt(null, null));
            assertEquals(0, r.readUnsignedInt(null, null));
            // call() was bypassed, so callId is advanced by hand to stay in step.
            callId++;

            // An IPID no one exported gets a fault PDU (type 3) whose status is 0x80010113.
            reply = send(request(3, 7, new Uuid(), b, 0, 36));
            assertEquals(3, reply[2]);
            assertEquals(0x80010113L, ExportTest.in(reply, 24).readUnsignedInt(null, null));
        }
    }
}
