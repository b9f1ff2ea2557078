package com.lantelio.jintegra;

import java.io.EOFException;
import java.io.IOException;

final class ConnectionHeader implements CommonHeaderSource {

int type;
long timestamp;
long sequenceNumber;

ConnectionHeader(BindPdu bindPdu, int pduType) {
  timestamp = bindPdu.getCallId();
  type = pduType;
}

ConnectionHeader(UnmarshalStream in) throws IOException {
  in.begin(decode(""));
  type = in.readShort(decode(""), decode(""));
  try {
    in.readByte(decode(""), decode(""));
    in.readByte(decode(""), decode(""));
    sequenceNumber =
        in.readUnsignedInt(decode(""), decode(""));
  }
  catch (EOFException e) {
    // the trailing fields may be absent
  }
  in.end();
}

void write(MarshalStream out) throws IOException {
  out.begin(decode(""));
  IRpcCommonHeader conn =
      (IRpcCommonHeader)InternalInstanciator.getObj(this);
  new PduHeader(
      conn.getValue(5), conn.getValue(26), timestamp, 0x14).write(out);
  out.writeShort(type, decode(""), decode(""));
  out.writeByte(conn.getValue(22), decode(""), decode(""));
  out.writeByte(conn.getValue(23), decode(""), decode(""));
  out.writeUnsignedInt(5L, decode(""), decode(""));
  out.end();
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
