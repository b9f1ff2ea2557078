package com.lantelio.jintegra;

import java.io.IOException;

class RefArray extends Rpc
{

    RefArray( int count)
        throws IOException
    {
        this.count = count;
    }

    String getName() {
        return decode( "");
    }

    void writeTo( MarshalWriter wr)
        throws IOException
    {
        wr.begin( decode( ""));
        writeHeader( wr);
        wr.writeLong( (long)count, decode( ""), decode( ""));
        wr.end();
    }

    void readFrom( MarshalReader rd)
        throws IOException
    {
        rd.begin( decode( ""));

        readHeader( rd);

        rd.readLong( decode( ""), decode( ""));
        rd.readLong( decode( ""), decode( ""));

        long exceptionId = rd.readLong( decode( ""), decode( ""));
        if( exceptionId < 0 || exceptionId > count) {
            throw new IOException( "Invalid array size " + exceptionId);
        }

        long[] exceptions = new long[(int)exceptionId];
        StdObjRef[] refs = new StdObjRef[(int)exceptionId];

for( int i=0; i<exceptionId; ) {

            rd.readLong( decode( ""), decode( ""));
            exceptions[i] = rd.readLong( decode( ""), decode( ""));
            
            i++;
}


for( int i=0; i<exceptionId; ) {
            refs[i] = new StdObjRef( false, false, rd);

            i++;
}

        rd.readLong( decode( ""), decode( ""));
        rd.readLong( decode( ""), decode( ""));

        rd.end();

    }

    int getOpNum() {
        return 3;
    }

    // string constants are stored XOR-scrambled with a five byte key
    private static String decode( String s)
    {
        char[] chars = s.toCharArray();
        for( int i=0; i<chars.length; i++) {
            int key;
            switch( i % 5) {
                case 0: key = 17; break;
                case 1: key = 45; break;
                case 2: key = 25; break;
                case 3: key = 33; break;
                default: key = 92; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String( chars);
    }

    int count;

}
