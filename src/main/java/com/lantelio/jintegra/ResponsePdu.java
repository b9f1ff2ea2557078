/*
 * A request-style PDU whose packet type is common-header value 7. Both constructors hand their
 * arguments to RpcRequestPdu, and the stream constructor passes null as the third argument.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class ResponsePdu extends RpcRequestPdu {

String getPduName() {
  return decode("");
}

int getPacketType() {
  IRpcCommonHeader header = (IRpcCommonHeader)InternalInstanciator.getObj(this);
  return header.getValue(7);
}

ResponsePdu(AlterContextPdu acPdu, long assocGroupId, String secondaryAddress) {
  super(acPdu, assocGroupId, secondaryAddress);
}

ResponsePdu(UnmarshalStream in, PduHeader header) throws IOException {
  super(in, header, null);
}

/**
 * This override is empty, so this type reads no body fields of its own.
 */
void readBody(UnmarshalStream in) throws IOException {}

private static String decode(String s) {
  char[] c = s.toCharArray();
  for (int i = 0, len = c.length; i < len; i++)
    c[i] ^= keyFor(i % 5);
  return new String(c);
}

private static int keyFor(int mod) {
  switch (mod) {
    case 0: return 108;
    case 1: return 18;
    case 2: return 10;
    case 3: return 14;
    default: return 120;
  }
}

}
