/*
 * Unit tests for runtime basics that need no network: Version's printed output, Uuid formatting,
 * parsing and wire form, MarshalStream and UnmarshalStream round trips in both byte orders, and
 * Log's level filter. Each stream test writes into a MarshalStream, snapshots its bytes and reads
 * them back through an UnmarshalStream of the same byte order.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class BaseTest {

    @Test
    void versionRunsToTheEnd() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // With limit -1 a trailing empty piece is kept, so the count minus one equals the number
        // of newlines: "a\nb\nc\n" splits into four pieces, meaning three lines printed.
        assertEquals(3, out.toString().split("\n", -1).length - 1);
        assertEquals(ErrorMessages.CONFIG_VERSION, Version.getVersion());
    }

    @Test
    void uuidsAreDashedHexAndUnique() throws Exception {
        Uuid a = new Uuid(), b = new Uuid();
        assertTrue(a.toString().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"), a.toString());
        assertNotEquals(a.toString(), b.toString());
        // Parsing accepts uppercase hex, and equality compares the value rather than the text.
        Uuid parsed = new Uuid(a.toString().toUpperCase());
        assertEquals(a, parsed);

        MarshalStream out = new MarshalStream(true, null);
        // A fixed UUID is written first so that its exact text can be compared after reading back,
        // which checks the byte order of each field on the wire.
        out.writeUuid(new Uuid("00121026-0000-0000-c000-000000000046"), null);
        out.writeUuid(a, null);
        UnmarshalStream in = new UnmarshalStream(true, new ByteArrayInputStream(out.snapshotBytes()), null);
        assertEquals("00121026-0000-0000-c000-000000000046", in.readUUID(null, null).toString());
        assertEquals(a, in.readUUID(null, null));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void streamsRoundTripInBothByteOrders(boolean littleEndian) throws Exception {
        MarshalStream out = new MarshalStream(littleEndian, null);
        // The reader must enable alignment too, or it would read padding as data; the offsets are
        // 0xAB at 0, padding at 1, the short at 2–3, the uint32 at 4–7, 7 at 8, padding at 9–15
        // and the int64 at 16–23.
        out.alignmentEnabled = true;
        out.writeUInt8(0xAB, null, null);
        out.writeInt16(-2, null, null);          // aligned to 2
        out.writeUInt32(0xFEDCBA98L, null, null); // aligned to 4
        out.writeUInt8(7, null, null);
        out.writeSizedInt64Labeled(0x0102030405060708L, null, null); // aligned to 8
        out.writeDouble(2.5, null, null);
        out.writeBstr("h\u00e9llo", null);
        out.writeDecimal(new BigDecimal("-12345678901234567890.125"), null);
        Date when = new Date(1_000_000_000_000L);
        out.writeDate(when, null);
        byte[] bytes = out.snapshotBytes();
        // position counts every byte written, padding included, so it equals the snapshot's
        // length.
        assertEquals(out.position, bytes.length);
        assertEquals(0, bytes[1]);  // padding before the 16-bit value

        UnmarshalStream in = new UnmarshalStream(littleEndian, new ByteArrayInputStream(bytes), null);
        in.alignmentEnabled = true;
        assertEquals(0xAB, in.readUnsignedByte(null, null));
        assertEquals(-2, in.readShort(null, null));
        assertEquals(0xFEDCBA98L, in.readUnsignedInt(null, null));
        assertEquals(7, in.readUnsignedByte(null, null));
        assertEquals(0x0102030405060708L, in.readAlignedLong(null, null));
        assertEquals(2.5, in.readLoggedDouble(null, null));
        assertEquals("h\u00e9llo", in.readWideString(null));
        assertEquals(new BigDecimal("-12345678901234567890.125"), in.readDecimal(null));
        assertEquals(when, in.readDate(null));
        // The reader ends exactly at the last byte, so none of the writes left a trailing byte
        // unread.
        assertEquals(bytes.length, in.position);
    }

    @Test
    void logReachesTheStreamThroughTheManagersLogger() {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // Sends records to the sink with WARN as the threshold, so the INFO record below is
        // dropped; flush is called before the sink is checked.
        Log.logImmediately(Log.LEVEL_WARN, new PrintStream(sink, true));
        Log.log(Log.LEVEL_WARN, "warned");
        Log.log(Log.LEVEL_INFO, "too detailed");
        Log.flush();
        assertTrue(sink.toString().contains("warned"));
        assertFalse(sink.toString().contains("too detailed"));
        // A level value of 4 is rejected with a RuntimeException.
        assertThrows(RuntimeException.class, () -> Log.logImmediately(4, System.out));
    }
}
