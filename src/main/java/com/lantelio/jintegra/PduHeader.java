package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Common header at the start of every PDU.
 */

final class PduHeader implements CommonHeaderSource  {

private int packetType;

private int flagBits;

private static final int MESSAGE_LENGTH_OFFSET // offset of the first 16-bit length field
    = 8;

private static final int AUTH_LENGTH_OFFSET // offset of the 16-bit auth length field
    = 10;

private static final int CALL_ID_OFFSET // offset of the 32-bit call id
    = 12;

private static final int PFC_FLAGS_INDEX = 3;
private static final int DATA_REP_INDEX = 4;

private int authLength;

int getFragLength() {
  return fragLength;
}

private int fragLength = 72;

private byte[] dataRepresentation = {0x10, 0, 0, 0};

int getAuthLength() {
  return authLength;
}

int getPacketType() {
  return packetType;
}

private long callId;

long getCallId() {
  return callId;
}

/**
 * True if all bits of common header value 27 are set in flagBits.
 */
boolean hasObjectUuid() {
  final IRpcCommonHeader common =
      (IRpcCommonHeader)InternalInstanciator.getObj(this);
  return (flagBits & common.getValue(27)) == common.getValue(27);
}

/**
 * True if any bit of value 27 is set in byte 3 of the header bytes.
 */
static boolean hasObjectUuid(byte[] buf) throws IOException {
  final IRpcCommonHeader a =
      (IRpcCommonHeader)InternalInstanciator.getObj(
          new RpcHeaderRequester());
  return (buf[PFC_FLAGS_INDEX]&a.getValue(27)) != 0;
}

/**
 * Checks the upper four bits of byte 4 of the header bytes.
 */
static boolean isLittleEndian(byte[] buf) {
  if (buf.length<4) {
    int truncated = 1;
  }
  return (buf[DATA_REP_INDEX]&0xf0)!=0;

}

/**
 * Returns byte 2 of the header bytes.
 */
static byte getPacketType(byte[] buf) throws IOException {
  return buf[2];
}

/**
 * Reads the 16-bit length stored at offset 8 of the header bytes.
 */
static int readLength(byte[] buf, boolean littleEndian) throws IOException {
  ByteArrayInputStream bais =
      new ByteArrayInputStream(buf, MESSAGE_LENGTH_OFFSET, 2);
  UnmarshalStream in = new UnmarshalStream(littleEndian, bais, null);
  return in.readShort(null, null);
}

/**
 * Reads the 32-bit value stored at offset 12 of the header bytes.
 */
static long readCallId(byte[] buf, boolean littleEndian) throws IOException {
  return UnmarshalStream.decodeUnsignedInt(
      littleEndian, buf, CALL_ID_OFFSET);
}

static boolean isLastFragment(byte[] buf)
    throws IOException {
  final IRpcCommonHeader b =
      (IRpcCommonHeader)InternalInstanciator.getObj(
          new RpcHeaderRequester());
  return (buf[PFC_FLAGS_INDEX]&b.getValue(25)) != 0;
}

/**
 * Writes the two 16-bit length fields into the header bytes.
 *
 * @param buf the message to which the lengths are written
 * @param messageLength value written at offset 8
 * @param authLength value written at offset 10
 */
static void writeLengths(byte[] buf, int messageLength, int authLength, boolean littleEndian) throws IOException {
  MarshalStream out = new MarshalStream(littleEndian, null);
  out.writeInt16(messageLength, null, null);
  out.writeInt16(authLength, null, null);
  byte[] values = out.snapshotBytes();
  System.arraycopy(values, 0, buf, MESSAGE_LENGTH_OFFSET, 2);
  System.arraycopy(values, 2, buf, AUTH_LENGTH_OFFSET, 2);
}

/**
 * Creates a header with fragLength and authLength set to 0.
 */
PduHeader(int packetType, int flagBits, long callId) throws IOException {
  this(packetType, flagBits, callId, 0, 0);
}

PduHeader(int packetType, int flagBits, long callId, int fragLength) throws IOException {
  this(packetType, flagBits, callId, fragLength, 0);
}

PduHeader(int packetType, int flagBits, long callId, int fragLength, int authLength) throws IOException {
  this.packetType = packetType;
  this.flagBits = flagBits;
  this.fragLength = fragLength;
  this.authLength = authLength;
  this.callId = callId;
}

final void write(MarshalStream out) throws IOException {
  out.beginSection(decode(""));
  IRpcCommonHeader header =
      (IRpcCommonHeader)InternalInstanciator.getObj(this);
  out.writeUInt8(header.getValue(22), decode(""), decode(""));
  out.writeUInt8(header.getValue(23), decode(""), decode(""));
  out.writeUInt8(packetType, decode(""), decode(""));
  out.writeUInt8(flagBits, decode(""), decode(""));
  out.writeBytes(dataRepresentation, 0, 4, decode(""));
  out.writeInt16(fragLength, decode(""), decode(""));
  out.writeInt16(authLength, decode(""), decode(""));
  if (packetType!=header.getValue(8))
    out.writeUInt32(callId, decode(""), decode(""));
  out.endSection();
}

PduHeader(UnmarshalStream in) throws IOException {
  in.beginSection(decode(""));
  in.readByte(decode(""), decode(""));
  in.readByte(decode(""), decode(""));
  packetType=in.readByte(decode(""), decode(""));
  flagBits = in.readByte(decode(""), decode(""));
  in.readFully(dataRepresentation, decode(""));
  fragLength=in.readShort(decode(""), decode(""));
  authLength = in.readShort(decode(""), decode(""));
  callId = in.readUnsignedInt(decode(""), decode(""));
  in.endSection();
}

private static String decode(String s) {
  char[] c = s.toCharArray();
  for (int i = 0, len = c.length; i < len; i++)
    c[i] ^= keyFor(i % 5);
  return new String(c);
}

private static int keyFor(int mod) {
  switch (mod) {
    case 0: return 92;
    case 1: return 40;
    case 2: return 18;
    case 3: return 122;
    default: return 82;
  }
}

}
