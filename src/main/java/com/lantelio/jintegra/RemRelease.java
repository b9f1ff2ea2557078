/*
 * Sends a single entry made of an interface ID and a count, and checks the status in the reply.
 * writeBody puts the common header, the constant 1 as a 16-bit and then as a 32-bit value, then a
 * section holding the interface ID, the count and a zero; readBody skips one word, reads a status
 * and raises an AutomationException if it is not zero.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RemRelease extends Rpc
{

    RemRelease( Uuid iid, int refCount)
    {
        this.iid = iid;
        this.refCount = refCount;
    }

    String getMethodName() {
        return decode( "");
    }

    void writeBody( MarshalStream wr)
        throws IOException
    {
        wr.beginSection( decode( ""));
        writeHeader( wr);

                wr.writeInt16( 1, decode( ""), decode( ""));
                wr.writeUInt32( 1L, decode( ""), decode( ""));

                wr.beginSection( decode( ""));
                wr.writeUuid( iid, decode( ""));
                wr.writeUInt32( refCount, decode( ""), decode( ""));
                wr.writeUInt32( 0L, decode( ""), decode( ""));
                wr.endSection();

        wr.endSection();
    }

    void readBody( UnmarshalStream rd)
        throws IOException
    {
        rd.beginSection( decode( ""));
        readResponse( rd);

        rd.readUnsignedInt( decode( ""), decode( ""));
        rd.beginSection( decode( ""));
        long exceptionId = rd.readUnsignedInt( decode( ""), decode( ""));
        // For example a status of 5 is logged and thrown as AutomationException(5); only a zero
        // status lets both sections close normally.
        if( exceptionId != 0) {
            Log.logError( ErrorMessages.translate(
                ErrorMessages.ERROR_ATTEMPTING_TO_REM_ADD_REF,
                Long.toString( exceptionId)));
            throw new AutomationException( exceptionId);
        }
        rd.endSection();
        rd.endSection();
    }

    int getOpNum() {
        return 4;
    }

    // string constants are stored XOR-scrambled with a five byte key
    private static String decode( String s)
    {
        char[] chars = s.toCharArray();
        for( int i=0; i<chars.length; i++) {
            int key;
            switch( i % 5) {
                case 0: key = 84; break;
                case 1: key = 124; break;
                case 2: key = 109; break;
                case 3: key = 18; break;
                default: key = 91; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String( chars);
    }

    Uuid iid;
    int refCount;

}
