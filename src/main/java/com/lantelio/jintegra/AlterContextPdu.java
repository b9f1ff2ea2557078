/*
 * Alter-context variant of the bind PDU: it reuses BindPdu's fields and bind-ack parser but writes
 * a different packet type in the header and has its own body writer. Outgoing instances are built
 * through BindPdu with no auth verifier. Incoming ones parse a reply whose header the caller has
 * already read.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/*
** An Alter Context Request pdu
*/
final class AlterContextPdu extends BindPdu
{

   /**
    * Same as BindPdu.writeHeader except that the packet type comes from slot 6 of the
    * common-header table instead of slot 3.
    */
   void writeHeader(MarshalStream writer, long callId)
         throws IOException
   {
      IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader) InternalInstanciator.getObj(this);
      PduHeader header = new PduHeader(rpcCommonHeader.getValue(6), 0, callId);
      header.write(writer);
   }

   String getPduName()
   {
      return decodeString3("");
   }

   /*
   ** Pdu body
   */
   void writeBody(MarshalStream writer)
         throws IOException
   {
      writer.beginSection(decodeString3(""));
      int start = writer.position;
      writer.writeAsciiString(
            decodeString3(""), decodeString3(""));
      writer.writeUInt8(0, decodeString3(""), decodeString3(""));
      writer.writeUInt32(
            3L, decodeString3(""), decodeString3(""));
      // This is a fixed 52-byte block, all zero except offset 40, which holds 0x17.
      byte[] emptyTransferSyntaxId = new byte[52];
      emptyTransferSyntaxId[40] = 0x17;
      writer.writeBytes(
            emptyTransferSyntaxId, 0, emptyTransferSyntaxId.length, decodeString3(""));
      writer.endSection();
      // Only bytes written after start are counted, so the section opening is excluded; the
      // 52-byte block alone adds 52.
      authLength = writer.position - start;
   }

   /*
   ** Build an alter context request pdu
   */
   AlterContextPdu(Uuid interfaceUuid, int interfaceVersion, BindContext context)
   {
      // Passing a null verifier makes BindPdu.writeBind skip its auth-trailer block for these
      // instances.
      super(
            interfaceUuid, interfaceVersion, context, null);
   }

   AlterContextPdu(UnmarshalStream reader, PduHeader pduHeader)
         throws IOException
   {
      // The no-argument BindPdu constructor runs first, so every field stays at its default until
      // readBindAck fills it.
      reader.beginSection(getPduName());
      readBindAck(reader, pduHeader);
      reader.endSection();
   }
   /**
    * XORs each char with a key picked by index modulo 5, cycling 30, 99, 13, 117, 41; for example,
    * index 7 gives 7 % 5 = 2 and so key 13.
    */
   private static String decodeString3(String s)
   {
      char[] c = s.toCharArray();
      int length = c.length;
      int i;
      for (i = 0; i < length; ++i)
      {
         int index = i;
         c[index] = (char) (c[index] ^ ((i % 5) == 0 ? 30 : (i % 5) == 1 ? (char) 99 : (i % 5) == 2 ? 13 : (i % 5) == 3 ? (char) 117 : 41));
      }
      return new String(c);
   }

}
