/*
 * Builds the request that follows a bind and parses the reply to it. The BindPdu constructor
 * copies interface, fragment sizes, call id, auth context and flags from a parsed bind, and
 * reserves a 40-byte auth length when that bind carried a trailer. writeRequest then emits the
 * header, fragment sizes, association group, secondary address and one context, plus an auth
 * trailer when that length is nonzero. The reading constructor checks the result and acceptance
 * codes and, if the header announces auth data, hands the trailer body to an AuthVerifier through
 * readAuthTrailer and readAuthBody.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

class RpcRequestPdu
    implements InternallyInstanciated
{

    /**
     * This is read once at class initialisation. When it is null, no NTLMAuthenticate is created
     * and the trailer token falls back to random bytes.
     */
    private static String ntlmCredentials = AuthConfig.getNtlmCredentials();
    private Uuid interfaceUuid;
    private int interfaceVersion;
    int maxXmitFrag;
    int maxRecvFrag;
    /**
     * Only its first 8 bytes are written. After a trailer is written, it is replaced by 8 zero
     * bytes.
     */
    byte ntlmToken[];
    /**
     * This is empty unless the credentials yield a server name; its length drives the domain
     * length fields and the end offset.
     */
    String ntlmDomain;
    long assocGroupId;
    boolean authenticated;
    long authContextId;
    /**
     * The constructor sets this to 40 when the bind had auth data, and writeRequest replaces it
     * with the measured trailer size.
     */
    int authLength;
    String secondaryAddress;
    long flags;
    long bindCallId;
    private static final int AUTH_TRAILER_LENGTH = 40;
    NTLMAuthenticate ntlmAuth;
    static Random random = new SecureRandom();

    final int getAuthLength()
    {
        return authLength;
    }

    boolean isAuthenticated()
    {
        return authenticated;
    }

    long getAssocGroupId()
    {
        return assocGroupId;
    }

    long getAuthContextId()
    {
        return authContextId;
    }

    int getMaxXmitFrag()
    {
        return maxXmitFrag;
    }

    String getPduName()
    {
        return decodeString("");
    }

    /**
     * The association group and secondary address come from the caller, not from the bind.
     */
    RpcRequestPdu(BindPdu bindPdu, long assocGroupId, String secondaryAddress)
    {
        authenticated = false;
        interfaceUuid = bindPdu.getInterfaceUuid();
        interfaceVersion = bindPdu.getInterfaceVersion();
        maxXmitFrag = bindPdu.getMaxXmitFrag();
        maxRecvFrag = bindPdu.getMaxRecvFrag();
        bindCallId = bindPdu.getCallId();
        this.assocGroupId = assocGroupId;
        this.secondaryAddress = secondaryAddress;
        authContextId = bindPdu.getAuthContextId();
        flags = bindPdu.getFlags();
        if(bindPdu.getAuthLength() != 0){
            authLength = AUTH_TRAILER_LENGTH;
        }
    }

    /**
     * The packet type comes from slot 4 of the common-header table.
     */
    int getPacketType()
    {
        IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader)InternalInstanciator.getObj(this);
        return rpcCommonHeader.getValue(4);
    }

    void writeRequest(MarshalStream writer)
            throws IOException
    {
        writer.beginSection(getPduName());
        IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader)InternalInstanciator.getObj(this);
        // The header reuses the bind's call id and passes slot 26 of the table as its second
        // value.
        PduHeader header = new PduHeader(getPacketType(), rpcCommonHeader.getValue(26), bindCallId);
        header.write(writer);
        writer.writeInt16(maxXmitFrag, decodeString(""), decodeString(""));
        writer.writeInt16(maxRecvFrag, decodeString(""), decodeString(""));
        writer.writeUInt32(assocGroupId, decodeString(""), decodeString(""));
        writer.beginSection(decodeString(""));
        // secondaryAddress must be non-null, because its length is written as a 16-bit count
        // before the text.
        writer.writeInt16(secondaryAddress.length(), decodeString(""), decodeString(""));
        writer.writeAsciiString(secondaryAddress, decodeString(""));
        writer.endSection();
        // Alignment is switched on before the 4-byte placeholder and is left on for the rest of
        // the PDU.
        writer.alignmentEnabled = true;
        writer.writePlaceholder(4);
        writer.beginSection(decodeString(""));
        writer.writeUInt8(1, decodeString(""), decodeString(""));
        writer.writeUInt8(0, decodeString(""), decodeString(""));
        writer.writeInt16(0, decodeString(""), decodeString(""));
        writer.beginSection(decodeString(""));
        writer.writeInt16(0, decodeString(""), decodeString(""));
        writer.writeInt16(0, decodeString(""), decodeString(""));
        writer.beginSection(decodeString(""));
        writer.writeUuid(interfaceUuid, decodeString(""));
        writer.writeUInt32(interfaceVersion, decodeString(""), decodeString(""));
        writer.endSection();
        writer.endSection();
        writer.endSection();
        // This tests bit 4 of the flags parsed from the bind trailer.
        boolean useNTLM = (flags & 4L) != 0L;
        /*
        ** Add NTLM authentication trailer
        */
        if(authLength != 0) {
            // Any failure while building the NTLM token is only logged. The trailer is still
            // written, with an empty domain and a random token.
            try{
                ntlmDomain = "";
                if(ntlmCredentials!=null) {
                    ntlmAuth = new NTLMAuthenticate(ntlmCredentials);
                    ntlmToken = ntlmAuth.negotiate();
                    ntlmDomain = ntlmAuth.getServerName();
                }
            }
            catch(Exception e){
                Log.logError(ErrorMessages.translate(ErrorMessages.INITIALIZING_AUTH_EXCEPTION, e));
            }
            writer.beginSection(decodeString(""));
            writer.writeUInt8(10, decodeString(""), decodeString(""));
            // Authentication level
            writer.writeUInt8(2, decodeString(""), decodeString(""));
            // Padding
            writer.writeUInt8(0, decodeString(""), decodeString(""));
            writer.writeUInt8(0, decodeString(""), decodeString(""));
            writer.writeUInt32(authContextId, decodeString(""), decodeString(""));

            // The measurement starts after the 8-byte trailer header, so authLength covers only
            // the body.
            int start = writer.position;

            writer.writeAsciiString(decodeString(""), decodeString(""));
            writer.writePlaceholder(4);
            writer.writeUInt32(2L, decodeString(""), decodeString(""));
            // With useNTLM and a zero control flag, only the domain fields, offset 48 and adjusted
            // flags are written. Otherwise the zero-length fields, offset 40 and the raw flags are
            // written, and with useNTLM and a nonzero flag both sets are written. For example,
            // flags 0x5 become (0x5 | 0x10000) & ~1 = 0x10004.
            negotiateFlags: {
                if(useNTLM){
                    writer.writeInt16(ntlmDomain.length(), decodeString(""), decodeString(""));
                    writer.writeInt16(ntlmDomain.length(), decodeString(""), decodeString(""));
                    //write the offset of the domain string
                    writer.writeUInt32(48L, decodeString(""), decodeString(""));
                    //write the negotiate flags
                    writer.writeUInt32((flags | 0x10000L) & ~1L,
                                    decodeString(""), decodeString(""));
                    if(Dispatch.controlFlag == 0){
                        break negotiateFlags;
                    }
                }
                writer.writeInt16(0, decodeString(""), decodeString(""));
                writer.writeInt16(0, decodeString(""), decodeString(""));
                writer.writeUInt32(40L, decodeString(""), decodeString(""));
                writer.writeUInt32(flags, decodeString(""), decodeString(""));
            }

            /*Random tag unless a token was supplied*/
            if(ntlmToken == null) {
                ntlmToken = new byte[8];
                random.nextBytes(ntlmToken);
            }
            writer.writeBytes(ntlmToken , 0 , 8 , decodeString(""));
            // The second 8-byte block is always zero.
            ntlmToken = new byte[8];
            writer.writeBytes(ntlmToken , 0 , 8 , decodeString(""));


            // A 5-character domain gives an end offset of 48 + 5 = 53, written just before the
            // domain text.
            if(useNTLM){
                //write the domain string
                writer.writeUInt32(0L ,decodeString("") , decodeString(""));
                writer.writeUInt32(48L + ntlmDomain.length() ,decodeString("") , decodeString("")); // empty target info, after the domain
                writer.writeAsciiString(ntlmDomain, decodeString(""));
            }

            //calculate the byte length of the authentication payload
            writer.endSection();
            // This overwrites the 40-byte estimate from the constructor with the real body size.
            authLength = writer.position - start;
        }
        writer.endSection();
    }

    
    /**
     * The caller has already read the header and passes it in only for its auth length.
     */
    RpcRequestPdu(UnmarshalStream reader, PduHeader pduHeader, AuthVerifier authVer)
            throws IOException
    {
        reader.beginSection(getPduName());
        maxXmitFrag = reader.readUnsignedShort(decodeString(""), decodeString(""));
        maxRecvFrag = reader.readUnsignedShort(decodeString(""), decodeString(""));
        assocGroupId = reader.readUnsignedInt(decodeString(""), decodeString(""));
        reader.beginSection(decodeString(""));
        // This 16-bit count gives the number of address bytes, which are skipped unread before
        // aligning to 4.
        int pointerCount = reader.readUnsignedShort(decodeString(""), decodeString(""));
        reader.skipBytes(pointerCount);
        reader.endSection();
        reader.align(4);
        reader.beginSection(decodeString(""));
        int result = reader.readUnsignedByte(decodeString(""), decodeString(""));
        reader.readUnsignedByte(decodeString(""), decodeString(""));
        reader.readUnsignedShort(decodeString(""), decodeString(""));
        // The result byte must be 1; otherwise an unchecked exception is thrown without logging.
        if(result!=1){
           throw new RuntimeException(
	                ErrorMessages.translate(
	                    ErrorMessages.EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT,
	                    Integer.toString(result)));
        }
        reader.beginSection(decodeString(""));
        int acceptResult = reader.readUnsignedShort(decodeString(""), decodeString(""));
        int reason = reader.readUnsignedShort(decodeString(""), decodeString(""));
        // A nonzero accept result is logged and then thrown, with both the result and the reason
        // code in the message.
        if(acceptResult != 0){
            Log.logError(
	                ErrorMessages.translate(
	                    ErrorMessages.EXPECTED_ACCEPTANCE_BUT_GOT,
	                    acceptResult,
	                    reason));
            throw new RuntimeException(
                 ErrorMessages.translate(
                     ErrorMessages.EXPECTED_ACCEPTANCE_BUT_GOT,
                     acceptResult,
                     reason));
        }
        reader.beginSection(decodeString(""));
        reader.readUUID(decodeString(""), decodeString(""));
        reader.readUnsignedInt(decodeString(""), decodeString(""));
        reader.endSection();
        reader.endSection();
        reader.endSection();
        // The trailer is parsed only when the header announced auth data, so a zero length leaves
        // authVer unused.
        if(pduHeader.getAuthLength() != 0) readAuthTrailer(reader, authVer);
        reader.endSection();
    }
    /**
     * Four leading bytes are discarded, the auth context id is stored, and the body is handed to
     * the verifier inside the same section.
     */
    void readAuthTrailer(UnmarshalStream reader, AuthVerifier authVer)
            throws IOException
    {
        reader.beginSection(decodeString(""));
        reader.readUnsignedByte(decodeString(""), decodeString(""));
        reader.readUnsignedByte(decodeString(""), decodeString(""));
        reader.readUnsignedByte(decodeString(""), decodeString(""));
        reader.readUnsignedByte(decodeString(""), decodeString(""));
        authContextId = reader.readUnsignedInt(decodeString(""), decodeString(""));
        readAuthBody(reader, authVer);
        reader.endSection();
    }

    /**
     * Parsing the challenge is left entirely to the verifier, which reads straight from the
     * stream.
     */
    void readAuthBody(UnmarshalStream reader, AuthVerifier authVer)
            throws IOException
    {
        authVer.readChallenge(reader);
    }
    /**
     * XORs each char with a key picked by index modulo 5, cycling 87, 69, 21, 32, 54.
     */
    private static String decodeString(String s)
    {
        char[] c = s.toCharArray();
        int length = c.length;
        int i;
        for(i = 0; i < length; i++)
        {
            int index = i;
            c[index] ^= 
                i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '6' : ' ' : '\025' : 'E' : 'W';
        }

        return new String(c);
    }
}
