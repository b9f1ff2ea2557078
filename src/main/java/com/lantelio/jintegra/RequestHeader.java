package com.lantelio.jintegra;

import java.io.IOException;

final class RequestHeader implements CommonHeaderSource {

byte[] headerBytes;

byte[] bodyBytes;

AuthVerifier body;

long sessionId;

String hostName;
String domainName;
String serverName;

int length;

int getLength() {
  return length;
}

RequestHeader(AuthVerifier b, long instanceId) {
  body = b;
  sessionId = instanceId;
}

RequestHeader(UnmarshalStream in, PduHeader header) throws IOException {
  in.beginSection(decode(""));
  in.readFully(new byte[4], decode(""));
  boolean unicode=true;
  in.beginSection(decode(""));
  in.readByte(decode(""), decode(""));
  in.readByte(decode(""), decode(""));
  in.readByte(decode(""), decode(""));
  in.readByte(decode(""), decode(""));
  in.readUnsignedInt(decode(""), decode(""));
  in.beginSection(decode(""));
  in.readFully(new byte[8], decode(""));
  long messageType = in.readUnsignedInt(decode(""), decode(""));
  if (messageType!=3) {
    Log.logError(ErrorMessages.translate(ErrorMessages.UNEXPECTED_MESSAGE_TYPE_IN_SPDU,
        Long.toString(messageType)));
    return;
  }
  int headerLength = checkLength(in.readShort(decode(""), decode("")));
  in.readShort(decode(""), decode(""));
  in.readUnsignedInt(decode(""), decode(""));
  int bodyLength = checkLength(in.readShort(decode(""), decode("")));
  in.readShort(decode(""), decode(""));
  in.readUnsignedInt(decode(""), decode(""));
  int hostNameLen = checkLength(in.readShort(decode(""), decode("")));
  in.readShort(decode(""), decode(""));
  long domainType = in.readUnsignedInt(decode(""), decode(""));
  int domainNameLen = checkLength(in.readShort(decode(""), decode("")));
  in.readShort(decode(""), decode(""));
  in.readUnsignedInt(decode(""), decode(""));
  int serverNameLen = checkLength(in.readShort(decode(""), decode("")));
  in.readShort(decode(""), decode(""));
  in.readUnsignedInt(decode(""), decode(""));
  boolean noString = (domainType==52);
  int body2Length = 0;
  long ac=0;
  if (!noString) {
    body2Length = checkLength(in.readShort(decode(""), decode("")));
    in.readShort(decode(""), decode(""));
    in.readUnsignedInt(decode(""), decode(""));
    ac = in.readUnsignedInt(decode(""), decode(""));
    unicode=(ac&1)==0;
  }
  int rPad = header.getAuthLength() - 64
      - headerLength - bodyLength - hostNameLen - domainNameLen - serverNameLen;
  if ((ac&0x2000000)!=0) {
    in.readString(8, decode(""));
    rPad -= 8;
  }
  if (rPad>0)
    in.readFully(new byte[16], decode(""));
  hostName = unicode
      ? in.readString(hostNameLen, decode(""))
      : in.readChars(decode(""), hostNameLen/2);
  domainName = unicode
      ? in.readString(domainNameLen, decode(""))
      : in.readChars(decode(""), domainNameLen/2);
  serverName = unicode
      ? in.readString(serverNameLen, decode(""))
      : in.readChars(decode(""), serverNameLen/2);
  headerBytes = new byte[headerLength];
  in.readFully(headerBytes, decode(""));
  bodyBytes = new byte[bodyLength];
  in.readFully(bodyBytes, decode(""));
  if (!noString)
    in.readFully(new byte[body2Length], decode(""));
  in.endSection();
  in.endSection();
  in.endSection();
}

final void write(MarshalStream out) throws IOException {
  out.beginSection(decode(""));
  IRpcCommonHeader header =
      (IRpcCommonHeader)InternalInstanciator.getObj(this);
  new PduHeader(header.getValue(8), 0, 0).write(out);
  out.writeBytes(new byte[8], 0, 8, decode(""));
  out.beginSection(decode(""));
  out.writeUInt8(10, decode(""), decode(""));
  out.writeUInt8(2, decode(""), decode(""));
  out.writeUInt8(0, decode(""), decode(""));
  out.writeUInt8(0, decode(""), decode(""));
  out.writeUInt32(sessionId, decode(""), decode(""));
  // length is the number of bytes written by the body
  int pLength = out.buffer.size();
  body.writeAuthenticateMessage(out);
  length = out.buffer.size()-pLength;
  out.endSection();
  out.endSection();
}

private static int checkLength(int len) throws IOException {
  if (len < 0)
    throw new IOException("Invalid length " + len);
  return len;
}

private static String decode(String s) {
  char[] c = s.toCharArray();
  for (int i = 0, len = c.length; i < len; i++)
    c[i] ^= keyFor(i % 5);
  return new String(c);
}

private static int keyFor(int mod) {
  switch (mod) {
    case 0: return 51;
    case 1: return 22;
    case 2: return 34;
    case 3: return 14;
    default: return 5;
  }
}

}
