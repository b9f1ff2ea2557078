/*
 * Reads one PDU per call to newPDU from an incoming connection and routes it by packet type: bind
 * and alter-context PDUs get an acknowledgement written straight back to the peer, authentication
 * PDUs record the caller's credentials, and request PDUs are reassembled from fragments when
 * needed and handed to PduHandlers. The bind step stores the peer's maximum fragment size and the
 * acknowledgement PDU, which later authentication, request and response handling read, so a bind
 * has to arrive before those PDUs. Replies leave through sendResponse or sendFragmented. A static
 * list of ConnectionListener objects is told about the connection at most once per handler, on the
 * first request that carries no object UUID.
 */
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
  implements PDUFeedable, InternallyInstanciated {

  /**
   * Stream back to the peer; every acknowledgement and response built by this handler is written
   * here as one complete byte array.
   */
  private OutputStream      out;
  private String [] names;
  private int               port;
  private InetAddress       address;
  private int               timeout;
  /**
   * Starts at 1 and grows by one for each bind acknowledgement, so each bind on this connection
   * gets a distinct association group id.
   */
  private int               nextAssocGroupId = 1;
  private PrintStream       logStream;
  /**
   * Used as the connection identifier in logged error messages and replaced with a
   * product-prefixed label once a request is handled.
   */
  private String            connectionLabel = decodeString( "" );		// Default identifier string
  /**
   * Keeps listeners from being told about the opening more than once for this handler.
   */
  private boolean		 		 sentConnectionNotice = false;
  /**
   * Taken from the bind PDU's maximum receive fragment; it stays 0 until a bind arrives, and
   * sendFragmented sizes its chunks from it.
   */
  private int               maxFragmentSize;
  
  /**
   * Null until an authentication PDU arrives; listeners then receive null domain and user and an
   * unauthenticated flag.
   */
  private CallerCredentials callerCredentials;
  private Uuid              activityId;

  /**
   * The last bind acknowledgement; its ntlmAuth is checked by handleAuthPdu and closed by newPDU
   * when the first request arrives.
   */
  private RpcRequestPdu     currentPdu;

  // The list of listeners
  private static Vector connectionListeners = new Vector();
  
  // A hashtable of fragments - used to reassemble fragmented messages
  private Hashtable fragments = new Hashtable();

  /**
   * Counts every PDU newPDU starts reading, including malformed ones, and is reported in error
   * messages.
   */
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
  
  /**
   * Records the fragment size before sending the acknowledgement, so responses to later requests
   * are cut to what this peer accepts.
   */
  private final void handleBindPdu( UnmarshalStream in ) throws IOException {
    BindPdu bindPdu = new BindPdu( in );
    maxFragmentSize = bindPdu.getMaxRecvFrag();
    sendBindAck( bindPdu );
    activityId = bindPdu.getTransferSyntaxId();
  }

  /**
   * Builds the acknowledgement from the bind PDU with the next association group id and the port
   * as text, and keeps it as currentPdu.
   */
  private final RpcRequestPdu sendBindAck( BindPdu bindPdu ) throws IOException {
    MarshalStream out1 = new MarshalStream( true, logStream );
    currentPdu =
      new RpcRequestPdu( bindPdu, nextAssocGroupId++, port+"" );
    currentPdu.writeRequest( out1 );
    byte [] buf = out1.snapshotBytes();
    // The length fields can only be patched in once the full buffer exists; the auth length is
    // taken from the acknowledgement itself.
    PduHeader.writeLengths( buf, buf.length, currentPdu.getAuthLength(), true );
    NDRStream.dumpBytes(buf, buf.length, out1.out);
    out.write( buf );
    return currentPdu;
  }

  /**
   * Always replaces callerCredentials; the caller counts as authenticated only when the bind
   * acknowledgement holds an ntlmAuth, the request carries an NT response and verifyResponse
   * accepts it, otherwise the names are kept with the flag false.
   */
  private final void handleAuthPdu( UnmarshalStream in ) throws IOException {
    boolean callerAuthenticated = false;
    PduHeader hdr = new PduHeader( in );
    RequestHeader reqHdr = new RequestHeader( in, hdr );
    if ( currentPdu.ntlmAuth != null && reqHdr.ntResponse != null ) {
      callerAuthenticated = currentPdu.ntlmAuth.verifyResponse( reqHdr.domainName, reqHdr.userName, reqHdr.ntResponse, reqHdr.lmResponse );
      callerCredentials = new CallerCredentialsImpl( reqHdr.domainName, reqHdr.userName,
                                                     callerAuthenticated );
    } else
      callerCredentials = new CallerCredentialsImpl( reqHdr.domainName, reqHdr.userName,
                                                     callerAuthenticated );
  }

  /**
   * Replies with a ResponsePdu that carries the same call id, so the peer can match it to its
   * alter-context request; no auth trailer is counted in the lengths.
   */
  private final void handleAlterContextPdu( UnmarshalStream in ) throws IOException {
    PduHeader hdr = new PduHeader( in );
    AlterContextPdu aPdu = new AlterContextPdu( in, hdr );
    activityId = aPdu.getTransferSyntaxId();
    RpcRequestPdu reqPdu = new ResponsePdu( aPdu, aPdu.getCallId(), port+"" );
    MarshalStream out1 = new MarshalStream( true, logStream );
    reqPdu.writeRequest( out1 );
    byte [] buf = out1.snapshotBytes();
    PduHeader.writeLengths( buf, buf.length, 0, true );
    NDRStream.dumpBytes(buf, buf.length, out1.out);
    out.write( buf );
  }

  static void setLogStream( PrintStream ps ) {}

  /**
   * The list is static and so shared by all handlers; Vector synchronizes each add and remove.
   */
  static void addConnectionListener( ConnectionListener obj ) {
    connectionListeners.addElement( obj );
  }

  static void removeConnectionListener( ConnectionListener obj ) {
    connectionListeners.removeElement( obj );
  }

  /**
   * On opening, each listener gets the peer address and whatever credentials are known; the first
   * listener that returns false stops the loop with an IOException, so later listeners are not
   * asked.
   */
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

  /**
   * Reads the request header fields and then routes the call: requests with an object UUID go to
   * the registry's scheduler with the caller's credentials, and those without go to the shared
   * dispatcher.
   */
  private final void handleRequestPdu( UnmarshalStream in ) throws IOException {
    Uuid ipid = null, causalityId = null;
    PduHeader hdr = new PduHeader( in );
    in.readUnsignedInt( decodeString( "" ), decodeString( "" ) ); // alloc hint
    int presContextId = in.readUnsignedShort( decodeString( "" ), decodeString( "" ) ); // presentation context id
    int opNum = in.readUnsignedShort( decodeString( "" ), decodeString( "" ) ); // operation number

    if ( hdr.hasObjectUuid() ) {
      ipid = in.readUUID( decodeString( "" ), decodeString( "" ) ); // object id
                    // Alignment is switched on before the causality id, and again below for
                    // requests without one, so everything after the fixed header fields is read
                    // aligned.
                    in.alignmentEnabled = true;
      causalityId = readCausalityId( in );
    }

    in.alignmentEnabled = true;
  
    if ( ipid != null ) {
      connectionLabel = ErrorMessages.PRODUCT_NAME + decodeString( "" );
      PduHandlers.registry.scheduleRequest( this, in, opNum, hdr.getCallId(), presContextId,
                              ipid, causalityId, hdr.getAuthLength(),
                              callerCredentials, logStream );
      return;
    }

    // An IOException from a rejecting listener leaves before dispatch, so the request that opened
    // the connection is then not handled.
    if ( !sentConnectionNotice ) {
      connectionLabel = ErrorMessages.PRODUCT_NAME + decodeString( "" );
      sentConnectionNotice = true;
      notifyConnectionListeners( true );
    }
    PduHandlers.instance.dispatch( this, in, opNum, hdr.getCallId(), presContextId,
                            ipid, causalityId, hdr.getAuthLength(), logStream );
    
  }
  
  /**
   * Reads a nested structure: two shorts, two ints and the UUID that is returned, then an
   * extension count; when that count is non-zero, each extent's declared byte length is read and
   * those bytes are skipped.
   */
  private final Uuid readCausalityId( UnmarshalStream in ) throws IOException {
    Uuid uuid;
    in.beginSection( decodeString( "" ) );
    in.beginSection( decodeString( "" ) );
    in.readUnsignedShort( decodeString( "" ), decodeString( "" ) );
    in.readUnsignedShort( decodeString( "" ), decodeString( "" ) );
    in.endSection();
    in.readUnsignedInt( decodeString( "" ), decodeString( "" ) );
    in.readUnsignedInt( decodeString( "" ), decodeString( "" ) );
    uuid = in.readUUID( decodeString( "" ), decodeString( "" ) );

    long extensions = in.readUnsignedInt( decodeString( "" ), decodeString( "" ) );
    if ( extensions != 0 ) {
      in.beginSection( decodeString( "" ) );
      long extentCount = in.readUnsignedInt( decodeString( "" ), decodeString( "" ) );
      in.readUnsignedInt( decodeString( "" ), decodeString( "" ) );
      for ( int i = 0; i < extentCount; i++ ) {
        in.beginSection( decodeString( "" ) );
        in.readUUID( decodeString( "" ), decodeString( "" ) );
        long length = in.readUnsignedInt( decodeString( "" ), decodeString( "" ) );
        in.readUUID( decodeString( "" ), decodeString( "" ) );
        in.readUnsignedInt( decodeString( "" ), decodeString( "" ) );
        // The scratch buffer is capped at 1024 bytes; for a length of 2500 the loop reads 1024,
        // 1024 and then 452 bytes into a fresh 452-byte array, and a length of 0 reads nothing.
        byte [] chunk = new byte[ (int)Math.min( length, 1024 ) ];
        for ( long left = length; left > 0; ) {
          int n = (int)Math.min( left, chunk.length );
          in.readFully( n == chunk.length ? chunk : new byte[ n ], decodeString( "" ) );
          left -= n;
        }
      }
      in.align( 8 );
      in.endSection();
    }
    in.endSection();
    
    return uuid;
  }

  public void connectionClosed() {
  }

  /**
   * Reads a fixed-size header, takes the full PDU length from it, reads the rest of the PDU into
   * one buffer, then chooses a handler by the packet type byte.
   */
  public void newPDU( InputStream connInStream ) throws IOException {
    final IRpcCommonHeader irch = (IRpcCommonHeader) InternalInstanciator.getObj( this );
    byte [] buf, header;
    pduCount++;
    UnmarshalStream in = new UnmarshalStream( true, connInStream, logStream );
    header = new byte [ irch.getValue( 21 ) ];
    in.readFullyRange( header, 0, header.length, null );
    int realLength = PduHeader.readLength( header, true );
    buf = new byte [ realLength ];
    // A declared length shorter than the header cannot hold a PDU, so it is logged with the header
    // bytes and no further bytes are read for it.
    if ( realLength < header.length ) {
      Object [] errArgs = new Object [] {
          connectionLabel,
          Integer.toString( pduCount ),
          Integer.toString( header.length ),
          Integer.toString( realLength ) };
      Log.logError ( ErrorMessages.translate( ErrorMessages.PDU_HEADER_LARGER_THAN_BODY, errArgs ) );
      NDRStream.dumpBytes(header, header.length, in.out);
      return;
    }
    // The header is copied to the front so buf holds the whole PDU and each handler can parse it
    // from its first byte through a fresh stream.
    System.arraycopy( header, 0, buf, 0, header.length );
    in.readFullyRange( buf, header.length, realLength - header.length, null );
    byte pduType = PduHeader.getPacketType( buf );
    UnmarshalStream in2;
    if ( pduType == irch.getValue( 3 ) ) {
      // Bind request.
      NDRStream.dumpBytes(buf, buf.length, in.out);
      in2 = new UnmarshalStream( true, new ByteArrayInputStream( buf ), logStream );
      this.handleBindPdu( in2 );
      return;
    }
    if ( pduType == irch.getValue( 6 ) ) {
      // Alter Context request
      in2 = new UnmarshalStream( true, new ByteArrayInputStream( buf ), logStream );
      this.handleAlterContextPdu( in2 );
      return;
    }
    if ( pduType == irch.getValue( 8 ) ) {
      // Authentication header
      in2 = new UnmarshalStream( true, new ByteArrayInputStream( buf ), logStream );
      this.handleAuthPdu( in2 );
      return;
    }
    // Any other type that is not a request is logged and raised as a RuntimeException.
    if ( pduType != irch.getValue( 0 ) ) {
      NDRStream.dumpBytes(buf, buf.length, in.out);
      Object [] errArgs = new Object [] {
          connectionLabel,
          Integer.toString( pduCount ),
          Integer.toString( pduType ) };
      Log.logError ( ErrorMessages.translate( ErrorMessages.NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER, errArgs ) );
      throw new RuntimeException( ErrorMessages.translate( ErrorMessages.EXPECTED_REQUEST_BUT_GOT,
      				 Integer.toString( pduType ) ) );
    }
    // The first request closes the bind's NTLM context; an authentication PDU after that records
    // the caller as unauthenticated unless a new bind replaces currentPdu.
    if ( currentPdu.ntlmAuth != null ) {
      currentPdu.ntlmAuth.close();
      currentPdu.ntlmAuth = null;
    }
    // Handle fragments
    ByteArrayOutputStream baos;
    int authTrailerLength = 0;
    int hdrLen = 0;
    // Whether this is the first fragment of a new message
    boolean firstFragment = false;
    
    // See if we're reassembling fragments
    Long callId = new Long( PduHeader.readCallId( buf, true ) );
    // Fragments are grouped by call id; no entry means no reassembly is in progress for that call.
    baos = (ByteArrayOutputStream)fragments.get( callId );

    // A PDU that is both unfragmented and not part of a pending call is handled directly, with no
    // copy into the fragment table.
    if ( baos == null ) {
      // See if this is the final fragment
      if ( PduHeader.isLastFragment( buf ) ) {
        NDRStream.dumpBytes(buf, buf.length, in.out);
        in2 = new UnmarshalStream( true, new ByteArrayInputStream( buf ), logStream );
      	this.handleRequestPdu( in2 );
      	return;
      }
      firstFragment = true;
    }
    UnmarshalStream in4 = in.openBytes( buf );
    PduHeader fhdr = new PduHeader( in4 );
    authTrailerLength = fhdr.getAuthLength();
    // The trailer to strip is the auth length plus 8 bytes, or nothing when the auth length is 0.
    if ( authTrailerLength != 0 ) authTrailerLength += 8;
    // The header spans 24 bytes, or 40 with an object UUID; a 1000-byte middle fragment with a
    // 16-byte auth length and an object UUID therefore adds 1000 - 24 - 40 = 936 bytes.
    hdrLen = 24;
    if ( fhdr.hasObjectUuid() ) hdrLen += 16;
    // The first fragment is stored with its header but without its trailer, so the reassembled
    // buffer starts with that header.
    if ( firstFragment ) {
      // New fragment entry - create it
      int length = (int)in4.readUnsignedInt( decodeString( "" ), decodeString( "" ) );
      baos = new ByteArrayOutputStream( buf.length );
      fragments.put( callId, baos );
      baos.write( buf, 0, buf.length - authTrailerLength );
      return;
    }
    // Middle fragments add only their body: header and trailer are both stripped.
    if ( !PduHeader.isLastFragment( buf ) ) {
      baos.write( buf, hdrLen, buf.length - authTrailerLength - hdrLen );
      return;
    }
    // The last fragment drops its header but keeps its trailer; the entry is removed before the
    // joined buffer is handled as one request.
    baos.write( buf, hdrLen, buf.length - hdrLen );
    fragments.remove( callId );
    buf = baos.toByteArray();
    NDRStream.dumpBytes(buf, buf.length, in4.out);
    in2 = new UnmarshalStream( true, new ByteArrayInputStream( buf ), logStream );
    this.handleRequestPdu( in2 );
  }

  // Send a response
  synchronized final void sendResponse( RemoteRefException r, long callId, int contextId ) {
    // Synchronized with sendFragmented, so bytes of two replies on this handler never interleave
    // on the output stream. The body is marshalled first so that the header can be written in
    // front of it.
    final IRpcCommonHeader irch = (IRpcCommonHeader) InternalInstanciator.getObj( this );
    
    try {
      MarshalStream out1 = new MarshalStream( true, logStream );
      // Marshal the body first
      r.write( out1 );
      byte [] body = out1.snapshotBytes();
      MarshalStream finalOut = new MarshalStream( true, logStream );
      PduHeader hdr = new PduHeader( irch.getValue( 2 ),
                                     irch.getValue( 26 ),
                                     callId );
      hdr.write( finalOut );
      finalOut.writeBytes( body, 0, body.length, null );
      final byte [] buf = finalOut.snapshotBytes();
      PduHeader.writeLengths( buf, buf.length, 0, true );
      NDRStream.dumpBytes(buf, buf.length, finalOut.out);
      out.write( buf );
      out.flush();
    } catch ( IOException ioe ) {}
  }

  /**
   * Writes context id 0 and then either a zero pointer when ae is null, or a referent id followed
   * by a blob that holds the custom object reference for ae.
   */
  final static void writeErrorResponse
    ( MarshalStream out, AutomationException ae ) throws IOException {
    out.beginSection( decodeString( "" ) );
    // Context ID = 0
    out.writeUInt32( 0L, decodeString( "" ), decodeString( "" ) );
    if ( ae == null ) {
      out.writeUInt32( 0L, decodeString( "" ), decodeString( "" ) );
      out.endSection();
      return;
    }
    out.writeUInt32( out.nextId(), decodeString( "" ), decodeString( "" ) );
    out.beginSection( decodeString( "" ) ); // Blob
    out.writeUInt32( 1L, decodeString( "" ), decodeString( "" ) ); // Ref
    out.writeUInt32( 0L, decodeString( "" ), decodeString( "" ) ); // Max count
    out.beginSection( decodeString( "" ) ); // Object
    out.writeUuid( new Uuid( decodeString( "" ) ), decodeString( "" ) );
    MarshalStream w1 = new MarshalStream( true, null );
    StdObjRef.writeErrorCustomObjRef( w1, ae );
    byte [] b2 = w1.snapshotBytes();
    // Pads the blob size, minus 4, up to a multiple of 8: 30 bytes gives 26, remainder 2 and
    // padding 6, so 32 is written; 28 bytes gives 24 and padding 8, which is reset to 0.
    int mwLength = 8 - ( b2.length - 4 ) % 8;
    if ( mwLength == 8 ) mwLength = 0;
    out.writeUInt32( b2.length
                              - 4 + mwLength, decodeString( "" ), decodeString( "" ) );
    
    out.writeUuid( new Uuid( decodeString( "" ) ), decodeString( "" ) );
    // The reference is marshalled a second time into a stream cloned from out; the first copy in
    // w1 only measured its size.
    MarshalStream w2 = out.cloneStreamWithFlag( true );
    StdObjRef.writeErrorCustomObjRef( w2, ae );
    byte [] b3 = w2.snapshotBytes();
    out.writeBytes( b3, 0, b3.length, null );
  }

  // Send a fragmented response
  synchronized final void sendFragmented( MarshalStream out1, long callId,
                                          int contextId, long authContextId ) {
    // Splits the marshalled body into fragments of at most maxFragmentSize - 24 body bytes each,
    // so a bind must have set maxFragmentSize first. With 5000 body bytes and a size of 2048, the
    // fragments carry 2024, 2024 and 952 bytes, flagged first, middle and last.
    final IRpcCommonHeader irch = (IRpcCommonHeader) InternalInstanciator.getObj( this );
    
    int remainingBytes;
    // Allow space for header
    int maxChunkSize = maxFragmentSize - 24;
    
    try {
      byte [] buf = out1.snapshotBytes();
      
      for ( int i = 0; i < buf.length; ) {
        remainingBytes = buf.length - i;
        // As soon as any chunk is shorter than the remaining body, authContextId is zeroed for the
        // rest of the loop, so the auth trailer is only added when the whole body fits in one
        // fragment. An empty body sends nothing.
        int pass = maxChunkSize;
        if ( remainingBytes <= pass ) pass = remainingBytes;
        else authContextId = 0;
        
        boolean isFirstPdu = i == 0;
        boolean isLastPdu = pass == remainingBytes;
        
        int firstFrag = isFirstPdu ? irch.getValue( 24 ) : 0;
        int lastFrag  = isLastPdu ? irch.getValue( 25 ) : 0;
        
        MarshalStream out2 = new MarshalStream( true, logStream );
        PduHeader pduHdr = new PduHeader( irch.getValue( 1 ),
                                          firstFrag | lastFrag,
                                          callId );
        pduHdr.write( out2 );
        
        // allocation hint
        out2.writeUInt32( buf.length, decodeString( "" ), decodeString( "" ) );
        // pContext id
        out2.writeInt16( contextId, decodeString( "" ), decodeString( "" ) );
        // cancel count, padding
        out2.writeUInt8( 0, decodeString( "" ), decodeString( "" ) );
        out2.writeUInt8( 0, decodeString( "" ), decodeString( "" ) );
        
        // Write body here
        out2.writeBytes( buf, i, pass, null );

        // The placeholder is written with alignment on, so its size is measured from position and
        // that size goes into the third trailer byte; a 16-byte verifier whose first byte is 1
        // follows.
        if ( authContextId != 0 ) {
          out2.beginSection( decodeString( "" ) );
          int capBegin = out2.position;
          out2.alignmentEnabled = true;
          // Need to space out for the auth ver
          out2.writePlaceholder( 16 );
          int authLength = out2.position - capBegin;
          out2.writeUInt8( 10, decodeString( "" ), decodeString( "" ) );
          out2.writeUInt8( 2, decodeString( "" ), decodeString( "" ) );
          out2.writeUInt8( authLength, decodeString( "" ), decodeString( "" ) );
          out2.writeUInt8( 0, decodeString( "" ), decodeString( "" ) );
          out2.writeUInt32( authContextId, decodeString( "" ), decodeString( "" ) );
          byte padding[] = new byte[16];
          padding[0] = 1;
          out2.writeBytes( padding, 0, 16, decodeString( "" ) );
          out2.endSection();
        }

        byte [] outBuf = out2.snapshotBytes();
        
        // Lengths are patched after marshalling, with an auth length of 16 only when a trailer was
        // written.
        PduHeader.writeLengths( outBuf, outBuf.length,
            authContextId == 0 ? 0 : 16, true );
        NDRStream.dumpBytes(outBuf, outBuf.length, out2.out);
        out.write( outBuf );
        out.flush();
        i += pass;
      }
    } catch ( IOException e ) {}
  }

  // Decodes the obfuscated string constants of this class
  private static String decodeString( String s ) {
    // Each character is XORed with one of five fixed values chosen by its index modulo 5, so
    // applying the method twice gives back the input.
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
