package com.lantelio.jintegra;

import com.lantelio.spi.PDUFeedable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A client association with a DCOM server: a connection (SocketConnector) bound to the interfaces
 * its calls use, the ids that its bind and alter-context PDUs carry, and the replies its reader
 * thread (PDUManagerImpl) hands in. One call at a time uses it; idle ones are kept for the next.
 */
final class BindContext implements PDUFeedable
{
    /**
     * The next call id; bind, alter-context and request PDUs all draw from it.
     */
    long callId;
    long authContextId;
    long assocGroupId;
    /**
     * Interface id to its presentation context id.
     */
    private final Hashtable contextIds = new Hashtable();
    /** Whether a call holds the association; the bind's largest fragment; its authentication. */
    boolean inUse;
    int maxXmitFrag;
    AuthVerifier auth;
    private AuthInfo authInfo;
    private OutputStream out;
    private boolean closed;
    /** Reply fragments by call id: those still arriving, and whole replies. */
    private final Hashtable partial = new Hashtable(), replies = new Hashtable();
    /** The associations by server address, and the addresses bound to another's (bindConnection). */
    private static final Hashtable pools = new Hashtable(), aliases = new Hashtable();

    /**
     * An association with the server at address for a call on the interface iid: an idle one
     * opened with the same credentials, else a new connection bound to iid (authenticated by
     * NTLM when info is given).
     */
    static BindContext create(Connection address, Uuid iid, AuthInfo info) throws IOException
    {
        // An aliased address is pooled under the address it points to, so both share associations;
        // aliases are looked up once and do not chain.
        Connection to = aliases.containsKey(address) ? (Connection)aliases.get(address) : address;
        Vector pool;
        synchronized (pools)
        {
            // The pool is created under the lock, so two callers never make two pools for one
            // address.
            pool = (Vector)pools.get(to);
            if (pool == null)
                pools.put(to, pool = new Vector());
            for (Enumeration e = pool.elements(); e.hasMoreElements();)
            {
                BindContext c = (BindContext)e.nextElement();
                // Credentials match by identity: equal but distinct AuthInfo objects get separate
                // associations.
                if (!c.inUse && !c.closed && c.authInfo == info)
                {
                    // Claimed while the lock is held, so no other caller takes the same
                    // association.
                    c.inUse = true;
                    return c;
                }
            }
        }
        // Connecting happens outside the lock, so a slow connect does not hold up calls to other
        // addresses.
        BindContext c = new BindContext();
        c.connect(to, iid, info);
        c.inUse = true;
        // Pooled only after a successful connect; if connect throws, nothing is added.
        pool.addElement(c);
        return c;
    }

    /** Calls to the address additional go over the associations of existing. */
    static void bindConnection(Connection additional, Connection existing)
    {
        // An address aliased to itself is ignored; a later call replaces an earlier alias.
        if (!additional.equals(existing))
            aliases.put(additional, existing);
    }

    /** Opens the connection and binds it to iid: bind, bind_ack and, when authenticated, auth3. */
    private void connect(Connection to, Uuid iid, AuthInfo info) throws IOException
    {
        authInfo = info;
        // No AuthInfo means an unauthenticated bind through NullAuth.
        auth = info == null ? (AuthVerifier)new NullAuth() : AuthVerifier.create(info);
        try
        {
            // Run through doPrivileged, so the connect is checked against this library's
            // permissions rather than its callers'.
            out = (OutputStream)AccessController.doPrivileged(new SocketConnector(null, -1, to.getHost(), to.getPort(), 0, this));
        }
        catch (PrivilegedActionException e)
        {
            throw (IOException)e.getException();
        }
        boolean bound = false;
        try
        {
            UnmarshalStream in = exchange(new BindPdu(iid, 0, this, auth));
            PduHeader h = new PduHeader(in);
            // Any reply type other than the expected one fails the bind.
            if (h.getPacketType() != ((IRpcCommonHeader)InternalInstanciator.getObj(this)).getValue(4))
                throw new IOException(ErrorMessages.RPC_BIND_ERROR);
            RpcRequestPdu ack = new RpcRequestPdu(in, h, auth);
            assocGroupId = ack.getAssocGroupId();
            // The server's receive limit becomes this side's send limit for later requests.
            maxXmitFrag = ack.maxRecvFrag;
            if (!(auth instanceof NullAuth))
            {
                RequestHeader auth3 = new RequestHeader(auth, authContextId);
                MarshalStream w = newMarshalStream();
                auth3.write(w);
                byte[] b = w.snapshotBytes();
                // Lengths are patched into the header after marshalling, once the total size is
                // known.
                PduHeader.writeLengths(b, b.length, auth3.getLength(), true);
                // auth3 gets no reply, so it is sent without waiting.
                send(b);
            }
            bound = true;
        }
        finally
        {
            // Closes the socket on any failure before bound is set, so a failed bind leaves no
            // connection open.
            if (!bound)
                out.close();
        }
    }

    /** Sends a bind or alter-context PDU and returns a reader of the reply to its call id. */
    private UnmarshalStream exchange(BindPdu pdu) throws IOException
    {
        MarshalStream w = newMarshalStream();
        pdu.writeBind(w);
        byte[] b = w.snapshotBytes();
        PduHeader.writeLengths(b, b.length, pdu.getAuthLength(), true);
        // The id is taken before sending, so the reply is matched to it.
        Long id = new Long(nextCallId());
        send(b);
        // Only the first fragment of the reply is read; any further fragments are dropped.
        return newUnmarshalStream((byte[])receiveFragments(id).firstElement());
    }

    AuthVerifier getAuth()
    {
        return auth;
    }

    int getMaxXmitFrag()
    {
        return maxXmitFrag;
    }

    long nextCallId()
    {
        // Post-increment: with callId at 5 this returns 5 and leaves 6 for the next call.
        return callId++;
    }

    MarshalStream newMarshalStream()
    {
        return new MarshalStream(true, NDRStream.traceStream);
    }

    UnmarshalStream newUnmarshalStream(byte[] b)
    {
        // Little-endian unless bigEndian is asked for.
        return newUnmarshalStream(b, false);
    }

    UnmarshalStream newUnmarshalStream(byte[] b, boolean bigEndian)
    {
        return new UnmarshalStream(!bigEndian, new ByteArrayInputStream(b), NDRStream.traceStream);
    }

    /** Returns the association to its pool once a call is done. */
    static void release(BindContext pipe)
    {
        // The connection stays open and the association stays in its pool for the next call.
        pipe.inUse = false;
    }

    /** Binds the association to the interface iid (alter context) unless a bind already did. */
    void prepare(Uuid iid) throws IOException
    {
        // An interface that already has a context id sends no alter context.
        if (contextIds.containsKey(iid))
            return;
        UnmarshalStream in = exchange(new AlterContextPdu(iid, 0, this));
        PduHeader h = new PduHeader(in);
        if (h.getPacketType() != ((IRpcCommonHeader)InternalInstanciator.getObj(this)).getValue(7))
        {
            // The id is dropped on failure, so the next prepare tries the alter context again.
            contextIds.remove(iid);
            throw new IOException(ErrorMessages.RPC_BIND_ERROR);
        }
        // Parsed only to consume the reply; the result is not kept.
        new ResponsePdu(in, h);
    }

    /** Binds the association to the interface the call is made on. */
    void setInterfaceId(Uuid iid) throws IOException
    {
        prepare(iid);
    }

    /** Writes a request fragment to the server. */
    void send(byte[] pdu) throws IOException
    {
        out.write(pdu);
        // Flushed every time, so the fragment leaves before the caller waits for its reply.
        out.flush();
    }

    /** Ends a call that expects no reply: its fragments are not kept. */
    synchronized void endCall(Long callId)
    {
        // Removes whatever has arrived for the call so far.
        partial.remove(callId);
        replies.remove(callId);
    }

    /** The reply fragments of a call, first to last, once its last fragment is in. */
    synchronized Vector receiveFragments(Long callId) throws IOException
    {
        // A loop, because notifyAll wakes every waiter, not only the one whose reply came in.
        while (!replies.containsKey(callId))
        {
            // Checked only while the reply is missing: a reply already filed is still returned
            // after close.
            if (closed)
                throw new EOFException();
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                throw new InterruptedIOException();
            }
        }
        // Removed as it is taken, so each reply is returned once.
        return (Vector)replies.remove(callId);
    }

    /** Reads one PDU from the server and files it under its call id. */
    public void newPDU(InputStream in) throws IOException
    {
        DataInputStream d = new DataInputStream(in);
        byte[] header = new byte[16];
        // The 16-byte header carries the length of the whole PDU: a length of 72 means 56 more
        // bytes follow into the same array.
        d.readFully(header);
        byte[] pdu = new byte[PduHeader.readLength(header, true)];
        System.arraycopy(header, 0, pdu, 0, 16);
        // readFully blocks until every byte is in, or throws EOFException.
        d.readFully(pdu, 16, pdu.length - 16);
        Long id = new Long(PduHeader.readCallId(pdu, true));
        // The PDU is read outside the lock, so waiting calls can keep taking replies meanwhile.
        synchronized (this)
        {
            Vector fragments = (Vector)partial.get(id);
            if (fragments == null)
                partial.put(id, fragments = new Vector());
            fragments.addElement(pdu);
            // Fragments are kept in arrival order; the last one moves the whole list to replies.
            if (PduHeader.isLastFragment(pdu))
            {
                replies.put(id, partial.remove(id));
                // Wakes every waiting call; each checks for its own id.
                notifyAll();
            }
        }
    }

    /** The server closed the connection: waiting calls fail and the association is not used again. */
    public synchronized void connectionClosed()
    {
        // Never cleared again, and create skips closed associations.
        closed = true;
        notifyAll();
    }

    long getCallId()
    {
        return callId;
    }

    long getAuthContextId()
    {
        return authContextId;
    }

    long getAssocGroupId()
    {
        return assocGroupId;
    }

    /** The presentation context id of an interface: one per interface, numbered as they are first bound. */
    int getContextId(Uuid iid)
    {
        Integer id = (Integer)contextIds.get(iid);
        if (id == null)
        {
            // Numbered by count: the first interface gets 0, the second 1.
            id = Integer.valueOf(contextIds.size());
            contextIds.put(iid, id);
        }
        return id.intValue();
    }
}
