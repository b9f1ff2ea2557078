package com.lantelio.jintegra;

/**
 * Server side of the OXID resolver: answers resolve and ping requests
 * and keeps the reference sets that clients create and update.
 */
final class PduHandlers {

    static final long resolverOxid = 7021788454466775370L;

    private static final Uuid iid = new Uuid(decodeString(""));

    int sequence = 117669;

    static boolean ready = false;
    static boolean stopped = false;
    static PduHandlers instance = new PduHandlers();
    static ObjectRegistry registry;

    private static Connection bindings;
    private static java.util.Hashtable sets;
    static Uuid machineId;
    private static java.util.Hashtable sessions;

    static {
        ProtocolConfig.setAuthLevel(-1);
        bindings = new Connection();
        String[] stringBindings = ProtocolConfig.getStringBindings();
        for (int i = 0; i < stringBindings.length; i++) {
            bindings.addStringBinding(Connection.NETWORK_ADDRESS_TAG, stringBindings[i]);
        }
        bindings.addSecurityBinding(10, 65535, "");
        bindings.addSecurityBinding(0, 0, "");
        registry = new ObjectRegistry(bindings);
        sets = new java.util.Hashtable();
        machineId = new Uuid();
        sessions = new java.util.Hashtable();
    }



    static Connection getBindings() {
        return bindings;
    }

    /**
     * Dispatches the given request to the method implementing the opcode
     * and sends the reply through the handler.
     * @param handler the connection handler that sends the reply
     * @param in the incoming data
     * @param opNum the opcode
     * @param callId the call ID
     * @param contextId the presentation context id, passed back to the handler with the reply
     * @param ipid the IPID
     * @param causalityId the causality id
     * @param authLength the length of the request's auth trailer
     */
    void dispatch(PDUConnectionHandler handler, UnmarshalStream in, int opNum, long callId, int contextId, Uuid ipid, Uuid causalityId, int authLength, java.io.PrintStream trace) {
        MarshalStream out;
        try {
            out = new MarshalStream(true, trace);
            out.alignmentEnabled = true;

            switch (opNum) {
                case 0:
                    resolveOxid(in, out, false);
                    break;

                case 4:
                    resolveOxid(in, out, true);
                    break;

                case 1:
                    releaseSet(in, out);
                    break;

                case 2:
                    updateSet(in, out);
                    break;

                case 3: {
                        in.beginSection(decodeString(""));
                        in.endSection();
                        out.beginSection(decodeString(""));
                        out.writeUInt32(0, decodeString(""), decodeString(""));
                        out.endSection();
                    }
                    break;

                default:
                    Log.log(3, ErrorMessages.translate(ErrorMessages.IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED, Integer.toString(opNum)));
                    throw new RemoteRefException(0x6d1L);
            }
            handler.sendFragmented(out, callId, contextId, 0);
        } catch (RemoteRefException e) {
            handler.sendResponse(e, callId, contextId);
        } catch (java.io.IOException e) {
            Log.log(1, ErrorMessages.translate(ErrorMessages.UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST, e));
            handler.sendResponse(new RemoteRefException(0x8001FFFFL), callId, contextId);
        }
    }

    static void setTrace(java.io.PrintStream trace) {
    }

    /**
     * Looks up the named reference set and refreshes the references it holds.
     * @param in the unmarshal stream containing the set ID
     * @param out the marshal stream in which to marshal the HRESULT
     * @throws java.io.IOException if a marshalling error occurs
     */
    private void releaseSet(UnmarshalStream in, MarshalStream out) throws java.io.IOException {
        in.beginSection(decodeString(""));
        long setId = in.readAlignedLong(decodeString(""), decodeString(""));
        in.endSection();

        java.util.Vector set = (java.util.Vector) sets.get(new Long(setId));
        out.beginSection(decodeString(""));
        if (set == null) {
            Log.log(1, ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_ON_UNKNOWN_SET, decodeString(""), Long.toString(setId)));
            out.writeUInt32(1, decodeString(""), decodeString(""));
            out.endSection();
            return;
        }
        releaseRefs(setId, set);
        out.writeUInt32(0, decodeString(""), decodeString(""));
        out.endSection();
    }


    /**
     * Refreshes the last access time of every exported object in a reference set.
     * @param setId the reference set ID
     * @param refs the Vector of object IDs
     */
    private void releaseRefs(long setId, java.util.Vector refs) {
        for (java.util.Enumeration e = refs.elements(); e.hasMoreElements(); ) {
            ExportedObject eo = ObjectRegistry.getEntryById((Long) e.nextElement());
            if (eo != null) {
                eo.setLastAccessTime();
            }
        }
    }


    /**
     * Updates a reference set, adding a list of references to it,
     * and removing another list. If the reference set does not exist
     * it is created.
     * @param in the unmarshal stream containing a RefChanges object
     * @param out the marshal stream in which to marshal the reply
     * @throws java.io.IOException if a marshalling error occurs
     */
    private void updateSet(UnmarshalStream in, MarshalStream out) throws java.io.IOException {
        RefChanges update = new RefChanges();
        update.readLists(in);
        long setId = update.getSeqNo();
        java.util.Vector set;

        // are we creating a new set?
        if (setId == 0) {
            synchronized (sets) {
                // the time, or the next id no other set holds
                setId = System.currentTimeMillis();
                while (sets.containsKey(new Long(setId)))
                    setId++;
                set = new java.util.Vector();
                sets.put(new Long(setId), set);
            }
        } else {
            set = (java.util.Vector) sets.get(new Long(setId));
            if (set == null) {
                Log.log(1, ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT, decodeString(""), Long.toString(setId)));
                set = new java.util.Vector();
                sets.put(new Long(setId), set);
            }
        }
        // add new references to the set
        java.util.Vector addRefs = update.getAdd();
        java.util.Vector delRefs = update.getDel();
        for (java.util.Enumeration e = addRefs.elements(); e.hasMoreElements(); ) set.addElement(e.nextElement());

        // refresh every reference now in the set

        releaseRefs(setId, set);

        // remove the references

        for (java.util.Enumeration e = delRefs.elements(); e.hasMoreElements(); ) {
            set.removeElement(e.nextElement());
        }

        // return the set ID to the client

        update.setSeqNo(setId);
        update.writeWithSeq(out, 0);
    }





    /**
     * Answers an OXID resolve request with the host's bindings.
     * @param in the unmarshal stream containing the OXID and protocol sequences
     * @param out the marshal stream in which to marshal the reply and HRESULT
     * @param isResolveOxid2 whether the extended reply is written
     * @throws java.io.IOException if a marshalling error occurs
     */
    private void resolveOxid(UnmarshalStream in, MarshalStream out, boolean isResolveOxid2) throws java.io.IOException {
        String prefix = decodeString("") + (isResolveOxid2 ? "" : "") + decodeString("");
        in.beginSection(prefix + decodeString(""));
        long oxid = in.readAlignedLong(decodeString(""), decodeString(""));
        int numProtseqs = in.readUnsignedShort(decodeString(""), decodeString(""));
        in.readUnsignedInt(decodeString(""), decodeString(""));

        for (int i = 0; i < numProtseqs; ++i) in.readUnsignedShort(decodeString(""), decodeString("") + i + "");

        in.endSection();
        out.beginSection(prefix + decodeString(""));

        long hr = 0;
        if ((oxid != ObjectRegistry.getStartTime()) && (oxid != resolverOxid)) {
            Log.log(1, ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_FOR_UNKNOWN_OXID, prefix, Long.toHexString(oxid)));
        }

        Connection con = ObjectRegistry.getHost();
        out.writeUInt32(out.nextId(), decodeString(""), decodeString(""));
        out.writeUInt32((long) (con.computeLength() - 2), decodeString(""), decodeString(""));
        con.write(out);
        out.writeUuid(ObjectRegistry.getHostUuid(), decodeString(""));
        out.writeUInt32(1, decodeString(""), decodeString(""));
        if (isResolveOxid2) {
            out.beginSection(decodeString(""));
            out.writeInt16Labeled(5, decodeString(""), decodeString(""));
            out.writeInt16Labeled(2, decodeString(""), decodeString(""));
            out.endSection();
        }
        out.writeUInt32(hr, decodeString(""), decodeString(""));
        out.endSection();
    }
    private static String decodeString(String s) {
        char[] value = s.toCharArray();
        final int length = value.length;
        for (int i = 0; i < length; i++) value[i] ^= ("\u000bT\rn\b".charAt(i % 5));
        return new String(value);
    }
}
