/*
 * Reads and writes an authentication header that follows a PduHeader. The reading constructor
 * skips a 4-byte field, four single bytes and a 32-bit value, then an 8-byte field. It checks the
 * message type and walks a table of field descriptors before reading the domain, user and
 * workstation strings and the two response byte arrays. write emits a PduHeader, 8 zero bytes, a
 * short prefix holding authContextId and the message written by auth, and it stores that message's
 * byte count in length.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class RequestHeader implements CommonHeaderSource {

byte[] lmResponse;

byte[] ntResponse;

AuthVerifier auth;

long authContextId;

String domainName;
String userName;
String workstation;

int length;

int getLength() {
  return length;
}

RequestHeader(AuthVerifier auth, long authContextId) {
  this.auth = auth;
  this.authContextId = authContextId;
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
  // For any type other than 3, the error is logged and the constructor returns early, leaving the
  // three sections open and every string and response field null.
  if (messageType!=3) {
    Log.logError(ErrorMessages.translate(ErrorMessages.UNEXPECTED_MESSAGE_TYPE_IN_SPDU,
        Long.toString(messageType)));
    return;
  }
  // Each descriptor is a 16-bit length, a skipped 16-bit value and a 32-bit offset. Only the
  // domain offset is kept, and checkLength throws IOException on a negative length.
  int lmLength = checkLength(in.readShort(decode(""), decode("")));
  in.readShort(decode(""), decode(""));
  in.readUnsignedInt(decode(""), decode(""));
  int ntLength = checkLength(in.readShort(decode(""), decode("")));
  in.readShort(decode(""), decode(""));
  in.readUnsignedInt(decode(""), decode(""));
  int domainNameLen = checkLength(in.readShort(decode(""), decode("")));
  in.readShort(decode(""), decode(""));
  long domainOffset = in.readUnsignedInt(decode(""), decode(""));
  int userNameLen = checkLength(in.readShort(decode(""), decode("")));
  in.readShort(decode(""), decode(""));
  in.readUnsignedInt(decode(""), decode(""));
  int workstationLen = checkLength(in.readShort(decode(""), decode("")));
  in.readShort(decode(""), decode(""));
  in.readUnsignedInt(decode(""), decode(""));
  // A domain offset of 52 equals the 8-byte field, the 4-byte type and five 8-byte descriptors, so
  // no session key descriptor or flags follow, and unicode then stays true.
  boolean noSessionKey = (domainOffset==52);
  int sessionKeyLength = 0;
  long negotiateFlags=0;
  if (!noSessionKey) {
    sessionKeyLength = checkLength(in.readShort(decode(""), decode("")));
    in.readShort(decode(""), decode(""));
    in.readUnsignedInt(decode(""), decode(""));
    negotiateFlags = in.readUnsignedInt(decode(""), decode(""));
    unicode=(negotiateFlags&1)==0;
  }
  // rPad is the auth length left after 64 fixed bytes and the five variable fields. Auth length
  // 200 with lengths 24, 24, 12, 8 and 16 gives 200-64-84 = 52, and any positive rPad skips
  // exactly 16 bytes below.
  int rPad = header.getAuthLength() - 64
      - lmLength - ntLength - domainNameLen - userNameLen - workstationLen;
  if ((negotiateFlags&0x2000000)!=0) {
    in.readString(8, decode(""));
    rPad -= 8;
  }
  if (rPad>0)
    in.readFully(new byte[16], decode(""));
  // unicode is true when bit 0 of the flags is clear. In that case readString takes the byte
  // length; otherwise readChars takes half of it as a character count.
  domainName = unicode
      ? in.readString(domainNameLen, decode(""))
      : in.readChars(decode(""), domainNameLen/2);
  userName = unicode
      ? in.readString(userNameLen, decode(""))
      : in.readChars(decode(""), userNameLen/2);
  workstation = unicode
      ? in.readString(workstationLen, decode(""))
      : in.readChars(decode(""), workstationLen/2);
  lmResponse = new byte[lmLength];
  in.readFully(lmResponse, decode(""));
  ntResponse = new byte[ntLength];
  in.readFully(ntResponse, decode(""));
  if (!noSessionKey)
    in.readFully(new byte[sessionKeyLength], decode(""));
  in.endSection();
  in.endSection();
  in.endSection();
}

final void write(MarshalStream out) throws IOException {
  out.beginSection(decode(""));
  IRpcCommonHeader header =
      (IRpcCommonHeader)InternalInstanciator.getObj(this);
  // Packet type value 8 makes PduHeader.write leave out the call id.
  new PduHeader(header.getValue(8), 0, 0).write(out);
  out.writeBytes(new byte[8], 0, 8, decode(""));
  out.beginSection(decode(""));
  out.writeUInt8(10, decode(""), decode(""));
  out.writeUInt8(2, decode(""), decode(""));
  out.writeUInt8(0, decode(""), decode(""));
  out.writeUInt8(0, decode(""), decode(""));
  out.writeUInt32(authContextId, decode(""), decode(""));
  // length is the number of bytes of the AUTHENTICATE message
  int pLength = out.buffer.size();
  auth.writeAuthenticateMessage(out);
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
