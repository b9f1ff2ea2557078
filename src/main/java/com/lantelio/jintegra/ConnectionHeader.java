/*
 * Builds and parses a connection header made of a 16-bit type, a call id and a sequence number.
 * The BindPdu constructor copies the call id, and the stream constructor reads the type, two
 * single bytes and an unsigned 32-bit sequence number. write puts a PduHeader first, then the
 * type, two bytes taken from common-header values 22 and 23, and the constant 5.
 */
package com.lantelio.jintegra;

import java.io.EOFException;
import java.io.IOException;

final class ConnectionHeader implements CommonHeaderSource {

int type;
long callId;
long sequenceNumber;

ConnectionHeader(BindPdu bindPdu, int pduType) {
  callId = bindPdu.getCallId();
  type = pduType;
}

ConnectionHeader(UnmarshalStream in) throws IOException {
  in.beginSection(decode(""));
  type = in.readShort(decode(""), decode(""));
  // If the stream ends after the type, sequenceNumber stays 0 and the section is still closed.
  try {
    in.readByte(decode(""), decode(""));
    in.readByte(decode(""), decode(""));
    sequenceNumber =
        in.readUnsignedInt(decode(""), decode(""));
  }
  catch (EOFException e) {
    // the trailing fields may be absent
  }
  in.endSection();
}

void write(MarshalStream out) throws IOException {
  out.beginSection(decode(""));
  IRpcCommonHeader conn =
      (IRpcCommonHeader)InternalInstanciator.getObj(this);
  new PduHeader(
      conn.getValue(5), conn.getValue(26), callId, 0x14).write(out);
  out.writeInt16(type, decode(""), decode(""));
  out.writeUInt8(conn.getValue(22), decode(""), decode(""));
  out.writeUInt8(conn.getValue(23), decode(""), decode(""));
  out.writeUInt32(5L, decode(""), decode(""));
  out.endSection();
}

private static String decode(String s) {
  char[] c = s.toCharArray();
  for (int i = 0, len = c.length; i < len; i++)
    c[i] ^= keyFor(i % 5);
  return new String(c);
}

private static int keyFor(int mod) {
  switch (mod) {
    case 0: return 31;
    case 1: return 36;
    case 2: return 110;
    case 3: return 56;
    default: return 49;
  }
}

}
