package com.lantelio.jintegra;

import com.lantelio.spi.PDUFeedable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Carries PDUs between sockets and the handlers that take them. On a connection it feeds the
 * connection's PDUFeedable one whole PDU at a time until the peer closes it; on the runtime's
 * server socket it accepts the connections of COM clients and gives each a PDUConnectionHandler.
 */
final class PDUManagerImpl implements Runnable
{
    private final PDUFeedable feedable;
    private final Socket socket;
    private final ServerSocket serverSocket;

    /** Reads the PDUs of socket for feedable; or, given a server socket, accepts connections on it. */
    PDUManagerImpl(PDUFeedable feedable, Socket socket, ServerSocket serverSocket)
    {
        this.feedable = feedable;
        this.socket = socket;
        this.serverSocket = serverSocket;
    }

    /** Request and reply PDUs wait on each other: no Nagle delay. */
    static boolean isTcpNoDelay()
    {
        return true;
    }

    /**
     * Starts the runtime's RPC listener once: on this machine's loopback, on the port Environment names
     * (a free port when none is set). Its "host[port]" binding is what the OXID resolver hands out.
     */
    static synchronized void startListening()
    {
        // Non-empty bindings mean the listener is already running. A failed start leaves them
        // empty, so the next call tries again.
        if (ProtocolConfig.stringBindings.length != 0)
            return;
        int port = Environment.getPort();
        try
        {
            // Port -1 becomes 0, an ephemeral port, with a backlog of 50. Binding to loopback
            // means only local clients can connect.
            ServerSocket server = new ServerSocket(port == -1 ? 0 : port, 50, InetAddress.getLoopbackAddress());
            ProtocolConfig.stringBindings = new String[] {
                server.getInetAddress().getHostAddress() + "[" + server.getLocalPort() + "]" };
            start(new PDUManagerImpl(null, null, server));
            Log.log(Log.LEVEL_INFO, ErrorMessages.translate(ErrorMessages.RPC_LISTENER_STARTED, server.getLocalPort()));
        }
        catch (BindException e)
        {
            // With no port set, a bind failure is reported as all local ports in use.
            Log.logError(port == -1 ? ErrorMessages.ALL_LOCAL_PORTS_ARE_IN_USE
                                    : ErrorMessages.translate(ErrorMessages.UNABLE_TO_RECEIVE_CALLS, e));
        }
        catch (IOException e)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.UNABLE_TO_RECEIVE_CALLS, e));
        }
        catch (SecurityException e)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT, e));
        }
    }

    private static void start(PDUManagerImpl manager)
    {
        Thread t = new Thread(manager);
        // Daemon threads, so the listener and connections never keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    public void run()
    {
        if (serverSocket != null)
        {
            accept();
            return;
        }
        try
        {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            // Left only by an exception. An IOException, including the peer closing, ends the
            // connection without a log entry.
            while (true)
                feedable.newPDU(in);
        }
        catch (IOException e)
        {
        }
        catch (RuntimeException e)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.UNABLE_TO_RECEIVE_CALLS, e));
        }
        finally
        {
            // Runs on every exit, before the socket is closed.
            feedable.connectionClosed();
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private void accept()
    {
        // A failed accept is logged and the loop goes on until the server socket is closed.
        while (!serverSocket.isClosed())
        {
            try
            {
                Socket s = serverSocket.accept();
                s.setTcpNoDelay(isTcpNoDelay());
                // One thread per accepted connection. Its handler writes replies to that socket
                // and receives the bindings already set by startListening.
                start(new PDUManagerImpl(new PDUConnectionHandler(s.getOutputStream(), ProtocolConfig.getStringBindings(),
                                                                  serverSocket.getLocalPort(), s.getInetAddress(), 0),
                                         s, null));
            }
            catch (IOException e)
            {
                Log.logError(ErrorMessages.translate(ErrorMessages.UNABLE_TO_RECEIVE_CALLS, e));
            }
        }
    }
}
