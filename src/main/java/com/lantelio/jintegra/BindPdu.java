/*
 * Builds and parses bind PDUs for a connection-oriented RPC exchange. The four-argument
 * constructor copies call, context and association identifiers from a BindContext. writeBind then
 * emits the header, fragment sizes, one presentation context offering NDR_TRANSFER_SYNTAX, and an
 * auth trailer filled by writeBody when a non-NullAuth verifier is present. The reading side (the
 * stream constructor, readHeader and readBindAck) checks the packet type and pulls fragment sizes,
 * association group, the first context result and an optional auth trailer into fields.
 * RpcRequestPdu copies these fields through the getters when it builds the follow-up request.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/*
** A Bind Request pdu
*/
class BindPdu implements InternallyInstanciated
{

   /**
    * This transfer syntax, with NDR_SYNTAX_VERSION, is written into the single presentation
    * context of every outgoing bind.
    */
   private static final Uuid NDR_TRANSFER_SYNTAX = new Uuid(decodeString(""));
   /**
    * These are the fragment sizes writeBind sends. Values read back from a peer go into
    * maxXmitFrag and maxRecvFrag instead.
    */
   private static final int DEFAULT_MAX_XMIT_FRAG = 5840;
   private static final int DEFAULT_MAX_RECV_FRAG = 5840;
   private static final int NDR_SYNTAX_VERSION = 2;
   /**
    * This is the first byte of the bind auth trailer; RpcRequestPdu writes the same value, 10,
    * literally.
    */
   static final int AUTH_TYPE_NTLM = 0xA;
   private Uuid interfaceUuid;
   private int interfaceVersion;
   private long assocGroupId;
   private long callId;
   /**
    * This is set only by the building constructor. When it is null or a NullAuth, writeBind writes
    * no trailer.
    */
   private AuthVerifier auth;
   private long authContextId;
   /**
    * This comes from BindContext per interface UUID when building, and from the first context
    * result when reading.
    */
   private int contextId;

   /**
    * When sending, writeBody sets this to the measured trailer body size. When reading, it is
    * copied from the header, and readBindAck treats a nonzero value as the sign that a trailer
    * follows.
    */
   int authLength = 0;

   /**
    * These four are filled only by readBindAck and stay at their defaults on a freshly built
    * request.
    */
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

   /**
    * Reads the common header and rejects any packet type other than slot 3 of the common-header
    * table: it logs the error first, then throws an unchecked exception.
    */
   PduHeader readHeader(UnmarshalStream reader)
         throws IOException
   {
      PduHeader pduHeader = new PduHeader(reader);
      IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader) InternalInstanciator.getObj(this);
      if (pduHeader.getPacketType() != rpcCommonHeader.getValue(3))
      {
         Log.logError(ErrorMessages.translate(ErrorMessages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(pduHeader.getPacketType())));
         throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_BIND_BUT_GOT, Integer.toString(pduHeader.getPacketType())));
      }
      return pduHeader;
   }

   /**
    * The caller must already have consumed the header and must pass it in, since the call id and
    * auth length are taken from it rather than from the stream.
    */
   void readBindAck(UnmarshalStream reader, PduHeader pduHeader)
         throws IOException
   {
      // This is a snapshot of the global Dispatch.controlFlag. When it is 0, the loop below reads
      // the remaining context results and then parses the auth trailer if authLength is nonzero.
      int flowFlag = Dispatch.controlFlag;
      callId = pduHeader.getCallId();
      authLength = pduHeader.getAuthLength();
      maxXmitFrag = reader.readUnsignedShort(decodeString(""), decodeString(""));
      maxRecvFrag = reader.readUnsignedShort(decodeString(""), decodeString(""));
      assocGroupId = reader.readUnsignedInt(decodeString(""), decodeString(""));
      reader.beginSection(decodeString(""));
      // The count of context results; the first is parsed inline below and the loop handles the
      // rest.
      int numctxItems = reader.readUnsignedByte(decodeString(""), decodeString(""));
      reader.readUnsignedByte(decodeString(""), decodeString(""));
      reader.readUnsignedShort(decodeString(""), decodeString(""));
      reader.beginSection(decodeString(""));
      contextId = reader.readUnsignedShort(decodeString(""), decodeString(""));
      // The first result byte must equal 1; anything else is logged and raised as an unchecked
      // bind error.
      if (reader.readUnsignedByte(decodeString(""), decodeString("")) != 1)
      {
         Log.logError(ErrorMessages.RPC_BIND_PROTOCOL_ERROR);
         throw new RuntimeException(ErrorMessages.RPC_BIND_ERROR);
      }
      reader.readUnsignedByte(decodeString(""), decodeString(""));
      reader.beginSection(decodeString(""));
      // The transfer syntax and the interface UUID/version stored here come only from the first
      // result and overwrite any values set when building.
      transferSyntaxId = reader.readUUID(decodeString(""), decodeString(""));
      reader.readUnsignedInt(decodeString(""), decodeString(""));
      reader.beginSection(decodeString(""));
      this.interfaceUuid = reader.readUUID(decodeString(""), decodeString(""));
      this.interfaceVersion = (int) reader.readUnsignedInt(decodeString(""), decodeString(""));
      // These four calls close, in reverse order, the sections opened for the result list, the
      // first result and its two nested syntax blocks.
      reader.endSection();
      reader.endSection();
      reader.endSection();
      reader.endSection();
      // Read the remaining context results, then the optional auth trailer
      int contextIndex = 1;
      // With the flag at 0 and numctxItems = 3, the loop reads results 2 and 3 as contextIndex
      // moves 1→2→3, then falls through to the trailer step. With 0 or 1 items, it goes straight
      // to the trailer step.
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
            // After the last result, presultCode is reused to hold authLength, so a zero length
            // skips the trailer and returns at once.
            presultCode = this.authLength;
            if (flowFlag == 0)
            {
               if (presultCode != 0)
               {
                  reader.beginSection(decodeString(""));
                  reader.readUnsignedByte(decodeString(""), decodeString(""));
                  reader.readUnsignedByte(decodeString(""), decodeString(""));
                  reader.readUnsignedByte(decodeString(""), decodeString(""));
                  reader.readUnsignedByte(decodeString(""), decodeString(""));
                  authContextId = reader.readUnsignedInt(decodeString(""), decodeString(""));
                  // Seven bytes are skipped and the stream is then aligned to 4 before the flags
                  // word is read.
                  reader.skipBytes(7);
                  reader.align(4);
                  reader.readUnsignedInt(decodeString(""), decodeString(""));
                  flags = reader.readUnsignedInt(decodeString(""), decodeString(""));
                  boolean blnNTLM = false;
                  // Bit 0x2000000 only marks that 8 extra bytes follow at the end; it is cleared
                  // so the stored flags never contain it.
                  if ((flags & 0x2000000L) != 0L)
                  {
                     blnNTLM = true;
                     flags &= ~0x2000000L;
                  }
                  int nNTLMDomainOfs = 0;
                  // Bits 0x1000 and 0x2000 each add an 8-byte descriptor whose first 16-bit value
                  // is a byte count skipped at the end. For example, flags 0x3000 with counts 12
                  // and 20 read both descriptors, then skip 20 and then 12.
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
                     reader.skipBytes(8);
                  }
                  // The subject-name bytes are skipped before the domain bytes, matching the order
                  // in which they follow the descriptors.
                  reader.skipBytes(nSubjectNameOfs);
                  reader.skipBytes(nNTLMDomainOfs);
                  reader.endSection();
               }
               return;
            }
         }
         else
         {
            // Each extra result starts with a 16-bit value, then the result byte, which is checked
            // below like the first one.
            reader.beginSection(decodeString(""));
            reader.readUnsignedShort(decodeString(""), decodeString(""));
            presultCode = reader.readUnsignedByte(decodeString(""), decodeString(""));
         }
         if (presultCode != 1)
         {
            Log.logError(ErrorMessages.RPC_BIND_PROTOCOL_ERROR);
            throw new RuntimeException(ErrorMessages.RPC_BIND_ERROR);
         }
         // The rest of each extra result is read only to advance the stream; its UUIDs and
         // versions are discarded.
         reader.readUnsignedByte(decodeString(""), decodeString(""));
         reader.beginSection(decodeString(""));
         reader.readUUID(decodeString(""), decodeString(""));
         reader.readUnsignedInt(decodeString(""), decodeString(""));
         reader.beginSection(decodeString(""));
         reader.readUUID(decodeString(""), decodeString(""));
         reader.readUnsignedInt(decodeString(""), decodeString(""));
         reader.endSection();
         reader.endSection();
         reader.endSection();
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

   /**
    * Unlike AlterContextPdu's reading constructor, this one consumes the header itself before
    * parsing the ack body.
    */
   BindPdu(UnmarshalStream reader)
         throws IOException
   {
      reader.beginSection(getPduName());
      PduHeader pduHeader = readHeader(reader);
      IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader) InternalInstanciator.getObj(this);
      if (pduHeader.getPacketType() != rpcCommonHeader.getValue(3))
      {
         Log.logError(ErrorMessages.translate(ErrorMessages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(pduHeader.getPacketType())));
         throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_BIND_BUT_GOT, Integer.toString(pduHeader.getPacketType())));
      }
      readBindAck(reader, pduHeader);
      reader.endSection();
   }
   /**
    * Only identifiers are set here; the fragment sizes, flags and transfer syntax fields stay at
    * their defaults.
    */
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
   /**
    * This is virtual, so writeBind emits AlterContextPdu's packet type when called on that
    * subclass.
    */
   void writeHeader(MarshalStream writer, long callId)
         throws IOException
   {
      IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader) InternalInstanciator.getObj(this);
      PduHeader header = new PduHeader(rpcCommonHeader.getValue(3), 0, callId);
      header.write(writer);
   }

   /**
    * This is the outer section label used by both writeBind and the reading constructor, and
    * subclasses override it.
    */
   String getPduName()
   {
      return decodeString("");
   }

   final void writeBind(MarshalStream writer)
         throws IOException
   {
      writer.beginSection(getPduName());
      // The header carries the call id copied from BindContext at construction.
      writeHeader(writer, callId);
      writer.writeInt16(
            DEFAULT_MAX_XMIT_FRAG, decodeString(""), decodeString(""));
      writer.writeInt16(
            DEFAULT_MAX_RECV_FRAG, decodeString(""), decodeString(""));
      writer.writeUInt32(
            assocGroupId, decodeString(""), decodeString(""));
      writer.beginSection(decodeString(""));
      // This opens the context list with a count byte of 1, then a zero byte and a zero 16-bit
      // value.
      writer.writeUInt8(1, decodeString(""), decodeString(""));
      writer.writeUInt8(0, decodeString(""), decodeString(""));
      writer.writeInt16(0, decodeString(""), decodeString(""));
      writer.beginSection(decodeString(""));
      writer.writeInt16(
            contextId, decodeString(""), decodeString(""));
      writer.writeUInt8(1, decodeString(""), decodeString(""));
      writer.writeUInt8(0, decodeString(""), decodeString(""));
      writer.beginSection(decodeString(""));
      writer.writeUuid(interfaceUuid, decodeString(""));
      writer.writeUInt32(
            interfaceVersion, decodeString(""), decodeString(""));
      writer.beginSection(decodeString(""));
      writer.writeUuid(NDR_TRANSFER_SYNTAX, decodeString(""));
      writer.writeUInt32(
            NDR_SYNTAX_VERSION, decodeString(""), decodeString(""));
      writer.endSection();
      writer.endSection();
      writer.endSection();
      writer.endSection();
      // When auth is null or a NullAuth, writeBody is never reached, so authLength stays 0 for
      // this PDU.
      if (auth != null && (auth instanceof NullAuth) == false)
      {
         writer.beginSection(decodeString(""));
         writer.writeUInt8(
               AUTH_TYPE_NTLM, decodeString(""), decodeString(""));
         // Authentication level
         writer.writeUInt8(
               2, decodeString(""), decodeString(""));
         // Padding
         writer.writeUInt8(0, decodeString(""), decodeString(""));
         writer.writeUInt8(
               0, decodeString(""), decodeString(""));
         writer.writeUInt32(
               authContextId, decodeString(""), decodeString(""));
         // This is a virtual call: for BindPdu it writes the verifier's negotiate message, and
         // subclasses may write their own body.
         writeBody(writer);
         writer.endSection();
      }
   }
   void writeBody(MarshalStream writer)
         throws IOException
   {
      int start = writer.position;
      auth.writeNegotiateMessage(writer);
      // authLength becomes exactly the number of bytes the verifier wrote, excluding the 8-byte
      // trailer header above.
      authLength = writer.position - start;
   }
   /**
    * XORs each char with a key picked by index modulo 5, cycling 99, 85, 27, 31, 60.
    */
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
