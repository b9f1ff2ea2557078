package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Common header at the start of every PDU.
 */

final class PduHeader implements CommonHeaderSource  {

private int messageLength;

private int flagBits;

private static final int MESSAGE_LENGTH_OFFSET // offset of the first 16-bit length field
    = 8;

private static final int SECOND_LENGTH_OFFSET // offset of the second 16-bit length field
    = 10;

private static final int CAUSALITY_OFFSET // offset of the 32-bit value read by readTimestamp
    = 12;

private static final int FLAGS_BYTE_A_INDEX = 3;
private static final int FLAGS_BYTE_B_INDEX = 4;

private int flags;

int getHeaderLength() {
  return headerLength;
}

private int headerLength = 72;

private byte[] reserved = {0x10, 0, 0, 0};

int getFlags() {
  return flags;
}

int getMessageLength() {
  return messageLength;
}

private long causalityId;

long getCausalityId() {
  return causalityId;
}

/**
 * True if all bits of common header value 27 are set in flagBits.
 */
boolean hasFlagSet() {
  final IRpcCommonHeader common =
      (IRpcCommonHeader)InternalInstanciator.getObj(this);
  return (flagBits & common.getValue(27)) == common.getValue(27);
}

/**
 * True if any bit of value 27 is set in byte 3 of the header bytes.
 */
static boolean isFlagSet(byte[] buf) throws IOException {
  final IRpcCommonHeader a =
      (IRpcCommonHeader)InternalInstanciator.getObj(
          new RpcHeaderRequester());
  return (buf[FLAGS_BYTE_A_INDEX]&a.getValue(27)) != 0;
}

/**
 * Checks the upper four bits of byte 4 of the header bytes.
 */
static boolean isTruncated(byte[] buf) {
  if (buf.length<4) {
    int truncated = 1;
  }
  return (buf[FLAGS_BYTE_B_INDEX]&0xf0)!=0;

}

/**
 * Returns byte 2 of the header bytes.
 */
static byte getSecondByte(byte[] buf) throws IOException {
  return buf[2];
}

/**
 * Reads the 16-bit length stored at offset 8 of the header bytes.
 */
static int readLength(byte[] buf, boolean jintegra11) throws IOException {
  ByteArrayInputStream bais =
      new ByteArrayInputStream(buf, MESSAGE_LENGTH_OFFSET, 2);
  UnmarshalStream in = new UnmarshalStream(jintegra11, bais, null);
  return in.readShort(null, null);
}

/**
 * Reads the 32-bit value stored at offset 12 of the header bytes.
 */
static long readTimestamp(byte[] buf, boolean jintegra11) throws IOException {
  return UnmarshalStream.decodeUnsignedInt(
      jintegra11, buf, CAUSALITY_OFFSET);
}

static boolean hasExtraFlag(byte[] buf)
    throws IOException {
  final IRpcCommonHeader b =
      (IRpcCommonHeader)InternalInstanciator.getObj(
          new RpcHeaderRequester());
  return (buf[FLAGS_BYTE_A_INDEX]&b.getValue(25)) != 0;
}

/**
 * Writes the two 16-bit length fields into the header bytes.
 *
 * @param buf the message to which the lengths are written
 * @param messageLength value written at offset 8
 * @param streamPayloadLength value written at offset 10
 */
static void writeLengths(byte[] buf, int messageLength, int streamPayloadLength, boolean jintegra11) throws IOException {
  MarshalStream out = new MarshalStream(jintegra11, null);
  out.writeInt16(messageLength, null, null);
  out.writeInt16(streamPayloadLength, null, null);
  byte[] values = out.snapshotBytes();
  System.arraycopy(values, 0, buf, MESSAGE_LENGTH_OFFSET, 2);
  System.arraycopy(values, 2, buf, SECOND_LENGTH_OFFSET, 2);
}

/**
 * Creates a header with headerLength and flags set to 0.
 */
PduHeader(int t, int flagBits, long causalityId) throws IOException {
  this(t, flagBits, causalityId, 0, 0);
}

PduHeader(int t, int flagBits, long causalityId, int headerLength) throws IOException {
  this(t, flagBits, causalityId, headerLength, 0);
}

PduHeader(int t, int flagBits, long causalityId, int headerLength, int flags) throws IOException {
  messageLength = t;
  this.flagBits = flagBits;
  this.headerLength = headerLength;
  this.flags = flags;
  this.causalityId = causalityId;
}

final void write(MarshalStream out) throws IOException {
  out.beginSection(decode(""));
  IRpcCommonHeader header =
      (IRpcCommonHeader)InternalInstanciator.getObj(this);
  out.writeUInt8(header.getValue(22), decode(""), decode(""));
  out.writeUInt8(header.getValue(23), decode(""), decode(""));
  out.writeUInt8(messageLength, decode(""), decode(""));
  out.writeUInt8(flagBits, decode(""), decode(""));
  out.writeBytes(reserved, 0, 4, decode(""));
  out.writeInt16(headerLength, decode(""), decode(""));
  out.writeInt16(flags, decode(""), decode(""));
  if (messageLength!=header.getValue(8))
    out.writeUInt32(causalityId, decode(""), decode(""));
  out.endSection();
}

PduHeader(UnmarshalStream in) throws IOException {
  in.beginSection(decode(""));
  in.readByte(decode(""), decode(""));
  in.readByte(decode(""), decode(""));
  messageLength=in.readByte(decode(""), decode(""));
  flagBits = in.readByte(decode(""), decode(""));
  in.readFully(reserved, decode(""));
  headerLength=in.readShort(decode(""), decode(""));
  flags = in.readShort(decode(""), decode(""));
  causalityId = in.readUnsignedInt(decode(""), decode(""));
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
