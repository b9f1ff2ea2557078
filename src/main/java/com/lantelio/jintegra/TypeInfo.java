/*
 * Holds protocol constants: two timing values, a set of Uuid identifiers each built from a decoded
 * string, a table mapping some of those identifiers to display names, and a list of identifiers
 * treated as unsupported. nameOf looks a name up in the table and falls back to the Uuid's own
 * text, while isUnsupported checks membership in the list. Both static blocks read constants
 * declared above them, so Java's textual initialization order has every Uuid built before it is
 * inserted.
 */
package com.lantelio.jintegra;

import java.util.Hashtable;
import java.util.Vector;

class TypeInfo
{
    /**
     * 2 * 60 * 1000 evaluates to 120000 milliseconds, which is two minutes.
     */
    public static final long PONG_SLEEP_INTERVAL_MILLIS = 2 * 60 * 1000;
    public static final int ORPHAN_TIMEOUT_MINUTES = 6;
    /**
     * Six minutes becomes 6 * 60 * 1000 = 360000 milliseconds. The product is computed in int and
     * then widened to long, well within int range.
     */
    public static final long ORPHAN_TIMEOUT_MILLIS = ORPHAN_TIMEOUT_MINUTES
            * 60 * 1000;

    // constants for known interfaces
    public static final Uuid IID_IDISPATCH = new Uuid(decode(""));
    public static final Uuid IID_IDISPATCH_EX = new Uuid(decode(""));
    public static final Uuid IID_IUNKNOWN = new Uuid(decode(""));
    public static final Uuid ERROR_HANDLER_CLSID = new Uuid(decode(""));
    public static final Uuid RECORD_HANDLER_CLSID = new Uuid(decode(""));
    public static final Uuid RECORD_HANDLER_CLSID2 = new Uuid(decode(""));
    public static final Uuid NULL_UUID = new Uuid(decode(""));
    public static final Uuid ERR_UUID1 = new Uuid(decode(""));
    public static final Uuid ERR_UUID2 = new Uuid(decode(""));
    public static final Uuid ERR_UUID3 = new Uuid(decode(""));
    public static final Uuid IID_IREM_UNKNOWN = new Uuid(decode(""));
    public static final Uuid IID_ISUPPORT_ERROR_INFO = new Uuid(decode(""));
    public static final Uuid IID_IPROVIDE_CLASS_INFO = new Uuid(decode(""));
    public static final Uuid IID_ICONNECTION_POINT_CONTAINER = new Uuid(
            decode(""));
    public static final Uuid IID_ICONNECTION_POINT = new Uuid(decode(""));
    public static final Uuid IID_IENUM_CONNECTIONS = new Uuid(decode(""));
    public static final Uuid IID_ITYPE_INFO = new Uuid(decode(""));
    public static final Uuid IID_ISOMETHING = new Uuid(decode(""));
    public static final Uuid IID_VB_COLLECTION = new Uuid(decode(""));
    public static final Uuid IID_IENUM_VARIANT = new Uuid(decode(""));
    public static final Uuid IID_IOXID_RESOLVER = new Uuid(decode(""));
    public static final Uuid IID_IREMOTE_ACTIVATION = new Uuid(decode(""));
    public static final Uuid ACTIVATOR_IPID = new Uuid(decode(""));
    public static final Uuid IID_IOBJECT_CONTEXT = new Uuid(decode(""));
    public static final Uuid IID_IGET_CONTEXT_PROPERTIES = new Uuid(
            decode(""));
    public static final Uuid IID_IENUM_NAMES = new Uuid(decode(""));
    public static final Uuid IID_ISECURITY_PROPERTY = new Uuid(decode(""));
    public static final Uuid IID_IOBJECT_CONTROL = new Uuid(decode(""));
    public static final Uuid IID_IOBJECT_CONTEXT_ACTIVITY = new Uuid(
            decode(""));
    public static final Uuid IID_IMTS_EVENTS = new Uuid(decode(""));
    public static final Uuid IID_IMTS_EVENT_INFO = new Uuid(decode(""));
    public static final Uuid IID_IEVENT_MONIKER = new Uuid(decode(""));
    public static final Uuid IID_IMTS_LOCATER = new Uuid(decode(""));

    public static final Uuid IID_IPERSIST_PROPERTY_BAG = new Uuid(decode(""));
    public static final Uuid IID_IPERSIST_STREAM_INIT = new Uuid(decode(""));

    /**
     * Keys are Uuid objects, so a lookup finds an entry only when the probe matches under Uuid's
     * equals and hashCode. Not every constant above has an entry.
     */
    public static Hashtable uuidsToNames;

    static
    {
        // The table is created and filled in the same static block, so it is complete once class
        // initialization finishes.
        uuidsToNames = new Hashtable();
        uuidsToNames.put(IID_IDISPATCH, decode(""));
        uuidsToNames.put(IID_IDISPATCH_EX, decode(""));
        uuidsToNames.put(IID_IUNKNOWN, decode(""));
        uuidsToNames.put(IID_ISUPPORT_ERROR_INFO, decode(""));
        uuidsToNames.put(IID_IPROVIDE_CLASS_INFO, decode(""));
        uuidsToNames.put(IID_ICONNECTION_POINT_CONTAINER, decode(""));
        uuidsToNames.put(IID_ICONNECTION_POINT, decode(""));
        uuidsToNames.put(IID_IENUM_CONNECTIONS, decode(""));
        uuidsToNames.put(IID_IENUM_CONNECTIONS, decode(""));
        uuidsToNames.put(IID_ITYPE_INFO, decode(""));
        uuidsToNames.put(IID_VB_COLLECTION, decode(""));
        uuidsToNames.put(IID_IENUM_VARIANT, decode(""));

        uuidsToNames.put(IID_IOBJECT_CONTEXT, decode(""));
        uuidsToNames.put(IID_IGET_CONTEXT_PROPERTIES, decode(""));
        uuidsToNames.put(IID_IENUM_NAMES, decode(""));
        uuidsToNames.put(IID_ISECURITY_PROPERTY, decode(""));
        uuidsToNames.put(IID_IOBJECT_CONTROL, decode(""));
        uuidsToNames.put(IID_IOBJECT_CONTEXT_ACTIVITY, decode(""));
        uuidsToNames.put(IID_IMTS_EVENTS, decode(""));
        uuidsToNames.put(IID_IMTS_EVENT_INFO, decode(""));
        uuidsToNames.put(IID_IEVENT_MONIKER, decode(""));
        uuidsToNames.put(IID_IMTS_LOCATER, decode(""));
        uuidsToNames.put(IID_IPERSIST_PROPERTY_BAG, decode(""));
        uuidsToNames.put(IID_IPERSIST_STREAM_INIT, decode(""));
    }

    static String nameOf(String s)
    {
        // The string is parsed into a Uuid first so that it can match the Uuid keys of
        // uuidsToNames.
        return nameOf(new Uuid(s));
    }

    static String nameOf(Uuid u)
    {
        // Hashtable rejects a null key, so a null u throws NullPointerException here.
        Object name = uuidsToNames.get(u);

        // An unmapped identifier falls back to its own Uuid text instead of null.
        return name == null ? u.toString() : name.toString();
    }

    /**
     * This field is public and mutable, so code elsewhere can add identifiers, and isUnsupported
     * will then report them too.
     */
    public static Vector iidsWeDontSupport = new Vector();
    static
    {
        iidsWeDontSupport.addElement(IID_IPERSIST_PROPERTY_BAG);
        iidsWeDontSupport.addElement(IID_IPERSIST_STREAM_INIT);

        iidsWeDontSupport.addElement(IID_IDISPATCH_EX);
        iidsWeDontSupport.addElement(IID_IPROVIDE_CLASS_INFO);
    }

    static boolean isUnsupported(Uuid iid)
    {
        // Vector.contains compares with equals, so a separately constructed Uuid matches only if
        // Uuid's equals compares by value. The scan is linear over the four entries added at class
        // initialization.
        return iidsWeDontSupport.contains(iid);
    }

    // strings are stored XOR-masked with a repeating five-value key
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key cycles through five values by i modulo 5, so index 12 uses case 2, key 54.
            // XOR is self-inverse, so decoding a decoded string restores the input.
            switch (i % 5)
            {
            case 0:
                key = 5;
                break;
            case 1:
                key = 36;
                break;
            case 2:
                key = 54;
                break;
            case 3:
                key = 35;
                break;
            default:
                key = 41;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
