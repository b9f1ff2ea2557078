package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A client association with a DCOM server: the ids that its bind and alter-context PDUs carry.
 */
final class BindContext
{
    long callId;
    long authContextId;
    long assocGroupId;
    private final Hashtable contextIds = new Hashtable();
    /** Whether a call holds the association; the bind's largest fragment; its authentication. */
    boolean inUse;
    int maxXmitFrag;
    AuthVerifier auth;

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
        return callId++;
    }

    MarshalStream newMarshalStream()
    {
        return new MarshalStream(true, NDRStream.traceStream);
    }

    UnmarshalStream newUnmarshalStream(byte[] b)
    {
        return newUnmarshalStream(b, false);
    }

    UnmarshalStream newUnmarshalStream(byte[] b, boolean bigEndian)
    {
        return new UnmarshalStream(!bigEndian, new ByteArrayInputStream(b), NDRStream.traceStream);
    }

    /** Returns the association to its pool once a call is done. */
    static void release(BindContext pipe)
    {
        pipe.inUse = false;
    }

    /** Binds the connection for a call of the causality (the DCOM client's socket side). */
    void prepare(Uuid causality)
    {
        throw new UnsupportedOperationException();
    }

    /** Writes a request fragment to the server (the DCOM client's socket side). */
    void send(byte[] pdu)
    {
        throw new UnsupportedOperationException();
    }

    /** Ends a call that expects no reply (the DCOM client's socket side). */
    void endCall(Long callId)
    {
        throw new UnsupportedOperationException();
    }

    /** The reply fragments of a call (the DCOM client's socket side). */
    Vector receiveFragments(Long callId)
    {
        throw new UnsupportedOperationException();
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
            id = Integer.valueOf(contextIds.size());
            contextIds.put(iid, id);
        }
        return id.intValue();
    }
}
