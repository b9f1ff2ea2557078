/*
 * Requests up to count entries and parses the reply into parallel arrays of cookies and object
 * references, rejecting any reply that claims more entries than were asked for.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RefArray extends Rpc
{

    RefArray( int count)
        throws IOException
    {
        this.count = count;
    }

    String getMethodName() {
        return decode( "");
    }

    void writeBody( MarshalStream wr)
        throws IOException
    {
        wr.beginSection( decode( ""));
        writeHeader( wr);
        wr.writeUInt32( count, decode( ""), decode( ""));
        wr.endSection();
    }

    void readBody( UnmarshalStream rd)
        throws IOException
    {
        rd.beginSection( decode( ""));

        readResponse( rd);

        // Two leading words of the reply are read and discarded so the stream lands on the entry
        // count.
        rd.readUnsignedInt( decode( ""), decode( ""));
        rd.readUnsignedInt( decode( ""), decode( ""));

        long exceptionId = rd.readUnsignedInt( decode( ""), decode( ""));
        // The count is bounded by the requested count before any array is allocated; for example
        // with count 4 a reply claiming 5 entries throws IOException, while 0 yields empty arrays
        // and skips both loops.
        if( exceptionId < 0 || exceptionId > count) {
            throw new IOException( "Invalid array size " + exceptionId);
        }

        exceptions = new long[(int)exceptionId];
        refs = new StdObjRef[(int)exceptionId];

// All cookies come first, each preceded by a discarded word, and only then the references, so the
// two loops can't be merged.
for( int i=0; i<exceptionId; ) {

            rd.readUnsignedInt( decode( ""), decode( ""));
            exceptions[i] = rd.readUnsignedInt( decode( ""), decode( ""));
            
            i++;
}


for( int i=0; i<exceptionId; ) {
            refs[i] = new StdObjRef( false, false, rd);

            i++;
}

        rd.readUnsignedInt( decode( ""), decode( ""));
        rd.readUnsignedInt( decode( ""), decode( ""));

        rd.endSection();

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

    /** The cookies and the references of the connections the call fetched. */
    long[] exceptions;
    StdObjRef[] refs;
}
