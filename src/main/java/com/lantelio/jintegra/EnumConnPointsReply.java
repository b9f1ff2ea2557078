/*
 * Sends a request made of the common header alone and parses a reply that must carry an object
 * reference, which getRef exposes once readBody has finished; a reply with no reference is logged
 * and turned into a RuntimeException.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class EnumConnPointsReply extends Rpc
{

    StdObjRef getRef() {
        return ref;
    }

    String getMethodName() {
        return decode( "");
    }

    void writeBody( MarshalStream wr)
        throws IOException
    {
        wr.beginSection( decode( ""));
        writeHeader( wr);
        // no body
        wr.endSection();
    }

    void readBody( UnmarshalStream rd)
        throws IOException
    {
        rd.beginSection( decode( ""));
        readResponse( rd);
        rd.beginSection( decode( ""));

        // a null pointer here means no connection point came back

        long exceptionId = rd.readUnsignedInt( decode( ""), decode( ""));
        // A zero here is the null pointer case; the next word is read only to put it in the log
        // message, and if even that read fails the logged value falls back to 0.
        if( exceptionId == 0) {
            long ex;
            try {
                ex = rd.readUnsignedInt( decode( ""), decode( ""));
            }
            catch( IOException ex2) {
                ex = 0;
            }

            Log.logError( ErrorMessages.translate( ErrorMessages.NO_PPCP_IN_RESPONSE_TO_ENUM_CONNECTION_POINTS,
                Long.toString( ex)));
            throw new RuntimeException( ErrorMessages.NO_PPCP_IN_RESPONSE);
        }

        ref = new StdObjRef( false, rd);

        rd.endSection();
        rd.endSection();
    }

    int getOpNum() {
        return 7;
    }

    // string constants are stored XOR-scrambled with a five byte key
    private static String decode( String s)
    {
        char[] chars = s.toCharArray();
        for( int i=0; i<chars.length; i++) {
            int key;
            switch( i % 5) {
                case 0: key = 16; break;
                case 1: key = 29; break;
                case 2: key = 101; break;
                case 3: key = 41; break;
                default: key = 68; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String( chars);
    }

    /**
     * Null until readBody reaches the reference, so getRef returns null before then or after a
     * failed read.
     */
    StdObjRef ref;


}
