/*
 * Reads NDR-encoded values (integers, floats, strings, UUIDs, decimals and dates) from an
 * InputStream, assembling each from raw bytes in the byte order chosen at construction. Every read
 * adds the bytes it consumed to the shared position counter. align uses that counter to skip
 * padding, so it stays correct only if all bytes are taken through these methods. When
 * alignmentEnabled is set, most typed reads first pad to their natural size. Values are handed to
 * trace as they are decoded, and composite reads group their fields with beginSection and
 * endSection.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Represents a NDR unmarshalling stream that reads from an input stream.
 */
final class UnmarshalStream extends NDRStream {
	/**
	 * Set only by the four-argument constructor; stays null otherwise.
	 */
	String name;
	String getName() { return name; }
	
	UnmarshalStream openBytes(byte[] bytes) {
		// The child stream shares byte order, trace stream and context but not name, so values
		// embedded in a byte array decode with the same settings.
		UnmarshalStream u = new UnmarshalStream(littleEndian, new ByteArrayInputStream(bytes), traceStream);
		u.context = context;
		return u;
	}	

	/**
	 * Construct an unmarshalling stream reading from the given input stream.
	 */
	UnmarshalStream(boolean aIntel, InputStream aStream, PrintStream aOut) {
		super(aIntel, aOut);
		input = aStream;
		littleEndian = aIntel;
	}	
	//////////////////////////////////////////////////////////////////////////
	// INTERNAL
	private InputStream input;
	/**
	 * Returns the number of bytes available for reading from this stream.
	 * May be less than the total number of bytes in the stream.
	 */
	final int available() throws IOException {
		// Delegates to the wrapped stream, so the result is only what can be read without
		// blocking.
		return input.available();
	}

	final void align(int size) throws IOException {
		// Padding is measured from position, for example position 6 and size 4 give offset 2, so 2
		// bytes are skipped and position becomes 8.
		int offset = position % size;
		if (offset == 0)
			// the next field is aligned already
			return;
		int padding = size - offset;
		if (padding == 0)
			// the next field is aligned already
			return;
		// Padding bytes are read into a scratch array and dropped; readFully advances position
		// past them.
		readFully(new byte[padding], decodeString(""));
	}

	/////////////////////////////////////////////////////////////////////////
	/**
	 * Construct an unmarshalling stream with a name.
	 */
	UnmarshalStream(boolean aIntel, InputStream aStream, PrintStream aOut, String aName) {
		super(aIntel, aOut);
		input = aStream;
		littleEndian = aIntel;
		name = aName;
	}
	// I N P U T
	/////////////////////////////////////////////////////////////////////
	/**
	 * Reads uuid.
	 */
	Uuid readUUID(String aType, String aName) throws IOException {
		if (alignmentEnabled) align(4);
		// The Uuid constructor is handed this stream, so its bytes follow the 4-byte alignment.
		Uuid u = new Uuid(this);
		if ( tracing ) trace(aType, aName, u.toString() );
		return u;
	}
	/**
	 * Read a COM DECIMAL structure (see COM docs).
	 */
	BigDecimal readDecimal(String aName) throws IOException {
		beginSection(decodeString("") + aName);
		if (alignmentEnabled) 
			align(8);
		// unused
		readShort(decodeString(""), decodeString(""));
		// Layout after the 2 reserved bytes is scale, sign, high 32 bits, then the low 64 bits.
		int scale = readByte(decodeString(""), decodeString(""));
		int sign = readByte(decodeString(""), decodeString(""));
		long hi32 = readUnsignedInt(decodeString(""), decodeString(""));
		// With alignment on, the start is 8-aligned and the preceding fields total 8 bytes, so
		// this read's own align(8) adds no padding.
		long lo64 = readAlignedLong(decodeString(""), decodeString(""));
		endSection();
		return NDRStream.toBigDecimal(scale, sign, hi32, lo64);
	}
	/////////////////////////////////////////////////////////////////////
	/**
	 * Reads a string.
	 */
	String readString(int size, String aName) throws IOException {
		byte[] buf = readBytes(size);
		// Decodes with the platform default charset.
		String s = new String(buf);
		if ( tracing )  trace( decodeString(""), aName, s);
		return s;
	}
	/**
	 * Reads the given number of bytes, growing the buffer as data arrives.
	 */
	private byte[] readBytes(int size) throws IOException {
		// The buffer starts at most 8192 bytes and doubles only as data arrives, so a huge size
		// does not allocate everything up front; size 20000 grows 8192, 16384, 20000.
		byte[] buf = new byte[Math.min(size, 8192)];
		int n = 0;
		while (n < size) {
			if (n == buf.length) {
				// Doubling is done in long so a large buffer length cannot overflow int before
				// being capped at size.
				byte[] larger = new byte[(int) Math.min(size, 2L * buf.length)];
				System.arraycopy(buf, 0, larger, 0, n);
				buf = larger;
			}
			// A null name suppresses tracing; an early end of stream surfaces as EOFException.
			readFullyRange(buf, n, buf.length - n, null);
			n = buf.length;
		}
		return buf;
	}
	/////////////////////////////////////////////////////////////////////
	/**
	 * Reads the specified buffer.
	 */
	final void readFully(byte[] buf, String aName) throws IOException {
		readFullyRange(buf, 0, buf.length, aName);
	}
	/////////////////////////////////////////////////////////////////////
	/**
	 * Reads the specified range into the specified buffer.
	 */
	final void readFullyRange(byte[] buf, int off, int len, String aName) throws IOException {
		InputStream r = input;
		int n = 0;
		while (n < len) {
			// read may return fewer bytes than asked, so the loop continues until the range is
			// full.
			int count = r.read(buf, off + n, len - n);
			if (count < 0)
				throw new EOFException();
			n += count;
		}
		position += len;
		if ( tracing && aName != null )  
		{
			// The range is copied so trace sees only the bytes just read, not the whole buffer.
			byte[] copy = new byte[len];
			System.arraycopy(buf, off, copy, 0, len);
			trace( decodeString(""), aName, copy); 
		}
	}
	/////////////////////////////////////////////////////////////////////
	/**
	 * Reads a boolean value.
	 */
	final boolean readBoolean() throws IOException {
		if (alignmentEnabled) align(2);
		int ch = input.read();
		if (ch < 0)
			throw new EOFException();
		position += 1;
		// Any nonzero byte counts as true.
		return (ch != 0);
	}
	/////////////////////////////////////////////////////////////////////
	/**
	 * Reads an integer.
	 */
	final int readInt(String aType, String aName) throws IOException {
		if (alignmentEnabled) align(4);
		InputStream in = input;
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		// Each read returns -1 at end of stream, so the OR is negative exactly when any byte is
		// missing.
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		int L;
		if (littleEndian) {
			// Little-endian bytes 01 02 03 04 give 0x04030201.
			L = (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0);
		} else {
			L = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
		}
		position += 4;
		trace(aType, aName, L);
		return L;
	}
	/////////////////////////////////////////////////////////////////////
	/**
	 * Reads a short.
	 */
	final short readShort(String aType, String aName) throws IOException {
		if (alignmentEnabled) align(2);
		InputStream in = input;
		int ch1 = in.read();
		int ch2 = in.read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		short S;
		if (littleEndian) {
			// Little-endian bytes FE FF give 0xFFFE, which the cast turns into -2.
			S = (short)((ch2 << 8) + (ch1 << 0));
		} else {
			S = (short)((ch1 << 8) + (ch2 << 0));
		}
		position += 2;
		trace(aType, aName, S);
		return S;
	}
	
	/////////////////////////////////////////////////////////////////////
	/**
	 * Reads a float.
	 */
	final float readFloat() throws IOException {
		// Passes no labels to readInt; readLoggedFloat is the traced variant.
		return Float.intBitsToFloat(readInt(null, null));
	}
	/////////////////////////////////////////////////////////////////////
	/**
	 * Reads a byte.
	 */
	final int readByte(String aType, String aName) throws IOException {
		// No alignment is applied to single bytes.
		int ch = input.read();
		if (ch < 0)
			throw new EOFException();
		position += 1;
		trace(aType, aName, ch);
		// The trace gets the raw 0 to 255 value but the result is sign-extended, so byte FF
		// returns -1.
		return (byte)ch;
	}
	
	/////////////////////////////////////////////////////////////////////
	/**
	 * Reads a char.
	 */
	final char readChar() throws IOException {
		// Unlike the other multi-byte reads, this one never aligns.
		InputStream in = input;
		int ch1 = in.read();
		int ch2 = in.read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		position += 2;
		if (littleEndian) 
			return (char)((ch2 << 8) + (ch1 << 0));
		return (char)((ch1 << 8) + (ch2 << 0));
	}
	/**
	 * Decodes an unsigned 32-bit integer from the given bytes.
	 */
	static long decodeUnsignedInt(boolean inByteOrder, byte[] bytes, int startingIndex) {
		// Masking with 0xFF stops negative bytes from sign-extending into the higher bits.
		long ch1 = ((int)bytes[startingIndex+0]) & 0xFF;
		long ch2 = ((int)bytes[startingIndex+1]) & 0xFF;
		long ch3 = ((int)bytes[startingIndex+2]) & 0xFF;
		long ch4 = ((int)bytes[startingIndex+3]) & 0xFF;
		// True means the first byte is least significant: 01 02 03 04 yields 0x04030201.
		if (inByteOrder) {
			return ((ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0));
		}
		
		return ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
	}
	/////////////////////////////////////////////////////////////////////
	/**
	 * Reads an unsigned integer.
	 */
	final long readUnsignedInt(String aType, String aName) throws IOException {
		if (alignmentEnabled) align(4);
		// Using long keeps a top byte of 0xFF from making the result negative, so FF FF FF FF
		// gives 4294967295.
		long ch1, ch2, ch3, ch4;
		InputStream in = input;
		ch1 = in.read();
		ch2 = in.read();
		ch3 = in.read();
		ch4 = in.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		long L;
		if (littleEndian) {
			L = (ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0);
		} else {
			L = (ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0);
		}
		position += 4;		
		trace(aType, aName, L);
		return L;
	}
	
	/////////////////////////////////////////////////////////////////////
	/**
	 * Reads an unsigned short.
	 */
	final int readUnsignedShort(String aType, String aName) throws IOException {
		if (alignmentEnabled) align(2);
		InputStream in = input;
		int ch1 = in.read();
		int ch2 = in.read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		int result;
		if (littleEndian) {
			result = (ch2 << 8) + (ch1 << 0);
		} else {
			// Bytes FE FF read little-endian give 65534 here, where readShort gives -2.
			result = (ch1 << 8) + (ch2 << 0);
		}
		position += 2;	
		trace(aType, aName, result);
		return result;
	}
	/////////////////////////////////////////////////////////////////////
	/**
	 * Reads an unsigned byte.
	 */
	final int readUnsignedByte(String aType, String aName) throws IOException {
		int ch = input.read();
		if (ch < 0)
			throw new EOFException();
		position += 1;
		trace(aType, aName, ch);
		return ch;
	}
	/////////////////////////////////////////////////////////////////////
	/**
	 * Reads UTF.
	 */
	final String readUtf(DataInput aIn) throws IOException {
		// Reads from aIn, not this stream, so position and alignment are left unchanged; the
		// prefix counts bytes, not characters.
		int utflen = aIn.readUnsignedShort();
		// Each character uses at least one byte, so utflen is an upper bound on the character
		// count.
		char[] chararr = new char[utflen];
		int c, char2, char3;
		int count = 0;
		int chararr_count = 0;
		while (count < utflen) {
			c = aIn.readUnsignedByte();
			switch (c >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					/* 0xxxxxxx*/
					count++;
					chararr[chararr_count++] = (char)c;
					break;
				case 12:
				case 13: {
					/* 110x xxxx 10xx xxxx*/
					count += 2;
					if (count > utflen)
						throw new UTFDataFormatException();
					char2 = aIn.readUnsignedByte();
					if ((char2 & 0xC0) != 0x80)
						throw new UTFDataFormatException();
					// Bytes C3 A9 give ((0x03) << 6) | 0x29 = 0xE9.
					chararr[chararr_count++] = (char)(((c & 0x1F) << 6) | (char2 & 0x3F));
					break;
				}
				case 14: {
					/* 1110 xxxx 10xx xxxx 10xx xxxx*/
					count += 3;
					if (count > utflen)
						throw new UTFDataFormatException();
					char2 = aIn.readUnsignedByte();
					char3 = aIn.readUnsignedByte();
					if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
						throw new UTFDataFormatException();
					chararr[chararr_count++] = (char)(((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
					break;
				}
				// Continuation bytes in lead position and 4-byte lead bytes are rejected.
				default:
					/* 10xx xxxx,  1111 xxxx */
					throw new UTFDataFormatException();
			}
		}
		return new String(chararr, 0, chararr_count);
	}
	/////////////////////////////////////////////////////////////////////
	/**
	 * Skips the specified number of bytes and returns that number.
	 */
	final int skipBytes(int n) throws IOException {
		InputStream r = input;
		int result = 0;
		while (result < n) {
			// skip may move fewer bytes than asked, or none.
			int count = (int) r.skip(n - result);
			if (count == 0 && r.read() < 0)
				throw new EOFException();
			// When skip moved nothing, the single byte consumed by the fallback read is counted.
			result += Math.max(count, 1);
		}
		position += n;
		return n;
	}
	
	/**
	 * Reads a wide string.
	 */
	String readWideString(String aName) throws IOException {
		beginSection(decodeString(""));
		StringBuffer buffer = new StringBuffer();
		// The first word is the character count used below; the next two are read and discarded.
		long length = readUnsignedInt(decodeString(""), decodeString(""));
		readUnsignedInt(decodeString(""), decodeString(""));
		readUnsignedInt(decodeString(""), decodeString(""));
		int i = 0;
		while ( i < length ) {
			// Each 16-bit unit becomes one char, so surrogate pairs pass through as two units.
			buffer.append((char)readUnsignedShort(null, null));
			i++;
		}
		trace( decodeString(""), aName, buffer.toString() );
		endSection();
		return buffer.toString();
	}
	/**
	 * Reads a NUL-terminated string.
	 */
	String readCString(String aName) throws IOException {
		beginSection(decodeString(""));
		StringBuffer buffer = new StringBuffer();
		// Reads byte by byte with no alignment, mapping each byte straight to a char.
		int ch = input.read();
		while (ch != 0) {
			if (ch < 0)
				throw new EOFException();
			buffer.append((char)ch);
			ch = input.read();
		}
		// The extra 1 counts the consumed terminating zero byte.
		position += buffer.length() + 1;
		trace(decodeString(""), aName, buffer.toString());
		endSection();
		return buffer.toString();
	}
	/**
	 * Reads a NUL-terminated wide string.
	 */
	String readWideCString(String aName) throws IOException {
		StringBuffer buffer = new StringBuffer();
		// Each unit goes through readUnsignedShort, so it may pad to 2 when alignment is on; the
		// zero terminator is consumed but not stored.
		int ch = readUnsignedShort(null, null);
		while (ch != 0) {
			buffer.append((char)ch);
			ch = readUnsignedShort(null, null);
		}
		trace(decodeString(""), aName, buffer.toString());
		return buffer.toString();
	}
	
	/**
	 * Reads characters.
	 */
	String readChars(String aName, int aL) throws IOException {
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		while (i < aL) {
			buffer.append((char)readUnsignedShort(null, null));
			i++;
		}
		trace(decodeString(""), aName, buffer.toString());
		return buffer.toString();
	}
	/////////////////////////////////////////////////////////////////////
	/**
	 * Reads a long.
	 */
	long readLong(String aType, String aName) throws IOException {
		// No alignment here; callers needing it use readAlignedLong.
		long ch1 = input.read();
		long ch2 = input.read();
		long ch3 = input.read();
		long ch4 = input.read();
		long ch5 = input.read();
		long ch6 = input.read();
		long ch7 = input.read();
		long ch8 = input.read();
		if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) < 0)
			throw new EOFException();
		long r;
		if (littleEndian) {
			r = (ch8 << 56) | (ch7 << 48) | (ch6 << 40) | (ch5 << 32) | (ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0);
		} else {
			r = (ch1 << 56) | (ch2 << 48) | (ch3 << 40) | (ch4 << 32) | (ch5 << 24) | (ch6 << 16) | (ch7 << 8) | (ch8 << 0);
		}
		position += 8;
		trace(aType, aName, r);
		return r;
	}
	/**
	 * Aligns before reading a long
	 */
	long readAlignedLong(String aType, String aName) throws IOException {
		// Aligns to 8 even when alignmentEnabled is false.
		align(8);
		return readLong(aType, aName);
	}
	/////////////////////////////////////////////////////////////////////
	/**
	 * Reads and logs a float.
	 */
	final float readLoggedFloat(String aType, String aName) throws IOException {
		float value = Float.intBitsToFloat(readInt(null, null));
		// Traced as text rather than as a number.
		trace(aType, aName, value + "");
		return value;
	}
	/////////////////////////////////////////////////////////////////////
	/**
	 * Reads and logs a double.
	 */
	final double readLoggedDouble(String aType, String aName) throws IOException {
		double value = Double.longBitsToDouble(readAlignedLong(null, null));
		trace(aType, aName, value + "");
		return value;
	}
	
	/**
	 * Reads a date.
	 */
	final Date readDate(String aName) throws IOException {
		// The COM date is an 8-byte aligned double converted by comDateToJavaDate.
		Date d = comDateToJavaDate(readLoggedDouble(null, null));
		trace( decodeString(""), aName, d.toString());
		return d;
	}

	/**
	 * Decodes an obfuscated string literal.
	 */
	private static String decodeString(String str) {
		// Each char is XORed with a value picked by its index modulo 5, so applying the method
		// twice restores the input.
		char[] chars = str.toCharArray();
		int len = chars.length;
		for (int i = 0; i < len; i++) {
			chars[i] ^=
				(((i % 5) == 0) ? 34 :
				((i % 5) == 1) ? 114 :
				((i % 5) == 2) ? 20 :
				((i % 5) == 3) ? 108 : 50);
		}
		return new String(chars);
	}
}
