/*
 * Carries a reference id inside an IOException and converts it to and from one marshalled section.
 * Writing puts out a 32-bit, a 16-bit and two 8-bit fields as zero, then the id as an unsigned
 * 32-bit value, then a trailing zero 32-bit field.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Signals a remote reference error identified by a reference id.
 */
final class RemoteRefException extends IOException {
	private static String decrypt(String s)
	{	char[] c=s.toCharArray();
		for(int i=0,len=c.length;i<len;i++)
		{	char ch=c[i];
			switch(i%5)
			{	
				case 0: ch^=41;
				break;
				case 1: ch^=68;
				break;
				case 2: ch^=126;
				break;
				case 3: ch^=44;
				break;
				default: ch^=4;
			}
			c[i]=ch;
		}
		return new String(c);
	}

    private long refId;

    long getRefId () { return refId; }
    
    RemoteRefException (long refId) { super(); this.refId = refId; }
    
    // Writes the marshalled structure carrying the reference id.
    void write (MarshalStream out)
        throws IOException
    {
        // The field order and widths here must match those read by the stream constructor below.
        out.beginSection(decrypt(""));
        out.writeUInt32(0L, decrypt(""), decrypt(""));
        out.writeInt16(0, decrypt(""), decrypt(""));
        out.writeUInt8(0, decrypt(""), decrypt(""));
        out.writeUInt8(0, decrypt(""), decrypt(""));
        out.writeUInt32(refId, decrypt(""), decrypt(""));
        out.writeUInt32(0L, decrypt(""), decrypt(""));
        out.endSection();
    }

    RemoteRefException (UnmarshalStream in)
        throws IOException
    {
        in.beginSection(decrypt(""));
        // The leading fields are read only to move past them; their values are dropped.
        in.readUnsignedInt(decrypt(""), decrypt(""));
        in.readUnsignedShort(decrypt(""), decrypt(""));
        in.readUnsignedByte(decrypt(""), decrypt(""));
        in.readUnsignedByte(decrypt(""), decrypt(""));
        // The id is the one field kept from the section.
        refId = in.readUnsignedInt(decrypt(""), decrypt(""));
        in.endSection();
    }

}
