/*
 * Opens a client socket to a host and port, bound to a chosen local port on the local host's
 * address unless localPort is -1, then starts a daemon thread that runs a PDUManagerImpl over the
 * socket with the given feedable and returns the socket's output stream. As a
 * PrivilegedExceptionAction, run can be passed to AccessController.doPrivileged, which wraps its
 * IOException in a PrivilegedActionException.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.PDUFeedable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

/**
 * <code>SocketConnector</code>s are used to create a socket, start reading
 * from it and return its OutputStream.
 * 
 */

class SocketConnector implements PrivilegedExceptionAction {
  
  /**
   * -1 lets the system choose the local port.
   */
  private final int          localPort;
  private final PDUFeedable  feedable;
  private final int          timeout;
  private final String       host;
  private final int          port;
  private final PDUManagerImpl manager;
  
  SocketConnector( PDUManagerImpl manager, int localPort, String host, int port,
                   int timeout, PDUFeedable feedable ) {
    this.manager   = manager;
    this.localPort = localPort;
    this.host      = host;
    this.port      = port;
    this.timeout   = timeout;
    this.feedable  = feedable;
  }
  
  public Object run() throws IOException {
    Socket socket;
    
    if ( localPort == -1 )
      socket = new Socket( host, port );
    else
      socket = new Socket( host, port, InetAddress.getLocalHost(), localPort );
    // Reads on the socket fail once timeout milliseconds pass without data; 0 means reads wait
    // without limit.
    socket.setSoTimeout( timeout );
    socket.setTcpNoDelay( PDUManagerImpl.isTcpNoDelay() );
    Thread t;
    // The main thread group is tried first; a SecurityException there falls through to a thread in
    // the caller's group.
    if ( Environment.useMainThreadGroup() ) {
		try {
	    t = new Thread( ThreadGroups.getMainThreadGroup(),
	                         new PDUManagerImpl( feedable,
	                                             socket, null ), decodeString( "" ) );
	    // Daemon, so the reader thread does not keep the JVM alive.
	    t.setDaemon( true );
	    t.start();
	    return socket.getOutputStream();
		} catch ( SecurityException se ) {}
    }
    t = new Thread( new PDUManagerImpl( feedable, socket, null ),
    		decodeString( "" ) );

    t.setDaemon( true );
    t.start();
    return socket.getOutputStream();
  }
  
  // Decodes the obfuscated string constants of this class
  private static String decodeString( String s ) {
    // Each character is XORed with one of five fixed values chosen by its index modulo 5.
    char [] chs = s.toCharArray();
    for ( int i = 0, l = chs.length; i < l; i++ ) {
      chs[i] = (char)( chs[i] ^ ( i % 5 == 0 ? 111 :
                                  i % 5 == 1 ? 25 :
                                  i % 5 == 2 ? 10 :
                                  i % 5 == 3 ? 99 :
                                               97 ) );
    }
    return new String( chs );
  }

}
