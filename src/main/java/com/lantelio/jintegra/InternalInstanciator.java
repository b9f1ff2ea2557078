package com.lantelio.jintegra;

/**
 * Hands the PDU classes the table of DCE RPC connection-oriented constants.
 */
final class InternalInstanciator
{
    /**
     * Indices 9 to 20 have no value and throw like any other unknown index.
     */
    private static final IRpcCommonHeader common = new IRpcCommonHeader()
    {
        public int getValue(int index)
        {
            switch (index)
            {
                case 0: return 0;     // request
                case 1: return 2;     // response
                case 2: return 3;     // fault
                case 3: return 11;    // bind
                case 4: return 12;    // bind_ack
                case 5: return 13;    // bind_nak
                case 6: return 14;    // alter_context
                case 7: return 15;    // alter_context_resp
                case 8: return 16;    // auth3
                // Every connection-oriented PDU starts with this 16-byte header.
                case 21: return 16;   // length of the common header
                case 22: return 5;    // rpc_vers
                case 23: return 0;    // rpc_vers_minor
                case 24: return 0x01; // PFC_FIRST_FRAG
                case 25: return 0x02; // PFC_LAST_FRAG
                // A PDU sent in one fragment carries both flags: 0x01 | 0x02.
                case 26: return 0x03; // PFC_FIRST_FRAG | PFC_LAST_FRAG
                case 27: return 0x80; // PFC_OBJECT_UUID
                default: throw new IllegalArgumentException(Integer.toString(index));
            }
        }
    };

    /** Returns the constants table for the given requester. */
    static Object getObj(Object requester)
    {
        // Every requester gets the same shared table.
        return common;
    }
}
