package com.lantelio.jintegra;

import java.io.IOException;

class RemRelease extends Rpc
{

    RemRelease( Uuid iid, int refCount)
    {
        this.iid = iid;
        this.refCount = refCount;
    }

    String getName() {
        return decode( "");
    }

    void writeTo( MarshalWriter wr)
        throws IOException
    {
        wr.begin( decode( ""));
        writeHeader( wr);

                wr.writeShort( 1, decode( ""), decode( ""));
                wr.writeLong( 1L, decode( ""), decode( ""));

                wr.begin( decode( ""));
                wr.writeUuid( iid, decode( ""));
                wr.writeLong( (long)refCount, decode( ""), decode( ""));
                wr.writeLong( 0L, decode( ""), decode( ""));
                wr.end();

        wr.end();
    }

    void readFrom( MarshalReader rd)
        throws IOException
    {
        rd.begin( decode( ""));
        readHeader( rd);

        rd.readLong( decode( ""), decode( ""));
        rd.begin( decode( ""));
        long exceptionId = rd.readLong( decode( ""), decode( ""));
        if( exceptionId != 0) {
            Log.logError( ErrorMessages.translate(
                ErrorMessages.ERROR_ATTEMPTING_TO_REM_ADD_REF,
                Long.toString( exceptionId)));
            throw new AutomationException( exceptionId);
        }
        rd.end();
        rd.end();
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
