package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.util.Date;

final class MarshalStream extends NDRStream
{
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    static long counter = 1L;
    static Object counterLock = new Object();

    byte[] snapshotBytes()
    {
        return this.buffer.toByteArray();
    }

    long nextId()
    {
        synchronized (counterLock)
        {
            if (counter == 65535) counter = 1L;
            return counter++;
        }
    }

    MarshalStream cloneStream()
    {
        MarshalStream ms = new MarshalStream(this.littleEndian, NDRStream.traceStream);
        ms.alignmentEnabled = this.alignmentEnabled;
        return ms;
    }

    MarshalStream cloneStreamWithFlag(boolean flag)
    {
        if (!flag) return cloneStream();
        MarshalStream ms = cloneStream();
        ms.context = this.context;
        return ms;
    }

    MarshalStream(boolean isLittleEndianEncoding, PrintStream out)
    {
        super(isLittleEndianEncoding, out);
    }

    final void writePlaceholder(int count)
            throws IOException
    {
        if (!this.alignmentEnabled) return;
        int remainderAlignment = alignmentPadding(count);
        if (remainderAlignment > 0)
        {
            byte[] alignmentBuffer = new byte[remainderAlignment];
            writeBytes(alignmentBuffer, 0, remainderAlignment, new StringBuffer().append(decodeText("")).append(count).append(decodeText("")).toString());
        }
    }

    final void flushBuffer()
            throws IOException
    {
        this.buffer.flush();
    }

    static void putShort(byte[] b, int offset, int i, boolean littleEndian)
    {
        if (littleEndian)
        {
            b[offset] = (byte)(i >>> 0 & 0xFF);
            b[(offset + 1)] = (byte)(i >>> 8 & 0xFF); if (Dispatch.flowFlag == 0) return;
        }
        b[offset] = (byte)(i >>> 8 & 0xFF);
        b[(offset + 1)] = (byte)(i >>> 0 & 0xFF);
    }

    final void writeBytes(byte[] b, int offset, int length, String doc)
            throws IOException
    {
        this.buffer.write(b, offset, length);
        this.position += length;
        if ((this.tracing) &&
                (doc != null))
        {
            byte[] b2 = new byte[length];
            System.arraycopy(b, offset, b2, 0, length);
            trace(decodeText(""), doc, b2);
        }
    }

    final void writeAsciiString(String s, String doc)
            throws IOException
    {
        byte[] b = s.getBytes();
        this.buffer.write(b, 0, b.length);
        this.position += b.length;
        if (this.tracing)
        {
            trace(decodeText(""), new StringBuffer().append(doc).append("").append(b.length).append("").toString(), s);
        }
    }

    final void writeBoolean(boolean x)
            throws IOException
    {
        this.buffer.write(x ? 1 : 0);
        this.position += 1;
    }

    final void writeInt64(long i)
            throws IOException
    {
        OutputStream out = this.buffer;
        order:
        {
            if (this.littleEndian)
            {
                out.write((int)(i >>> 0) & 0xFF);
                out.write((int)(i >>> 8) & 0xFF);
                out.write((int)(i >>> 16) & 0xFF);
                out.write((int)(i >>> 24) & 0xFF);
                out.write((int)(i >>> 32) & 0xFF);
                out.write((int)(i >>> 40) & 0xFF);
                out.write((int)(i >>> 48) & 0xFF);
                out.write((int)(i >>> 56) & 0xFF); if (Dispatch.flowFlag == 0) break order;
            }
            out.write((int)(i >>> 56) & 0xFF);
            out.write((int)(i >>> 48) & 0xFF);
            out.write((int)(i >>> 40) & 0xFF);
            out.write((int)(i >>> 32) & 0xFF);
            out.write((int)(i >>> 24) & 0xFF);
            out.write((int)(i >>> 16) & 0xFF);
            out.write((int)(i >>> 8) & 0xFF);
            out.write((int)(i >>> 0) & 0xFF);
        }

        this.position += 8;
    }

    final void writeSizedInt64(long i)
            throws IOException
    {
        writePlaceholder(8);
        writeInt64(i);
    }

    final void writeDecimal(BigDecimal decimal, String doc)
            throws IOException
    {
        beginSection(new StringBuffer().append(decodeText("")).append(doc).toString());
        if (this.alignmentEnabled)
        {
            writePlaceholder(8);
        }

        writeInt16(14, decodeText(""), decodeText(""));
        if (decimal.scale() < 0)
        {
            decimal = decimal.setScale(0); // a DECIMAL's scale is never negative: 1E+3 goes as 1000
        }
        writeUInt8(decimal.scale(), decodeText(""), decodeText(""));
        if (decimal.signum() < 0)
        {
            writeUInt8(128, decodeText(""), decodeText(""));
            if (Dispatch.flowFlag != 0) {
                writeUInt8(0, decodeText(""), decodeText(""));
            }
        }
        else
        {
            writeUInt8(0, decodeText(""), decodeText(""));
        }

        decimal.toBigInteger();
        byte[] b = decimal.movePointRight(decimal.scale()).toBigInteger().abs().toByteArray();
        if ((b.length > 12) && ((b.length != 13) || (b[0] != 0)))
        {
            throw new NumberFormatException(ErrorMessages.translate(ErrorMessages.SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE, decimal, Integer.toString(b.length)));
        }

        byte[] paddedArray = new byte[12];

        int offset = b[0] == 0 ? 1 : 0;
        int length = b.length - offset;
        int destinationOffset = paddedArray.length - length;

        if (length != 0)
        {
            System.arraycopy(b, offset, paddedArray, destinationOffset, length);
        }
        long loWord = UnmarshalStream.decodeUnsignedInt(false, paddedArray, 0);
        long hi1Word = UnmarshalStream.decodeUnsignedInt(false, paddedArray, 4);
        long hi2Word = UnmarshalStream.decodeUnsignedInt(false, paddedArray, 8);

        long hiWord = hi1Word << 32 | hi2Word;
        writeUInt32(loWord, decodeText(""), decodeText(""));
        writeSizedInt64Labeled(hiWord, decodeText(""), decodeText(""));

        endSection();
    }

    final void writeInt32(int i, String doc, String purpose)
            throws IOException
    {
        OutputStream out = this.buffer;
        writePlaceholder(4);
        order:
        {
            if (this.littleEndian)
            {
                out.write(i >>> 0 & 0xFF);
                out.write(i >>> 8 & 0xFF);
                out.write(i >>> 16 & 0xFF);
                out.write(i >>> 24 & 0xFF); if (Dispatch.flowFlag == 0) break order;
            }
            out.write(i >>> 24 & 0xFF);
            out.write(i >>> 16 & 0xFF);
            out.write(i >>> 8 & 0xFF);
            out.write(i >>> 0 & 0xFF);
        }

        this.position += 4;
        if (this.tracing)
        {
            trace(doc, purpose, i);
        }
    }

    final void writeInt16(int i, String doc, String purpose)
            throws IOException
    {
        OutputStream out = this.buffer;
        writePlaceholder(2);
        order:
        {
            if (this.littleEndian)
            {
                out.write(i >>> 0 & 0xFF);
                out.write(i >>> 8 & 0xFF); if (Dispatch.flowFlag == 0) break order;
            }
            out.write(i >>> 8 & 0xFF);
            out.write(i >>> 0 & 0xFF);
        }

        this.position += 2;
        if (this.tracing)
        {
            trace(doc, purpose, i);
        }
    }

    final void writeUInt8(int i, String doc, String purpose)
            throws IOException
    {
        this.buffer.write(i);
        this.position += 1;
        if (this.tracing)
        {
            trace(doc, purpose, i);
        }
    }

    final void writeUInt32(long l, String doc, String purpose)
            throws IOException
    {
        OutputStream out = this.buffer;
        writePlaceholder(4);
        order:
        {
            if (this.littleEndian)
            {
                out.write((int)(l >>> 0 & 255L));
                out.write((int)(l >>> 8 & 255L));
                out.write((int)(l >>> 16 & 255L));
                out.write((int)(l >>> 24 & 255L)); if (Dispatch.flowFlag == 0) break order;
            }
            out.write((int)(l >>> 24 & 255L));
            out.write((int)(l >>> 16 & 255L));
            out.write((int)(l >>> 8 & 255L));
            out.write((int)(l >>> 0 & 255L));
        }

        this.position += 4;
        if (this.tracing)
        {
            trace(doc, purpose, l);
        }
    }

    final void writeInt64Labeled(long i, String doc, String purpose)
            throws IOException
    {
        OutputStream out = this.buffer;
        order:
        {
            if (this.littleEndian)
            {
                out.write((int)(i >>> 0 & 255L));
                out.write((int)(i >>> 8 & 255L));
                out.write((int)(i >>> 16 & 255L));
                out.write((int)(i >>> 24 & 255L));
                out.write((int)(i >>> 32 & 255L));
                out.write((int)(i >>> 40 & 255L));
                out.write((int)(i >>> 48 & 255L));
                out.write((int)(i >>> 56 & 255L)); if (Dispatch.flowFlag == 0) break order;
            }
            out.write((int)(i >>> 56 & 255L));
            out.write((int)(i >>> 48 & 255L));
            out.write((int)(i >>> 40 & 255L));
            out.write((int)(i >>> 32 & 255L));
            out.write((int)(i >>> 24 & 255L));
            out.write((int)(i >>> 16 & 255L));
            out.write((int)(i >>> 8 & 255L));
            out.write((int)(i >>> 0 & 255L));
        }

        this.position += 8;
        if (this.tracing)
        {
            trace(doc, purpose, i);
        }
    }

    final void writeSizedInt64Labeled(long i, String doc, String purpose)
            throws IOException
    {
        writePlaceholder(8);
        writeInt64Labeled(i, doc, purpose);
    }

    final void writeInt16Labeled(int i, String doc, String purpose)
            throws IOException
    {
        writeInt16(i, doc, purpose);
    }

    final void writeUInt8Labeled(int i, String doc, String purpose)
            throws IOException
    {
        writeUInt8(i, doc, purpose);
    }

    final void writeFloat(float x, String doc, String purpose)
            throws IOException
    {
        writeInt32(Float.floatToIntBits(x), doc, purpose);
    }

    final void writeDouble(double x, String doc, String purpose)
            throws IOException
    {
        writeSizedInt64Labeled(Double.doubleToLongBits(x), doc, purpose);
    }

    final void writeUInt16(int i)
            throws IOException
    {
        OutputStream out = this.buffer;
        writePlaceholder(2);
        order:
        {
            if (this.littleEndian)
            {
                out.write(i >>> 0 & 0xFF);
                out.write(i >>> 8 & 0xFF); if (Dispatch.flowFlag == 0) break order;
            }
            out.write(i >>> 8 & 0xFF);
            out.write(i >>> 0 & 0xFF);
        }

        this.position += 2;
    }

    final void writeUnicodeChars(String s, String doc)
            throws IOException
    {
        int flowFlag = Dispatch.flowFlag;

        OutputStream out = this.buffer;

        int len = s.length();
        int i = 0;
        boolean atLoopTest = flowFlag == 0;
        while (true)
        {
            int value;
            if (atLoopTest)
            {
                if (i < len)
                {
                    atLoopTest = false;
                    continue;
                }
                value = this.tracing ? 1 : 0;
                if (flowFlag == 0)
                {
                    if (value != 0)
                        trace(decodeText(""), doc, s);
                    return;
                }
            }
            else
            {
                value = s.charAt(i);
            }

            writeUInt16(value);

            i++;
            atLoopTest = true;
        }
    }

    final void writeModifiedUtf8(String s)
            throws IOException
    {
        int flowFlag = Dispatch.flowFlag;
        int strlen = 0;

        OutputStream out = this.buffer;

        int len = s.length();
        int i = 0;
        boolean atLoopTest = flowFlag == 0;
        while (true)
        {
            int c;
            if (atLoopTest)
            {
                if (i < len)
                {
                    atLoopTest = false;
                    continue;
                }
                c = strlen;
                if (flowFlag == 0)
                {
                    if (c > 65535)
                        throw new UTFDataFormatException();
                    out.write(strlen >>> 8 & 0xFF);
                    out.write(strlen >>> 0 & 0xFF);

                    for (int j = 0; j < len; j++)
                    {
                        char ch = s.charAt(j);
                        if (ch >= '\u0001' && ch <= '\u007f')
                        {
                            out.write(ch);
                            if (flowFlag == 0)
                                continue;
                        }
                        if (ch > '\u07ff')
                        {
                            out.write(0xE0 | ch >> 12 & 0xF);
                            out.write(0x80 | ch >> 6 & 0x3F);
                            out.write(0x80 | ch >> 0 & 0x3F);
                            this.position += 2;
                            if (flowFlag != 0)
                            {
                                out.write(0xC0 | ch >> 6 & 0x1F);
                                out.write(0x80 | ch >> 0 & 0x3F);
                                this.position++;
                            }
                        }
                        else
                        {
                            out.write(0xC0 | ch >> 6 & 0x1F);
                            out.write(0x80 | ch >> 0 & 0x3F);
                            this.position++;
                        }
                    }

                    this.position += len + 2;
                    return;
                }
            }
            else
            {
                c = s.charAt(i);
            }

            // Accumulate the encoded length of this character
            count:
            {
                if (c >= 1 && c <= 127)
                {
                    strlen++;
                    if (flowFlag == 0)
                        break count;
                }
                if (c > 2047)
                {
                    strlen += 3;
                    if (flowFlag != 0)
                        strlen += 2;
                }
                else
                {
                    strlen += 2;
                }
            }

            i++;
            atLoopTest = true;
        }
    }

    void writeUuid(Uuid x, String doc)
            throws IOException
    {
        x.writeTo(this);

        if (this.tracing)
            trace(decodeText(""), doc, x.toString());
    }

    final void writeBstr(String s, String doc)
            throws IOException
    {
        beginSection(new StringBuffer().append(decodeText("")).append(doc).toString());

        if (s != null)
        {
            writeUInt32(s.length(), decodeText(""), decodeText(""));
            writeUInt32(s.length() * 2, decodeText(""), decodeText(""));
            writeUInt32(s.length(), decodeText(""), decodeText(""));
            writeUnicodeChars(s, decodeText(""));
            if (Dispatch.flowFlag == 0)
            {
                endSection();
                return;
            }
        }

        writeUInt32(0L, decodeText(""), decodeText(""));
        writeUInt32(-1L, decodeText(""), decodeText(""));
        writeUInt32(0L, decodeText(""), decodeText(""));
        writeUnicodeChars("", decodeText(""));

        endSection();
    }

    final void writeDate(Date d, String doc)
            throws IOException
    {
        writeDouble(NDRStream.javaDateToComDate(d), null, null);

        trace(decodeText(""), doc, new StringBuffer().append(d).append("").toString());
    }

    // Reverses the XOR masking applied to embedded strings
    private static String decodeText(String s)
    {
        char[] chars = s.toCharArray();
        int c = chars.length;
        for (int i = 0; i < c; i++) {
            int kc = 0;
            switch (i % 5)
            {
                case 0:
                    kc = 60;
                    break;
                case 1:
                    kc = 117;
                    break;
                case 2:
                    kc = 111;
                    break;
                case 3:
                    kc = 91;
                    break;
                case 4:
                    kc = 88;
            }
            chars[i] = ((char)(chars[i] ^ kc));
        }
        return new String(chars);
    }
}
