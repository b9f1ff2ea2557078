package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.PDUFeedable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles the PDUs arriving on one incoming connection: bind, alter context,
 * authentication and (possibly fragmented) request PDUs, and writes the
 * corresponding responses back to the connection.
 */

class PDUConnectionHandler
  implements PDUFeedable, D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D {

  private OutputStream      out;
  private String [] names;
  private int               port;
  private InetAddress       address;
  private int               timeout;
  private int               nextCallId = 1;
  private PrintStream       logStream;
  private String            s = decodeString( "" );		// Default identifier string
  private boolean		 		 sentConnectionNotice = false;
  private int               maxFragmentSize;
  
  private CallerCredentials callerCredentials;
  private Uuid              activityId;

  private RpcRequestPdu     currentPdu;

  // The list of listeners
  private static Vector connectionListeners = new Vector();
  
  // A hashtable of fragments - used to reassemble fragmented messages
  private Hashtable fragments = new Hashtable();

  private int               pduCount;
  
  PDUConnectionHandler( OutputStream out,
                        String [] names, int port, InetAddress address,
                        int timeout ) {
    this.names   = names;
    this.port    = port;
    this.out     = out;
    this.address = address;
    this.timeout = timeout;
  }
  
  private final void readRequestHeader( MarshalReader in ) throws IOException {
    BindPdu bindPdu = new BindPdu( in );
    maxFragmentSize = bindPdu.getMaxRecvFrag();
    sendRequestPdu( bindPdu );
    activityId = bindPdu.getTransferSyntaxId();
  }

  private final RpcRequestPdu sendRequestPdu( BindPdu bindPdu ) throws IOException {
    MarshalWriter out1 = new MarshalWriter( true, logStream );
    currentPdu =
      new RpcRequestPdu( bindPdu, nextCallId++, port+"" );
    currentPdu.writeRequest( out1 );
    byte [] buf = out1.toByteArray();
    PduHeader.setLengths( buf, buf.length, currentPdu.getAuthLength(), true );
    out1.dump( buf );
    out.write( buf );
    return currentPdu;
  }

  private final void handleAuthPdu( MarshalReader in ) throws IOException {
    boolean callerAuthenticated = false;
    PduHeader hdr = new PduHeader( in );
    RequestHeader reqHdr = new RequestHeader( in, hdr );
    if ( currentPdu.ntlmAuth != null && reqHdr.ntlmResponse != null ) {
      callerAuthenticated = currentPdu.ntlmAuth.authenticate( reqHdr.domain, reqHdr.user, reqHdr.ntlmResponse, reqHdr.lmResponse );
      callerCredentials = new CallerCredentialsImpl( reqHdr.domain, reqHdr.user,
                                                     callerAuthenticated );
    } else
      callerCredentials = new CallerCredentialsImpl( reqHdr.domain, reqHdr.user,
                                                     callerAuthenticated );
  }

  private final void handleAlterContextPdu( MarshalReader in ) throws IOException {
    PduHeader hdr = new PduHeader( in );
    AlterContextPdu aPdu = new AlterContextPdu( in, hdr );
    activityId = aPdu.getTransferSyntaxId();
    RpcRequestPdu reqPdu = new ResponsePdu( aPdu, aPdu.getCallId(), port+"" );
    MarshalWriter out1 = new MarshalWriter( true, logStream );
    reqPdu.writeRequest( out1 );
    byte [] buf = out1.toByteArray();
    PduHeader.setLengths( buf, buf.length, 0, true );
    out1.dump( buf );
    out.write( buf );
  }

  static void setLogStream( PrintStream ps ) {}

  static void addConnectionListener( ConnectionListener obj ) {
    connectionListeners.addElement( obj );
  }

  static void removeConnectionListener( ConnectionListener obj ) {
    connectionListeners.removeElement( obj );
  }

  private final void notifyConnectionListeners( boolean isOpening )
    throws IOException {
    Enumeration e = connectionListeners.elements();
    
    while ( e.hasMoreElements() ) {
      ConnectionListener cl = (ConnectionListener)e.nextElement();
      if ( isOpening ) {
        String domain = callerCredentials == null ? null : callerCredentials.getCallerDomain();
        String user = callerCredentials == null ? null : callerCredentials.getCallerUser();
        boolean authenticated = callerCredentials == null ? false : callerCredentials.isCallerAuthenticated();
        if ( !cl.newConnection( address, domain, user, authenticated ) ) {
          throw new IOException( ErrorMessages.CONNECTION_LISTENER_REJECTED_CONNECTION );
        }
      } else {
        cl.connectionClosed( address );
      }
    }
  }

  private final void handleRequestPdu( MarshalReader in ) throws IOException {
    Uuid msgTypeUuid = null, activityUuid = null;
    PduHeader hdr = new PduHeader( in );
    in.readUInt32( decodeString( "" ), decodeString( "" ) ); // alloc hint
    int presContextId = in.readUInt16( decodeString( "" ), decodeString( "" ) ); // presentation context id
    int opNum = in.readUInt16( decodeString( "" ), decodeString( "" ) ); // operation number

    if ( hdr.hasObjectUuid() ) {
      msgTypeUuid = in.readUuid( decodeString( "" ), decodeString( "" ) ); // object id
                    in.setAlignmentBase( true );
      activityUuid = readActivityUuid( in );
    }

    in.setAlignmentBase( true );
  
    if ( msgTypeUuid != null ) {
      s = ErrorMessages.PRODUCT_NAME + decodeString( "" );
      PduHandlers.objectHandler.handleObjectRequest( this, in, opNum, hdr.getDataRep(), presContextId,
                              msgTypeUuid, activityUuid, hdr.getAuthLength(),
                              callerCredentials, logStream );
      return;
    }

    if ( sentConnectionNotice ) {
      s = ErrorMessages.PRODUCT_NAME + decodeString( "" );
      sentConnectionNotice = false;
      notifyConnectionListeners( true );
    }
    PduHandlers.requestHandler.handleRequest( this, in, opNum, hdr.getDataRep(), presContextId,
                            msgTypeUuid, activityUuid, hdr.getAuthLength(), logStream );
    
  }
  
  private final Uuid readActivityUuid( MarshalReader in ) throws IOException {
    Uuid uuid;
    in.beginStruct( decodeString( "" ) );
    in.beginStruct( decodeString( "" ) );
    in.readUInt16( decodeString( "" ), decodeString( "" ) );
    in.readUInt16( decodeString( "" ), decodeString( "" ) );
    in.endStruct();
    in.readUInt32( decodeString( "" ), decodeString( "" ) );
    in.readUInt32( decodeString( "" ), decodeString( "" ) );
    uuid = in.readUuid( decodeString( "" ), decodeString( "" ) );

    long aidh = in.readUInt32( decodeString( "" ), decodeString( "" ) );
    if ( aidh != 0 ) {
      in.beginStruct( decodeString( "" ) );
      long aidbc = in.readUInt32( decodeString( "" ), decodeString( "" ) );
      in.readUInt32( decodeString( "" ), decodeString( "" ) );
      for ( int i = 0; i < aidbc; i++ ) {
        in.beginStruct( decodeString( "" ) );
        in.readUuid( decodeString( "" ), decodeString( "" ) );
        long length = in.readUInt32( decodeString( "" ), decodeString( "" ) );
        in.readUuid( decodeString( "" ), decodeString( "" ) );
        in.readUInt32( decodeString( "" ), decodeString( "" ) );
        byte [] chunk = new byte[ (int)Math.min( length, 1024 ) ];
        for ( long left = length; left > 0; ) {
          int n = (int)Math.min( left, chunk.length );
          in.readBytes( n == chunk.length ? chunk : new byte[ n ], decodeString( "" ) );
          left -= n;
        }
      }
      in.alignTo( 8 );
      in.endStruct();
    }
    in.endStruct();
    
    return uuid;
  }

  public void connectionClosed() {
  }

  public void newPDU( InputStream connInStream ) throws IOException {
    final IRpcCommonHeader irch = (IRpcCommonHeader) InternalInstanciator.getObj( this );
    byte [] buf, header;
    pduCount++;
    MarshalReader in = new MarshalReader( true, connInStream, logStream );
    header = new byte [ irch.getValue( 21 ) ];
    in.read( header, 0, header.length, null );
    int realLength = PduHeader.getFragLength( header, true );
    buf = new byte [ realLength ];
    if ( realLength < header.length ) {
      Object [] errArgs = new Object [] {
          s,
          Integer.toString( pduCount ),
          Integer.toString( header.length ),
          Integer.toString( realLength ) };
      Log.log ( ErrorMessages.translate( ErrorMessages.PDU_HEADER_LARGER_THAN_BODY, errArgs ) );
      in.dump( header );
      return;
    }
    System.arraycopy( header, 0, buf, 0, header.length );
    in.read( buf, header.length, realLength - header.length, null );
    byte pduType = PduHeader.getPacketType( buf );
    MarshalReader in2;
    if ( pduType == irch.getValue( 3 ) ) {
      // Bind request.
      in.dump( buf );
      in2 = new MarshalReader( true, new ByteArrayInputStream( buf ), logStream );
      this.readRequestHeader( in2 );
      return;
    }
    if ( pduType == irch.getValue( 6 ) ) {
      // Alter Context request
      in2 = new MarshalReader( true, new ByteArrayInputStream( buf ), logStream );
      this.handleAlterContextPdu( in2 );
      return;
    }
    if ( pduType == irch.getValue( 8 ) ) {
      // Authentication header
      in2 = new MarshalReader( true, new ByteArrayInputStream( buf ), logStream );
      this.handleAuthPdu( in2 );
      return;
    }
    if ( pduType != irch.getValue( 0 ) ) {
      in.dump( buf );
      Object [] errArgs = new Object [] {
          s,
          Integer.toString( pduCount ),
          Integer.toString( pduType ) };
      Log.log ( ErrorMessages.translate( ErrorMessages.NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER, errArgs ) );
      throw new RuntimeException( ErrorMessages.translate( ErrorMessages.EXPECTED_REQUEST_BUT_GOT,
      				 Integer.toString( pduType ) ) );
    }
    if ( currentPdu.ntlmAuth != null ) {
      currentPdu.ntlmAuth.release();
      currentPdu.ntlmAuth = null;
    }
    // Handle fragments
    ByteArrayOutputStream baos;
    int tlBytes = 0;
    int hdrLen = 0;
    // Whether this is the first fragment of a new message
    boolean firstFragment = false;
    
    // See if we're reassembling fragments
    Long callId = new Long( PduHeader.getCallId( buf, true ) );
    baos = (ByteArrayOutputStream)fragments.get( callId );

    if ( baos == null ) {
      // See if this is the final fragment
      if ( PduHeader.isLastFragment( buf ) ) {
        in.dump( buf );
        in2 = new MarshalReader( true, new ByteArrayInputStream( buf ), logStream );
      	this.handleRequestPdu( in2 );
      	return;
      }
      firstFragment = true;
    }
    MarshalReader in4 = in.subReader( buf );
    PduHeader fhdr = new PduHeader( in4 );
    tlBytes = fhdr.getAuthLength();
    if ( tlBytes != 0 ) tlBytes += 8;
    hdrLen = 24;
    if ( fhdr.hasObjectUuid() ) hdrLen += 16;
    if ( firstFragment ) {
      // New fragment entry - create it
      int length = (int)in4.readUInt32( decodeString( "" ), decodeString( "" ) );
      baos = new ByteArrayOutputStream( buf.length );
      fragments.put( callId, baos );
      baos.write( buf, 0, buf.length - tlBytes );
      return;
    }
    if ( !PduHeader.isLastFragment( buf ) ) {
      baos.write( buf, hdrLen, buf.length - tlBytes - hdrLen );
      return;
    }
    baos.write( buf, hdrLen, buf.length - hdrLen );
    fragments.remove( callId );
    buf = baos.toByteArray();
    in4.dump( buf );
    in2 = new MarshalReader( true, new ByteArrayInputStream( buf ), logStream );
    this.handleRequestPdu( in2 );
  }

  // Send a response
  synchronized final void sendResponse( RemoteRefException r, long callId, int pduType ) {
    final IRpcCommonHeader irch = (IRpcCommonHeader) InternalInstanciator.getObj( this );
    
    try {
      MarshalWriter out1 = new MarshalWriter( true, logStream );
      // Marshal the body first
      r.write( out1 );
      byte [] body = out1.toByteArray();
      MarshalWriter finalOut = new MarshalWriter( true, logStream );
      PduHeader hdr = new PduHeader( irch.getValue( 2 ),
                                     irch.getValue( 26 ),
                                     callId );
      hdr.write( finalOut );
      finalOut.writeBytes( body, 0, body.length, null );
      final byte [] buf = finalOut.toByteArray();
      PduHeader.setLengths( buf, buf.length, 0, true );
      finalOut.dump( buf );
      out.write( buf );
      out.flush();
    } catch ( IOException ioe ) {}
  }

  final static void writeErrorResponse
    ( MarshalWriter out, AutomationException ae ) throws IOException {
    out.beginStruct( decodeString( "" ) );
    // Context ID = 0
    out.writeUInt32( 0L, decodeString( "" ), decodeString( "" ) );
    if ( ae == null ) {
      out.writeUInt32( 0L, decodeString( "" ), decodeString( "" ) );
      out.endStruct();
      return;
    }
    out.writeUInt32( out.nextReferentId(), decodeString( "" ), decodeString( "" ) );
    out.beginStruct( decodeString( "" ) ); // Blob
    out.writeUInt32( 1L, decodeString( "" ), decodeString( "" ) ); // Ref
    out.writeUInt32( 0L, decodeString( "" ), decodeString( "" ) ); // Max count
    out.beginStruct( decodeString( "" ) ); // Object
    out.writeUuid( new Uuid( decodeString( "" ) ), decodeString( "" ) );
    MarshalWriter w1 = new MarshalWriter( true, null );
    StdObjRef.writeErrorCustomObjRef( w1, ae );
    byte [] b2 = w1.toByteArray();
    int mwLength = 8 - ( b2.length - 4 ) % 8;
    if ( mwLength == 8 ) mwLength = 0;
    out.writeUInt32( b2.length
                              - 4 + mwLength, decodeString( "" ), decodeString( "" ) );
    
    out.writeUuid( new Uuid( decodeString( "" ) ), decodeString( "" ) );
    MarshalWriter w2 = out.createChild( true );
    StdObjRef.writeErrorCustomObjRef( w2, ae );
    byte [] b3 = w2.toByteArray();
    out.writeBytes( b3, 0, b3.length, null );
  }

  // Send a fragmented response
  synchronized final void sendFragmented( MarshalWriter out1, long callId,
                                          int pduType, long maxLength ) {
    final IRpcCommonHeader irch = (IRpcCommonHeader) InternalInstanciator.getObj( this );
    
    int remainingBytes;
    // Allow space for header
    int maxChunkSize = maxFragmentSize - 24;
    
    try {
      byte [] buf = out1.toByteArray();
      
      for ( int i = 0; i < buf.length; ) {
        remainingBytes = buf.length - i;
        int pass = maxChunkSize;
        if ( remainingBytes <= pass ) pass = remainingBytes;
        else maxLength = 0;
        
        boolean isFirstPdu = i == 0;
        boolean isLastPdu = pass == remainingBytes;
        
        int firstFrag = isFirstPdu ? irch.getValue( 24 ) : 0;
        int lastFrag  = isLastPdu ? irch.getValue( 25 ) : 0;
        
        MarshalWriter out2 = new MarshalWriter( true, logStream );
        PduHeader pduHdr = new PduHeader( irch.getValue( 1 ),
                                          firstFrag | lastFrag,
                                          callId );
        pduHdr.write( out2 );
        
        // allocation hint
        out2.writeUInt32( buf.length, decodeString( "" ), decodeString( "" ) );
        // pContext id
        out2.writeUInt16( pduType, decodeString( "" ), decodeString( "" ) );
        // cancel count, padding
        out2.writeByte( 0, decodeString( "" ), decodeString( "" ) );
        out2.writeByte( 0, decodeString( "" ), decodeString( "" ) );
        
        // Write body here
        out2.writeBytes( buf, i, pass, null );

        if ( maxLength != 0 ) {
          out2.beginStruct( decodeString( "" ) );
          int capBegin = out2.position();
          out2.setAlignmentBase( true );
          // Need to space out for the auth ver
          out2.alignTo( 16 );
          int authLength = out2.position() - capBegin;
          out2.writeByte( 10, decodeString( "" ), decodeString( "" ) );
          out2.writeByte( 2, decodeString( "" ), decodeString( "" ) );
          out2.writeByte( authLength, decodeString( "" ), decodeString( "" ) );
          out2.writeByte( 0, decodeString( "" ), decodeString( "" ) );
          out2.writeUInt32( maxLength, decodeString( "" ), decodeString( "" ) );
          byte padding[] = new byte[16];
          padding[0] = 1;
          out2.writeBytes( padding, 0, 16, decodeString( "" ) );
          out2.endStruct();
        }

        byte [] outBuf = out2.toByteArray();
        
        PduHeader.setLengths( outBuf, outBuf.length,
            maxLength == 0 ? 0 : 16, true );
        out2.dump( outBuf );
        out.write( outBuf );
        out.flush();
        i += pass;
      }
    } catch ( IOException e ) {}
  }

  // Decodes the obfuscated string constants of this class
  private static String decodeString( String s ) {
    char [] chs = s.toCharArray();
    for ( int i = 0, l = chs.length; i < l; i++ ) {
      chs[i] = (char)( chs[i] ^ ( i % 5 == 0 ? 29 :
                                  i % 5 == 1 ? 93 :
                                  i % 5 == 2 ? 8 :
                                  i % 5 == 3 ? 87 :
                                               23 ) );
    }
    return new String( chs );
  }

}
