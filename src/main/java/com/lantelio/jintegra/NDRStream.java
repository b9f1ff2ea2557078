package com.lantelio.jintegra;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.TimeZone;

/**
 * The state and helpers shared by the NDR marshalling and unmarshalling streams:
 * byte order, position, alignment, and the optional trace of what is read or written.
 */
abstract class NDRStream
{
    /** The trace output that streams created by the runtime use. */
    static PrintStream traceStream;

    boolean littleEndian;
    int position;
    Object context;
    boolean alignmentEnabled;
    boolean tracing;
    PrintStream out;
    private int depth;

    NDRStream(boolean littleEndian, PrintStream out)
    {
        this.littleEndian = littleEndian;
        this.out = out;
        // Tracing is on exactly when there is an output.
        this.tracing = out != null;
    }

    /** Returns the number of bytes that bring the position to a multiple of size. */
    int alignmentPadding(int size)
    {
        // Example: position 13 with size 8 gives 3. size must not be 0.
        int remainder = position % size;
        return remainder == 0 ? 0 : size - remainder;
    }

    void beginSection(String name)
    {
        trace(name, null, null);
        depth++;
    }

    void endSection()
    {
        // Extra endSection calls stop at depth 0.
        if (depth > 0)
            depth--;
    }

    void trace(String doc, String purpose, Object value)
    {
        if (!tracing)
            return;
        StringBuffer b = new StringBuffer();
        b.append(position);
        for (int i = 0; i <= depth; i++)
            b.append("  ");
        b.append(doc == null ? "" : doc);
        if (purpose != null)
            b.append(' ').append(purpose);
        if (value instanceof byte[])
        {
            byte[] bytes = (byte[])value;
            for (int i = 0; i < bytes.length; i++)
                b.append(' ').append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1));
        }
        else if (value != null)
            b.append(' ').append(value);
        out.println(b);
    }

    void trace(String doc, String purpose, int value)
    {
        if (tracing)
            trace(doc, purpose, Integer.valueOf(value));
    }

    void trace(String doc, String purpose, long value)
    {
        if (tracing)
            trace(doc, purpose, Long.valueOf(value));
    }

    /** Writes a hex dump of the first length bytes to out, when there is one. */
    static void dumpBytes(byte[] bytes, int length, PrintStream out)
    {
        if (out == null)
            return;
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < length; i++)
        {
            if (i % 16 == 0)
            {
                if (i > 0)
                    b.append('\n');
                // Offsets get four hex digits the same way, e.g. 16 as 0010, with sixteen bytes
                // per line.
                b.append(Integer.toHexString(i | 0x10000).substring(1)).append(':');
            }
            b.append(' ').append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1));
        }
        out.println(b);
    }

    private static final double DAY_MILLIS = 86400000.0;

    /** The COM DATE (days since 30 December 1899, local time) of a Java date. */
    static double javaDateToComDate(Date date)
    {
        long millis = date.getTime();
        // 25569 is the COM DATE of 1 January 1970. Example: midnight at the epoch in a UTC zone
        // gives 25569.0.
        return (millis + TimeZone.getDefault().getOffset(millis)) / DAY_MILLIS + 25569.0;
    }

    /** The Java date of a COM DATE (days since 30 December 1899, local time). */
    static Date comDateToJavaDate(double comDate)
    {
        // Rounded to the nearest millisecond; the zone offset is taken at the local time.
        long local = Math.round((comDate - 25569.0) * DAY_MILLIS);
        return new Date(local - TimeZone.getDefault().getOffset(local));
    }

    /** The value of a COM DECIMAL: the unsigned 96-bit integer hi32:lo64 over ten to the scale. */
    static BigDecimal toBigDecimal(int scale, int sign, long hi32, long lo64)
    {
        // lo64 is split to keep it unsigned, since BigInteger.valueOf(lo64) is negative when its
        // top bit is set; a lo64 of -1 gives 2^64 - 1.
        BigInteger value = BigInteger.valueOf(hi32 & 0xFFFFFFFFL).shiftLeft(64)
                .or(BigInteger.valueOf(lo64 >>> 1).shiftLeft(1))
                .or(BigInteger.valueOf(lo64 & 1));
        // Any nonzero sign negates the value.
        if (sign != 0)
            value = value.negate();
        // Example: a value of 12345 with scale 2 is 123.45.
        return new BigDecimal(value, scale);
    }
}
