package com.lantelio.jintegra;

import java.io.IOException;

/*
** A Bind Request pdu
*/
class BindPdu implements InternallyInstanciated
{

   private static final Uuid NDR_TRANSFER_SYNTAX = new Uuid(decodeString(""));
   private static final int DEFAULT_MAX_XMIT_FRAG = 5840;
   private static final int DEFAULT_MAX_RECV_FRAG = 5840;
   private static final int NDR_SYNTAX_VERSION = 2;
   static final int AUTH_TYPE_NTLM = 0xA;
   private Uuid interfaceUuid;
   private int interfaceVersion;
   private long assocGroupId;
   private long callId;
   private AuthVerifier auth;
   private long authContextId;
   private int contextId;

   int authLength = 0;

   int maxXmitFrag;
   int maxRecvFrag;
   long flags;
   Uuid transferSyntaxId;

   Uuid getTransferSyntaxId()
   {
      return transferSyntaxId;
   }

   long getFlags()
   {
      return flags;
   }

   long getAssocGroupId()
   {
      return assocGroupId;
   }

   int getMaxXmitFrag()
   {
      return maxXmitFrag;
   }

   int getMaxRecvFrag()
   {
      return maxRecvFrag;
   }

   Uuid getInterfaceUuid()
   {
      return interfaceUuid;
   }

   int getInterfaceVersion()
   {
      return interfaceVersion;
   }

   long getAuthContextId()
   {
      return authContextId;
   }

   long getCallId()
   {
      return callId;
   }

   PduHeader readHeader(MarshalReader reader)
         throws IOException
   {
      PduHeader pduHeader = new PduHeader(reader);
      IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader) InternalInstanciator.getObj(this);
      if (pduHeader.getPacketType() != rpcCommonHeader.getValue(3))
      {
         Log.log(ErrorMessages.translate(ErrorMessages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(pduHeader.getPacketType())));
         throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_BIND_BUT_GOT, Integer.toString(pduHeader.getPacketType())));
      }
      return pduHeader;
   }

   void readBindAck(MarshalReader reader, PduHeader pduHeader)
         throws IOException
   {
      int flowFlag = Dispatch.controlFlag;
      callId = pduHeader.getCallId();
      authLength = pduHeader.getAuthLength();
      maxXmitFrag = reader.readUnsignedShort(decodeString(""), decodeString(""));
      maxRecvFrag = reader.readUnsignedShort(decodeString(""), decodeString(""));
      assocGroupId = reader.readUnsignedInt(decodeString(""), decodeString(""));
      reader.beginStruct(decodeString(""));
      int numctxItems = reader.readUnsignedByte(decodeString(""), decodeString(""));
      reader.readUnsignedByte(decodeString(""), decodeString(""));
      reader.readUnsignedShort(decodeString(""), decodeString(""));
      reader.beginStruct(decodeString(""));
      contextId = reader.readUnsignedShort(decodeString(""), decodeString(""));
      if (reader.readUnsignedByte(decodeString(""), decodeString("")) != 1)
      {
         Log.log(ErrorMessages.RPC_BIND_PROTOCOL_ERROR);
         throw new RuntimeException(ErrorMessages.RPC_BIND_ERROR);
      }
      reader.readUnsignedByte(decodeString(""), decodeString(""));
      reader.beginStruct(decodeString(""));
      transferSyntaxId = reader.readUuid(decodeString(""), decodeString(""));
      reader.readUnsignedInt(decodeString(""), decodeString(""));
      reader.beginStruct(decodeString(""));
      this.interfaceUuid = reader.readUuid(decodeString(""), decodeString(""));
      this.interfaceVersion = (int) reader.readUnsignedInt(decodeString(""), decodeString(""));
      reader.endStruct();
      reader.endStruct();
      reader.endStruct();
      reader.endStruct();
      // Read the remaining context results, then the optional auth trailer
      int contextIndex = 1;
      boolean contextRead = flowFlag == 0;
      while (true)
      {
         int presultCode;
         if (contextRead)
         {
            if (contextIndex < numctxItems)
            {
               contextRead = false;
               continue;
            }
            presultCode = this.authLength;
            if (flowFlag == 0)
            {
               if (presultCode != 0)
               {
                  reader.beginStruct(decodeString(""));
                  reader.readUnsignedByte(decodeString(""), decodeString(""));
                  reader.readUnsignedByte(decodeString(""), decodeString(""));
                  reader.readUnsignedByte(decodeString(""), decodeString(""));
                  reader.readUnsignedByte(decodeString(""), decodeString(""));
                  authContextId = reader.readUnsignedInt(decodeString(""), decodeString(""));
                  reader.skipBytes(7, decodeString(""));
                  reader.align(4);
                  reader.readUnsignedInt(decodeString(""), decodeString(""));
                  flags = reader.readUnsignedInt(decodeString(""), decodeString(""));
                  boolean blnNTLM = false;
                  if ((flags & 0x2000000L) != 0L)
                  {
                     blnNTLM = true;
                     flags &= ~0x2000000L;
                  }
                  int nNTLMDomainOfs = 0;
                  if ((flags & 0x1000L) != 0L)
                  {
                     nNTLMDomainOfs = reader.readUnsignedShort(decodeString(""), decodeString(""));
                     reader.readUnsignedShort(decodeString(""), decodeString(""));
                     reader.readUnsignedInt(decodeString(""), decodeString(""));
                  }
                  int nSubjectNameOfs = 0;
                  if ((flags & 0x2000L) != 0L)
                  {
                     nSubjectNameOfs = reader.readUnsignedShort(decodeString(""), decodeString(""));
                     reader.readUnsignedShort(decodeString(""), decodeString(""));
                     reader.readUnsignedInt(decodeString(""), decodeString(""));
                  }
                  if (blnNTLM)
                  {
                     reader.skipBytes(8, decodeString(""));
                  }
                  reader.skipBytes(nSubjectNameOfs, decodeString(""));
                  reader.skipBytes(nNTLMDomainOfs, decodeString(""));
                  reader.endStruct();
               }
               return;
            }
         }
         else
         {
            reader.beginStruct(decodeString(""));
            reader.readUnsignedShort(decodeString(""), decodeString(""));
            presultCode = reader.readUnsignedByte(decodeString(""), decodeString(""));
         }
         if (presultCode != 1)
         {
            Log.log(ErrorMessages.RPC_BIND_PROTOCOL_ERROR);
            throw new RuntimeException(ErrorMessages.RPC_BIND_ERROR);
         }
         reader.readUnsignedByte(decodeString(""), decodeString(""));
         reader.beginStruct(decodeString(""));
         reader.readUuid(decodeString(""), decodeString(""));
         reader.readUnsignedInt(decodeString(""), decodeString(""));
         reader.beginStruct(decodeString(""));
         reader.readUuid(decodeString(""), decodeString(""));
         reader.readUnsignedInt(decodeString(""), decodeString(""));
         reader.endStruct();
         reader.endStruct();
         reader.endStruct();
         contextIndex++;
         contextRead = true;
      }
   }

   /*
   ** Build a bind pdu
   */
   BindPdu()
   {
   }

   BindPdu(MarshalReader reader)
         throws IOException
   {
      reader.beginStruct(getPduName());
      PduHeader pduHeader = readHeader(reader);
      IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader) InternalInstanciator.getObj(this);
      if (pduHeader.getPacketType() != rpcCommonHeader.getValue(3))
      {
         Log.log(ErrorMessages.translate(ErrorMessages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(pduHeader.getPacketType())));
         throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_BIND_BUT_GOT, Integer.toString(pduHeader.getPacketType())));
      }
      readBindAck(reader, pduHeader);
      reader.endStruct();
   }
   BindPdu(Uuid interfaceUuid, int interfaceVersion, BindContext context, AuthVerifier auth)
   {
      this.interfaceUuid = interfaceUuid;
      this.interfaceVersion = interfaceVersion;
      callId = context.getCallId();
      authContextId = context.getAuthContextId();
      contextId = context.getContextId(interfaceUuid);
      assocGroupId = context.getAssocGroupId();
      this.auth = auth;
   }

   final int getAuthLength()
   {
      return authLength;
   }
   void writeHeader(MarshalWriter writer, long packetLength)
         throws IOException
   {
      IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader) InternalInstanciator.getObj(this);
      PduHeader header = new PduHeader(rpcCommonHeader.getValue(3), 0, packetLength);
      header.write(writer);
   }

   String getPduName()
   {
      return decodeString("");
   }

   final void writeBind(MarshalWriter writer)
         throws IOException
   {
      writer.beginStruct(getPduName());
      writeHeader(writer, callId);
      writer.writeUnsignedShort(
            DEFAULT_MAX_XMIT_FRAG, decodeString(""), decodeString(""));
      writer.writeUnsignedShort(
            DEFAULT_MAX_RECV_FRAG, decodeString(""), decodeString(""));
      writer.writeUnsignedInt(
            assocGroupId, decodeString(""), decodeString(""));
      writer.beginStruct(decodeString(""));
      writer.writeUnsignedByte(1, decodeString(""), decodeString(""));
      writer.writeUnsignedByte(0, decodeString(""), decodeString(""));
      writer.writeUnsignedShort(0, decodeString(""), decodeString(""));
      writer.beginStruct(decodeString(""));
      writer.writeUnsignedShort(
            contextId, decodeString(""), decodeString(""));
      writer.writeUnsignedByte(1, decodeString(""), decodeString(""));
      writer.writeUnsignedByte(0, decodeString(""), decodeString(""));
      writer.beginStruct(decodeString(""));
      writer.writeUuid(interfaceUuid, decodeString(""));
      writer.writeUnsignedInt(
            (long) interfaceVersion, decodeString(""), decodeString(""));
      writer.beginStruct(decodeString(""));
      writer.writeUuid(NDR_TRANSFER_SYNTAX, decodeString(""));
      writer.writeUnsignedInt(
            (long) NDR_SYNTAX_VERSION, decodeString(""), decodeString(""));
      writer.endStruct();
      writer.endStruct();
      writer.endStruct();
      writer.endStruct();
      if (auth != null && (auth instanceof NullAuth) == false)
      {
         writer.beginStruct(decodeString(""));
         writer.writeUnsignedByte(
               AUTH_TYPE_NTLM, decodeString(""), decodeString(""));
         // Authentication level
         writer.writeUnsignedByte(
               2, decodeString(""), decodeString(""));
         // Padding
         writer.writeUnsignedByte(0, decodeString(""), decodeString(""));
         writer.writeUnsignedByte(
               0, decodeString(""), decodeString(""));
         writer.writeUnsignedInt(
               authContextId, decodeString(""), decodeString(""));
         writeBody(writer);
         writer.endStruct();
      }
   }
   void writeBody(MarshalWriter writer)
         throws IOException
   {
      int start = writer.getPosition();
      auth.write(writer);
      authLength = writer.getPosition() - start;
   }
   private static String decodeString(String s)
   {
      char[] c = s.toCharArray();
      int length = c.length;
      int i;
      for (i = 0; i < length; ++i)
      {
         int index = i;
         c[index] = (char) (c[index] ^ ((i % 5) == 0 ? (char) 99 : (i % 5) == 1 ? (char) 85 : (i % 5) == 2 ? (char) 27 : (i % 5) == 3 ? (char) 31 : (char) 60));
      }
      return new String(c);
   }

}
