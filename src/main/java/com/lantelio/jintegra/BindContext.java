package com.lantelio.jintegra;

import java.util.Hashtable;

/**
 * A client association with a DCOM server: the ids that its bind and alter-context PDUs carry.
 */
final class BindContext
{
    long callId;
    long authContextId;
    long assocGroupId;
    private final Hashtable contextIds = new Hashtable();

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
