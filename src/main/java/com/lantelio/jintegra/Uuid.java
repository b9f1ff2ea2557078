/*
 * Holds a 128-bit UUID as its DCE fields and converts between a dashed hex string, a marshalled
 * 16-byte form, a DataInputStream and dashed lowercase text. The text is the identity: every
 * constructor leaves an interned string in text, equals compares it by reference, and hashCode
 * returns that string's hash computed once at construction. A Uuid built from a string has no
 * numeric fields until writeTo parses them from the text. New UUIDs combine the clock, a counter
 * guarded by lock, and one node array shared by all generated instances.
 */
package com.lantelio.jintegra;

/**
* Used to represent an IDL UUID.
*/
public final class Uuid {

    private int hash;
    private long timeLow;
    private int timeMid;
    private int timeHi;
    private int clockSeqHi;
    private int clockSeqLow;
	private int[]node = null;
	/**
	 * Node bytes shared by every generated Uuid; the identity test node == localNode selects the
	 * precomputed nodeSuffix instead of formatting the bytes again.
	 */
	private static int[] localNode = new int[6];
	private static String nodeSuffix;
    private static Object lock = new Object();
    /**
     * Clock-sequence counter, read and advanced only while holding lock, and kept below 0x4000 so
     * it fits the 14 bits of the clock sequence.
     */
    private static int counter = 0;

    private String text = null;

	static boolean legacyFormat = false;

	// The node part is taken from the local IP address, or from random bytes if it is unavailable.
	static {

		byte[] bytes = null;
		try {
			bytes = java.net.InetAddress.getLocalHost().getAddress();
		}
		catch (Throwable t) {
			// On any failure the node comes from six random bytes instead, so generation can still
			// proceed.
			Log.logError(ErrorMessages.translate(ErrorMessages.CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS, t));
			bytes = new byte[6];
			new java.util.Random().nextBytes(bytes);
		}
		// A 4-byte IPv4 address fills only localNode[0..3], and the last two entries stay 0; a
		// longer address contributes only its first six bytes.
		for (int i = 0; i < bytes.length && i < localNode.length; i++) {
			localNode[i] = (bytes[i] & 0xff);
		}

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < localNode.length; i++) {
			// Pads each byte to two hex digits, e.g. 10 becomes "0a", so the suffix is always 12
			// characters.
			buf.append(localNode[i] < 0x10 ? "0" : "");
			buf.append(Integer.toHexString(localNode[i] & 0xff));
		}
		Uuid.nodeSuffix = buf.toString();
		legacyFormat = Environment.useOldUuidFormat();
	}

	private static int parseHex(String str, int first, int last) {
		return Integer.parseInt(str.substring(first, last), 16);	
	}
	
    /**
    * Instantiate a Uuid from a string.
    * @param str A UUID represented as a hex string delimited by dashes, for example 00121026-0000-0000-C000-000000000046.
    */
    public Uuid(String str) {
        // Lowercasing before interning makes "C000" and "c000" spellings the same reference, which
        // equals relies on.
        text = str.toLowerCase().intern();
	    hash = text.hashCode();
    }

    Uuid(UnmarshalStream in) throws java.io.IOException {

		timeLow = in.readUnsignedInt(null, null);
	    timeMid = in.readUnsignedShort(null, null);
	    timeHi = in.readUnsignedShort(null, null);
	    clockSeqHi = in.readUnsignedByte(null, null);
	    clockSeqLow = in.readUnsignedByte(null, null);

	    byte[] nodeBuf = new byte[6];
	    in.readFully(nodeBuf, null);
	    java.io.ByteArrayInputStream nb = new java.io.ByteArrayInputStream(nodeBuf);
	    // ByteArrayInputStream.read returns 0..255 here, so each node entry is an unsigned byte.
	    node = new int[6];
	    for (int i = 0; i < 6; i++)
			node[i] = nb.read();
		// toString also caches text, and equals needs that cached text.
		hash = toString().hashCode();
	}
	
	Uuid(java.io.DataInputStream in) throws java.io.IOException {
		timeLow = in.readLong();
		timeMid = in.readShort();
		timeHi = in.readShort();
		clockSeqHi = in.readByte();
		clockSeqLow = in.readByte();

		node = new int[6];
		for (int i = 0; i < 6; i++) {
			node[i] = in.read();
		}
		
		hash = toString().hashCode();
	}
	
    static byte[] bytesOf(String str) throws java.io.IOException {
        Uuid uuid = new Uuid(str);
	    return uuid.toBytes();
    }

    byte[] encoded = null;
    /**
     * Later calls return the cached array itself, so callers share it and must not modify it.
     */
    byte[] toBytes() throws java.io.IOException {
	    if (encoded != null) {
		    byte[] nb = encoded;
		    return nb;
	    }
	    MarshalStream ms = new MarshalStream(true, null);
	    writeTo(ms);
	    return encoded = ms.snapshotBytes();
    }

    /**
    * Instantiate a new, unique Uuid.
    */
    public Uuid() {

        long currentTimestamp = System.currentTimeMillis();
        int c;
        
        // After 0x3fff the counter wraps to 1, not 0, so only the first UUID of the process gets
        // sequence 0.
        synchronized (lock) {
            if (Uuid.counter >= 0x4000) {
                Uuid.counter = 1;
            }
        	c = Uuid.counter++;
	    }

        // Example: timestamp 0x0000018A12345678 gives timeLow 0x12345678, timeMid 0x018a and
        // timeHi 0x000 before the version bits are added.
        timeLow = currentTimestamp & 0xffffffffL;
        timeMid = (int)((currentTimestamp >>> 32) & 0xffffL);
        timeHi = (int)((currentTimestamp >>> 48) & 0x0fffL);
        // Sets version nibble 1 of the RFC 4122 time-based layout, so timeHi becomes 0x1000 in the
        // example.
        timeHi |= 0x1000;
        clockSeqLow = c & 0xff;
        // Counter 0x1234 splits into clockSeqLow 0x34 and clockSeqHi 0x12; OR-ing 0x80 sets the
        // variant bits and gives 0x92.
        clockSeqHi  = (c >>> 8) & 0x3f;
        clockSeqHi |= 0x80;

        // The array is shared rather than copied, which lets toString recognise the local node by
        // identity.
        this.node = localNode;
		hash = toString().hashCode();
    }

    /**
     * @return the string built with the older formatting routine
     */
	public String oldToString() {

	    // Cached text wins, so a string-built Uuid returns its own text unchanged.
	    if (text != null) {
		    return text;
		}

        StringBuffer b = new StringBuffer(36);

        // Each field is turned into hex, and a prefix chosen by its digit count is inserted before
        // it; the pieces are appended to b in field order.
        StringBuffer str = new StringBuffer(Long.toHexString(timeLow));
        switch (str.length()) {
            case 1:
                str.insert(0, xorString(""));
                break;
            case 2:
                str.insert(0, xorString(""));
                break;
            case 3:
                str.insert(0, xorString(""));
                break;
            case 4:
                str.insert(0, xorString(""));
                break;
            case 5:
                str.insert(0, xorString(""));
                break;
            case 6:
                str.insert(0, xorString(""));
                break;
            case 7:
                str.insert(0, "");
                break;
        }
        b.append(str + "");

        str = new StringBuffer(Integer.toHexString(timeMid));
        switch (str.length()) {
            case 1:
                str.insert(0, xorString(""));
                break;
            case 2:
                str.insert(0, xorString(""));
                break;
            case 3:
                str.insert(0, "");
                break;
        }
        b.append(str + "");

        str = new StringBuffer(Integer.toHexString(timeHi));
        switch (str.length()) {
            case 1:
                str.insert(0, xorString(""));
                break;
            case 2:
                str.insert(0, xorString(""));
                break;
            case 3:
                str.insert(0, "");
                break;
        }
        b.append(str + "");

        str = new StringBuffer(Integer.toHexString(clockSeqHi));
        if (str.length() == 1)
            str.insert(0, "");
        b.append(str);

        str = new StringBuffer(Integer.toHexString(clockSeqLow));
        if (str.length() == 1)
            str.insert(0, "");
        b.append(str + "");
            
		// The shared local node reuses the precomputed 12-digit suffix.
		if (node == localNode) {
			b.append(Uuid.nodeSuffix);
            text = b.toString().intern();
            return text;
		}
        for (int i = 0; i < node.length; i++) {
            b.append(node[i] < 0x10 ? "0" : "");
            b.append(Integer.toHexString(node[i] & 0xff));
        }

        text = b.toString().intern();
        return text;
    } 

    /**
    * Return a hex string delimited by dashes, for example 00121026-0000-0000-c000-000000000046.
    * @return A hex string delimited by dashes, for example 00121026-0000-0000-c000-000000000046.
    */
    public String toString() {

        if (text != null)
        	return text;
        
        // Legacy mode hands all formatting to oldToString, which also caches text.
        if (legacyFormat) {
	        return oldToString();
	    }

	    // Each field's hex digits are right-aligned into this zero template so leading zeros come
	    // for free: timeMid 0x18a lands at indexes 10..12 and index 9 stays '0'.
	    char nb[] = "00000000-0000-0000-0000-000000000000".toCharArray();

		char[] hb = Long.toHexString(timeLow).toCharArray();
		System.arraycopy(hb, 0, nb, 8 - hb.length, hb.length);
        
		hb = Integer.toHexString(timeMid).toCharArray();
		System.arraycopy(hb, 0, nb, 13 - hb.length, hb.length);
        
		hb = Integer.toHexString(timeHi).toCharArray();
		System.arraycopy(hb, 0, nb, 18 - hb.length, hb.length);
        
		hb = Integer.toHexString(clockSeqHi).toCharArray();
		System.arraycopy(hb, 0, nb, 21 - hb.length, hb.length);
        
		hb = Integer.toHexString(clockSeqLow).toCharArray();
		System.arraycopy(hb, 0, nb, 23 - hb.length, hb.length);

		if (node == localNode) {
			hb = Uuid.nodeSuffix.toCharArray();
		}
		else {
        	StringBuffer b = new StringBuffer();
        	for (int i = 0; i < node.length; i++) {
            	b.append(node[i] < 0x10 ? "0" : "");
            	b.append(Integer.toHexString(node[i] & 0xff));
        	}
        	hb = b.toString().toCharArray();
		}
		// The node's 12 hex digits fill indexes 24..35.
		System.arraycopy(hb, 0, nb, 24, hb.length);
        
	    // Interned so that equal UUIDs share one String and equals can compare references.
	    text = new String(nb).intern();
        return text;
    } 

    final void writeTo(MarshalStream out) throws java.io.IOException {
        // node is null only for a string-built Uuid, so the fields are parsed once from the fixed
        // positions of the dashed text and then kept; shorter or non-hex text makes substring or
        // parseInt throw.
        if (node == null) {
	        timeLow = Long.valueOf(text.substring(0, 8), 16).longValue();
	        timeMid = parseHex(text, 9, 13);
	        timeHi = parseHex(text, 14, 18);
	        // For 00121026-0000-0000-c000-000000000046, clockSeqHi is "c0" = 0xc0, clockSeqLow is
	        // "00" and node[5] is 0x46.
	        clockSeqHi = parseHex(text, 19, 21);
	        clockSeqLow = parseHex(text, 21, 23);
	        node = new int[6];
	        for (int i = 0; i < node.length; i++) {
	            node[i] = parseHex(text, 24 + i * 2, 24 + (i * 2) + 2);
	        }
	    }
        // Writes 4 + 2 + 2 + 1 + 1 + 6 = 16 bytes in field order.
        out.writeUInt32(timeLow, null, null);
        out.writeInt16Labeled(timeMid, null, null);
        out.writeInt16Labeled(timeHi, null, null);
        out.writeUInt8Labeled(clockSeqHi, null, null);
        out.writeUInt8Labeled(clockSeqLow, null, null);
        for (int i = 0; i < node.length; i++) {
            out.writeUInt8Labeled(node[i], null, null);
        }
    }

    public int hashCode() {
    	return hash;
    }

    public boolean equals(Object o) {
        // Comparing references is enough because every constructor stores an interned text.
        return (o instanceof Uuid) && ((Uuid)o).text == this.text;
    }

    // Decodes a string obfuscated with a rotating XOR key.
    private static String xorString(String str) {
        // XORs each character with one of five keys chosen by its index modulo 5, so applying it
        // twice gives back the input.
        char[] chars = str.toCharArray();
        final int charCount = chars.length;
        for (int i = 0; i < charCount; i++) {
            char orkey = 0;
            switch (i % 5) {
                case 0:
                    orkey = 104;
                    break;
                case 1:
                    orkey = 55;
                    break;
                case 2:
                    orkey = 14;
                    break;
                case 3:
                    orkey = 117;
                    break;
                default:
                    orkey = 28;
                    break;

            }
            chars[i] ^= orkey;
        }
        return new String(chars);
    }
}
