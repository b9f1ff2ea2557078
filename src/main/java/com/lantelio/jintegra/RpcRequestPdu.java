package com.lantelio.jintegra;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

class RpcRequestPdu
    implements InternallyInstanciated
{

    private static String ntlmCredentials = AuthConfig.getNtlmCredentials();
    private Uuid interfaceUuid;
    private int interfaceVersion;
    int maxXmitFrag;
    int maxRecvFrag;
    byte ntlmToken[];
    String ntlmDomain;
    long callId;
    boolean authenticated;
    long authContextId;
    int authLength;
    String serverName;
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

    long getCallId()
    {
        return callId;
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

    RpcRequestPdu(BindPdu bindPdu, long callId, String destination)
    {
        authenticated = false;
        interfaceUuid = bindPdu.getInterfaceUuid();
        interfaceVersion = bindPdu.getInterfaceVersion();
        maxXmitFrag = bindPdu.getMaxXmitFrag();
        maxRecvFrag = bindPdu.getMaxRecvFrag();
        bindCallId = bindPdu.getCallId();
        this.callId = callId;
        serverName = destination;
        authContextId = bindPdu.getAuthContextId();
        flags = bindPdu.getFlags();
        if(bindPdu.getAuthLength() != 0){
            authLength = AUTH_TRAILER_LENGTH;
        }
    }

    int getOpNum()
    {
        IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader)InternalInstanciator.getObj(this);
        return rpcCommonHeader.getValue(4);
    }

    void writeRequest(MarshalWriter writer)
            throws IOException
    {
        writer.beginStruct(getPduName());
        IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader)InternalInstanciator.getObj(this);
        PduHeader header = new PduHeader(getOpNum(), rpcCommonHeader.getValue(26), bindCallId);
        header.write(writer);
        writer.writeUnsignedShort(maxXmitFrag, decodeString(""), decodeString(""));
        writer.writeUnsignedShort(maxRecvFrag, decodeString(""), decodeString(""));
        writer.writeUnsignedInt(callId, decodeString(""), decodeString(""));
        writer.beginStruct(decodeString(""));
        writer.writeUnsignedShort(serverName.length(), decodeString(""), decodeString(""));
        writer.writeString(serverName, decodeString(""));
        writer.endStruct();
        writer.setAlignmentEnabled(true);
        writer.align(4);
        writer.beginStruct(decodeString(""));
        writer.writeUnsignedByte(1, decodeString(""), decodeString(""));
        writer.writeUnsignedByte(0, decodeString(""), decodeString(""));
        writer.writeUnsignedShort(0, decodeString(""), decodeString(""));
        writer.beginStruct(decodeString(""));
        writer.writeUnsignedShort(0, decodeString(""), decodeString(""));
        writer.writeUnsignedShort(0, decodeString(""), decodeString(""));
        writer.beginStruct(decodeString(""));
        writer.writeUuid(interfaceUuid, decodeString(""));
        writer.writeUnsignedInt((long)interfaceVersion, decodeString(""), decodeString(""));
        writer.endStruct();
        writer.endStruct();
        writer.endStruct();
        boolean useNTLM = (flags & 4L) != 0L;
        /*
        ** Add NTLM authentication trailer
        */
        if(authLength != 0) {
            try{
                ntlmDomain = "";
                if(ntlmCredentials!=null) {
                    ntlmAuth = new NTLMAuthenticate(ntlmCredentials);
                    ntlmToken = ntlmAuth.getToken();
                    ntlmDomain = ntlmAuth.getDomain();
                }
            }
            catch(Exception e){
                Log.log(ErrorMessages.translate(ErrorMessages.INITIALIZING_AUTH_EXCEPTION, e));
            }
            writer.beginStruct(decodeString(""));
            writer.writeUnsignedByte(10, decodeString(""), decodeString(""));
            // Authentication level
            writer.writeUnsignedByte(2, decodeString(""), decodeString(""));
            // Padding
            writer.writeUnsignedByte(0, decodeString(""), decodeString(""));
            writer.writeUnsignedByte(0, decodeString(""), decodeString(""));
            writer.writeUnsignedInt(authContextId, decodeString(""), decodeString(""));

            int start = writer.getPosition();

            writer.writeString(decodeString(""), decodeString(""));
            writer.align(4);
            writer.writeUnsignedInt(2L, decodeString(""), decodeString(""));
            negotiateFlags: {
                if(useNTLM){
                    writer.writeUnsignedShort(ntlmDomain.length(), decodeString(""), decodeString(""));
                    writer.writeUnsignedShort(ntlmDomain.length(), decodeString(""), decodeString(""));
                    //write the offset of the domain string
                    writer.writeUnsignedInt(48L, decodeString(""), decodeString(""));
                    //write the negotiate flags
                    writer.writeUnsignedInt((flags | 0x10000L) & ~1L,
                                    decodeString(""), decodeString(""));
                    if(Dispatch.controlFlag == 0){
                        break negotiateFlags;
                    }
                }
                writer.writeUnsignedShort(0, decodeString(""), decodeString(""));
                writer.writeUnsignedShort(0, decodeString(""), decodeString(""));
                writer.writeUnsignedInt(40L, decodeString(""), decodeString(""));
                writer.writeUnsignedInt(flags, decodeString(""), decodeString(""));
            }

            /*Random tag unless a token was supplied*/
            if(ntlmToken == null) {
                ntlmToken = new byte[8];
                random.nextBytes(ntlmToken);
            }
            writer.writeBytes(ntlmToken , 0 , 8 , decodeString(""));
            ntlmToken = new byte[8];
            writer.writeBytes(ntlmToken , 0 , 8 , decodeString(""));


            if(useNTLM){
                //write the domain string
                writer.writeUnsignedInt(0L ,decodeString("") , decodeString(""));
                writer.writeUnsignedInt((long)(new StringBuffer()).append(ntlmDomain.length()).append("").toString().charAt(0) ,decodeString("") , decodeString(""));
                writer.writeString(ntlmDomain, decodeString(""));
            }

            //calculate the byte length of the authentication payload
            writer.endStruct();
            authLength = writer.getPosition() - start;
        }
        writer.endStruct();
    }

    
    RpcRequestPdu(MarshalReader reader, PduHeader pduHeader, AuthVerifier authVer)
            throws IOException
    {
        reader.beginStruct(getPduName());
        maxXmitFrag = reader.readUnsignedShort(decodeString(""), decodeString(""));
        maxRecvFrag = reader.readUnsignedShort(decodeString(""), decodeString(""));
        callId = reader.readUnsignedInt(decodeString(""), decodeString(""));
        reader.beginStruct(decodeString(""));
        int pointerCount = reader.readUnsignedShort(decodeString(""), decodeString(""));
        reader.skipBytes(pointerCount, decodeString(""));
        reader.endStruct();
        reader.align(4);
        reader.beginStruct(decodeString(""));
        int result = reader.readUnsignedByte(decodeString(""), decodeString(""));
        reader.readUnsignedByte(decodeString(""), decodeString(""));
        reader.readUnsignedShort(decodeString(""), decodeString(""));
        if(result!=1){
           throw new RuntimeException(
	                ErrorMessages.translate(
	                    ErrorMessages.EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT,
	                    Integer.toString(result)));
        }
        reader.beginStruct(decodeString(""));
        int acceptResult = reader.readUnsignedShort(decodeString(""), decodeString(""));
        int reason = reader.readUnsignedShort(decodeString(""), decodeString(""));
        if(acceptResult != 0){
            Log.log(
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
        reader.beginStruct(decodeString(""));
        reader.readUuid(decodeString(""), decodeString(""));
        reader.readUnsignedInt(decodeString(""), decodeString(""));
        reader.endStruct();
        reader.endStruct();
        reader.endStruct();
        if(pduHeader.getAuthLength() != 0) readAuthTrailer(reader, authVer);
        reader.endStruct();
    }
    void readAuthTrailer(MarshalReader reader, AuthVerifier authVer)
            throws IOException
    {
        reader.beginStruct(decodeString(""));
        reader.readUnsignedByte(decodeString(""), decodeString(""));
        reader.readUnsignedByte(decodeString(""), decodeString(""));
        reader.readUnsignedByte(decodeString(""), decodeString(""));
        reader.readUnsignedByte(decodeString(""), decodeString(""));
        authContextId = reader.readUnsignedInt(decodeString(""), decodeString(""));
        readAuthBody(reader, authVer);
        reader.endStruct();
    }

    void readAuthBody(MarshalReader reader, AuthVerifier authVer)
            throws IOException
    {
        authVer.read(reader);
    }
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
