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

    String getName() {
        return decode( "");
    }

    void readLists( MarshalReader rd)
        throws IOException
    {
        rd.setFlag( true);

        rd.begin( decode( ""));

        addRefs = new Vector();
        delRefs = new Vector();

        seqNo = rd.readHyper( decode( ""), decode( ""));

        mode = rd.readShort( decode( ""), decode( ""));

        int addCount = rd.readShort( decode( ""), decode( ""));
        int delCount = rd.readShort( decode( ""), decode( ""));

        rd.readLong( decode( ""), decode( ""));

        rd.readLong( decode( ""), decode( ""));

        rd.begin( decode( ""));

for( int i=0; i<addCount;) {

        Long addRef = new Long( rd.readHyper( decode( ""), decode( "")));
        addRefs.addElement( addRef);

        i++;
}

        rd.end();

        rd.readLong( decode( ""), decode( ""));

        rd.readLong( decode( ""), decode( ""));

        rd.begin( decode( ""));

for( int i=0; i<delCount; ) {

        Long delRef = new Long( rd.readHyper( decode( ""), decode( "")));
        delRefs.addElement( delRef);

        i++;
}

        rd.end();

        rd.end();

    }

    void writeTo( MarshalWriter wr)
        throws IOException
    {

        wr.begin( decode( ""));

        wr.writeHyper( seqNo, decode( ""), decode( ""));

        wr.writeShort( mode, decode( ""), decode( ""));

        wr.writeShort( addRefs.size(), decode( ""), decode( ""));
        wr.writeShort( delRefs.size(), decode( ""), decode( ""));

        wr.writeLong( wr.newReferentId(), decode( ""), decode( ""));

        wr.writeLong( (long)addRefs.size(), decode( ""), decode( ""));


        wr.begin( decode( ""));

        for( Enumeration e = addRefs.elements(); e.hasMoreElements();) {

            wr.writeHyper( ((Long)e.nextElement()).longValue(), decode( ""), decode( ""));

        }

        wr.end();


        wr.writeLong( wr.newReferentId(), decode( ""), decode( ""));

        wr.writeLong( (long)delRefs.size(), decode( ""), decode( ""));


        wr.begin( decode( ""));

        for( Enumeration e = delRefs.elements(); e.hasMoreElements();) {

            wr.writeHyper( ((Long)e.nextElement()).longValue(), decode( ""), decode( ""));

        }

        wr.end();

        wr.end();

    }

    void readFrom( MarshalReader rd)
        throws IOException
    {
        rd.begin( decode( ""));

        seqNo = rd.readHyper( decode( ""), decode( ""));
        kind = rd.readShort( decode( ""), decode( ""));
        extra = rd.readLong( decode( ""), decode( ""));

        rd.end();
    }

    void writeWithSeq( MarshalWriter wr, long seqNo)
        throws IOException
    {
        wr.begin( decode( ""));

        wr.writeHyper( this.seqNo, decode( ""), decode( ""));
        wr.writeShort( 0, decode( ""), decode( ""));
        wr.writeLong( seqNo, decode( ""), decode( ""));

        wr.end();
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
