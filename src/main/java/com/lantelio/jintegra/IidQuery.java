/*
 * Asks whether a remote object supports a given interface ID: writeBody sends the common header
 * followed by that ID, and readBody sets supported from the status word in the reply.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class IidQuery extends Rpc
{

    boolean getSupported() {
        return supported;
    }

    IidQuery( Uuid iid) {
        this.iid = iid;
    }

    String getMethodName() {
        return decode( "");
    }

    void writeBody( MarshalStream wr)
        throws IOException
    {
        wr.beginSection( decode( ""));
        writeHeader( wr);
        wr.writeUuid( iid, decode( ""));
        wr.endSection();
    }

    void readBody( UnmarshalStream rd)
        throws IOException
    {
        rd.beginSection( decode( ""));
        readResponse( rd);
        long exceptionId = rd.readUnsignedInt( decode( ""), decode( ""));
        // Any nonzero status just yields false rather than an exception, so callers must check
        // getSupported after readBody; before readBody runs the field stays false.
        supported = exceptionId == 0;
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
                case 0: key = 66; break;
                case 1: key = 121; break;
                case 2: key = 107; break;
                case 3: key = 31; break;
                default: key = 45; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String( chars);
    }

    Uuid iid;
    boolean supported;

}
