package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The descriptor of a COM interface: its IID, the Java type that implements it, its kind and
 * its members in vtable order. Generated classes register theirs in descsByIid.
 */
class InterfaceDesc
{
    /**
     * Keyed by Uuid; Hashtable synchronizes each get and put.
     */
    static Hashtable descsByIid = new Hashtable();

    Uuid iid;
    Class targetClass;
    Object metadata;
    /** 7: a dual interface, whose members follow IDispatch's seven methods; else they follow IUnknown's three. */
    int interfaceKind;
    MemberDesc[] members;

    InterfaceDesc(Uuid iid, Class targetClass, Object metadata, int interfaceKind, MemberDesc[] members)
    {
        this.iid = iid;
        this.targetClass = targetClass;
        this.metadata = metadata;
        this.interfaceKind = interfaceKind;
        this.members = members;
        // members may be null. A member whose method targetClass lacks keeps a null method.
        for (int i = 0; members != null && i < members.length; i++)
        {
            try
            {
                // getMethod finds public methods only, inherited ones included.
                members[i].method = targetClass.getMethod(members[i].name, members[i].paramTypes);
            }
            catch (NoSuchMethodException e)
            {
            }
        }
    }

    /** Names the interface in the runtime's log by its Java type. */
    static void registerIid(Uuid iid)
    {
        // The descriptor must already be in descsByIid, or this throws NullPointerException.
        TypeInfo.uuidsToNames.put(iid, forIid(iid).targetClass.getName());
    }

    static InterfaceDesc forIid(Uuid iid)
    {
        return (InterfaceDesc)descsByIid.get(iid);
    }

    /** The member called by the operation number opnum. */
    MemberDesc getMember(int opnum)
    {
        // Example: opnum 7 on a dual interface is members[0]; on kind 3, opnum 3 is members[0].
        return members[opnum - (interfaceKind == 7 ? 7 : 3)];
    }

    static MemberDesc getMember(Uuid iid, int opnum)
    {
        return forIid(iid).getMember(opnum);
    }

    /** A Java proxy for a remote object's interface. */
    static Object createProxy(StdObjRef ref, Uuid iid) throws IOException
    {
        // A null iid gives a Dispatch that calls through IDispatch.
        return new Dispatch(ref, iid == null ? null : iid.toString());
    }
}
