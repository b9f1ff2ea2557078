/*
 * Carries a sequence number, a mode and two lists of 64-bit values, one of additions and one of
 * removals. writeBody and readLists use the same layout: the sequence number, the mode, both list
 * sizes as 16-bit values, then for each list an ID, its size again and a section of its values.
 * readBody and writeWithSeq share a shorter layout of sequence number, a 16-bit value and a 32-bit
 * value, which readBody stores in kind and extra.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class RefChanges extends Rpc
{

    public Vector getAdd()
    {
        return addRefs;
    }

    public Vector getDel()
    {
        return delRefs;
    }

    long getSeqNo() {
        return seqNo;
    }

    void setSeqNo( long seq) {
        seqNo = seq;
    }

    /**
     * Keeps the caller's vectors themselves, so later changes to them alter what writeBody sends.
     */
    RefChanges( Vector addRefs, Vector delRefs, long seqNo, int mode) {
        this.addRefs = addRefs;
        this.delRefs = delRefs;
        this.seqNo = seqNo;
        this.mode = mode;
    }

    RefChanges() {
        addRefs = new Vector();
        delRefs = new Vector();
    }

    String getMethodName() {
        return decode( "");
    }

    void readLists( UnmarshalStream rd)
        throws IOException
    {
        // Switches the shared reader to aligned mode before the first read; the setting stays on
        // after this method returns.
        rd.alignmentEnabled = true;

        rd.beginSection( decode( ""));

        addRefs = new Vector();
        delRefs = new Vector();

        seqNo = rd.readAlignedLong( decode( ""), decode( ""));

        mode = rd.readShort( decode( ""), decode( ""));

        // The loops below use these 16-bit counts and ignore the 32-bit sizes that come before
        // each list; a negative count leaves that list empty.
        int addCount = rd.readShort( decode( ""), decode( ""));
        int delCount = rd.readShort( decode( ""), decode( ""));

        rd.readUnsignedInt( decode( ""), decode( ""));

        rd.readUnsignedInt( decode( ""), decode( ""));

        rd.beginSection( decode( ""));

for( int i=0; i<addCount;) {

        Long addRef = new Long( rd.readAlignedLong( decode( ""), decode( "")));
        addRefs.addElement( addRef);

        i++;
}

        rd.endSection();

        rd.readUnsignedInt( decode( ""), decode( ""));

        rd.readUnsignedInt( decode( ""), decode( ""));

        rd.beginSection( decode( ""));

for( int i=0; i<delCount; ) {

        Long delRef = new Long( rd.readAlignedLong( decode( ""), decode( "")));
        delRefs.addElement( delRef);

        i++;
}

        rd.endSection();

        rd.endSection();

    }

    void writeBody( MarshalStream wr)
        throws IOException
    {

        wr.beginSection( decode( ""));

        wr.writeSizedInt64Labeled( seqNo, decode( ""), decode( ""));

        wr.writeInt16( mode, decode( ""), decode( ""));

        // Each list size is written twice, here as a 16-bit value and later as a 32-bit value
        // ahead of its elements; every element must be a Long or the casts below throw
        // ClassCastException.
        wr.writeInt16( addRefs.size(), decode( ""), decode( ""));
        wr.writeInt16( delRefs.size(), decode( ""), decode( ""));

        // An ID from the writer precedes each list's size, matching the word readLists skips
        // before each list.
        wr.writeUInt32( wr.nextId(), decode( ""), decode( ""));

        wr.writeUInt32( addRefs.size(), decode( ""), decode( ""));


        wr.beginSection( decode( ""));

        for( Enumeration e = addRefs.elements(); e.hasMoreElements();) {

            wr.writeSizedInt64Labeled( ((Long)e.nextElement()).longValue(), decode( ""), decode( ""));

        }

        wr.endSection();


        wr.writeUInt32( wr.nextId(), decode( ""), decode( ""));

        wr.writeUInt32( delRefs.size(), decode( ""), decode( ""));


        wr.beginSection( decode( ""));

        for( Enumeration e = delRefs.elements(); e.hasMoreElements();) {

            wr.writeSizedInt64Labeled( ((Long)e.nextElement()).longValue(), decode( ""), decode( ""));

        }

        wr.endSection();

        wr.endSection();

    }

    void readBody( UnmarshalStream rd)
        throws IOException
    {
        rd.beginSection( decode( ""));

        seqNo = rd.readAlignedLong( decode( ""), decode( ""));
        kind = rd.readShort( decode( ""), decode( ""));
        extra = rd.readUnsignedInt( decode( ""), decode( ""));

        rd.endSection();
    }

    /**
     * The parameter shadows the field: the field goes out as the 64-bit value and the argument as
     * the 32-bit value, with a fixed zero between them, the same layout readBody reads back.
     */
    void writeWithSeq( MarshalStream wr, long seqNo)
        throws IOException
    {
        wr.beginSection( decode( ""));

        wr.writeSizedInt64Labeled( this.seqNo, decode( ""), decode( ""));
        wr.writeInt16( 0, decode( ""), decode( ""));
        wr.writeUInt32( seqNo, decode( ""), decode( ""));

        wr.endSection();
    }

    int getOpNum() {
        return 2;
    }

    // string constants are stored XOR-scrambled with a five byte key
    private static String decode( String s)
    {
        char[] chars = s.toCharArray();
        for( int i=0; i<chars.length; i++) {
            int key;
            switch( i % 5) {
                case 0: key = 53; break;
                case 1: key = 63; break;
                case 2: key = 124; break;
                case 3: key = 88; break;
                default: key = 84; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String( chars);
    }

    Vector addRefs;
    Vector delRefs;
    long seqNo;
    int kind;
    long extra;
    int mode;


}
