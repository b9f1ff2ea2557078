/*
 * Checks a domain, user and password against a server over a NetBIOS session on TCP port 139 by
 * building SMB packets by hand. validate sets the order: a constructor connects and sends the
 * session request, negotiate sends a negotiate request and returns the server's 8-byte challenge,
 * a PureAuth verifier turns that challenge into NT and LM responses, and verifyResponse sends them
 * in a session setup request and reports whether the server status was zero. Each outgoing packet
 * is built in a MarshalStream, snapshotted, then patched in place for its lengths before it is
 * written. All these steps share one socket, which verifyResponse closes and clears when it
 * finishes.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class NTLMAuthenticate {
   /**
    * Opened by the constructor and set to null by close and at the end of verifyResponse, so one
    * instance serves a single validation.
    */
   private Socket socket;
   /**
    * Taken from the shared sessionCounter once the server accepts the session request.
    */
   private short sessionId = 0;
   /**
    * When non-null, every outgoing packet is hex dumped here through NDRStream.dumpBytes, and it
    * is passed to each MarshalStream and UnmarshalStream.
    */
   PrintStream debugStream = null;
   /**
    * Set by negotiate only when the reply's byte count exceeds 8, so getServerName returns null
    * until then.
    */
   private String serverName;
   /**
    * Class-wide counter, read and incremented only under the NTLMAuthenticate.class lock; it
    * starts at 1, so the first accepted session gets id 1.
    */
   private static long sessionCounter = 1L;
   static Class cachedClass;


   String getServerName() {
      return this.serverName;
   }

   // NetBIOS name encoding: each character of the padded 16 character name becomes two bytes, one per nibble, offset by 'A'
   private byte[] encodeNetbiosName(String name) {
      // Null or empty names throw; names longer than 16 characters are cut to 16, so that two
      // bytes per character fit the 32-byte result.
      if (name != null && name.length() != 0) {
         if (name.length() > 16) {
            name = name.substring(0, 16);
         }

         String padded = name + xorDecode("").substring(0, 16 - name.length());
         int outIndex = 0;
         byte[] encoded = new byte[32];
         int charIndex = 0;
         boolean checkEnd;
         if(Dispatch.mode != 0) {
            checkEnd = false;
         } else {
            checkEnd = true;
         }

         // checkEnd alternates: when true it tests for the end before the next character, and when
         // false it encodes one character; a non-zero Dispatch.mode makes the first character be
         // encoded before any end test.
         while(true) {
            if(checkEnd) {
               if(charIndex >= padded.length()) {
                  return encoded;
               }

               checkEnd = false;
               continue;
            }

            byte current = (byte)padded.charAt(charIndex);
            // Example: 'A' (65, 0x41) has high nibble 4 and low nibble 1, which give the bytes 69
            // ('E') and 66 ('B').
            int high = (current & 240) >> 4 & 15;
            high += 65;
            encoded[outIndex++] = (byte)(high & 255);
            int low = current & 15;
            low += 65;
            encoded[outIndex++] = (byte)(low & 255);
            ++charIndex;
            checkEnd = true;
         }
      } else {
         throw new RuntimeException(ErrorMessages.translate(ErrorMessages.INVALID_NAME, name));
      }
   }

   /**
    * Writes the 4-byte session header: message type, a zero flags byte and a zero 16-bit length,
    * which setPacketLength overwrites once the whole packet is known. Little-endian stays switched
    * on for the SMB fields written after it.
    */
   void writeSessionRequest(MarshalStream stream, int type) throws IOException {
      stream.littleEndian = true;
      stream.beginSection(xorDecode(""));
      stream.writeUInt8(type, xorDecode(""), xorDecode(""));
      stream.writeUInt8(0, xorDecode(""), xorDecode(""));
      stream.writeInt16(0, xorDecode(""), xorDecode(""));
      stream.endSection();
   }

   /**
    * Stores the packet length minus the 4-byte session header at offset 2, the slot left zero by
    * writeSessionRequest; for example, a 72-byte packet gets 68. It must run on the final
    * snapshot, after every other patch.
    */
   void setPacketLength(byte[] packet) {
      MarshalStream.putShort(packet, 2, packet.length - 4, false);
   }

   /**
    * Writes the fixed SMB header after the session header: a 255 byte and a string, the command, a
    * zero 32-bit status, the flags byte, a zero 16-bit field, 12 zero bytes, then the tree,
    * process, user and multiplex ids as 16-bit values. negotiate and verifyResponse both pass zero
    * ids and multiplex 1537.
    */
   void writeSmbRequest(MarshalStream stream, int command, int treeId, int processId, int userId, int multiplexId, int flags) throws IOException {
      stream.littleEndian = true;
      stream.beginSection(xorDecode(""));
      stream.writeUInt8(255, xorDecode(""), xorDecode(""));
      stream.writeAsciiString(xorDecode(""), xorDecode(""));
      stream.writeUInt8(command, xorDecode(""), xorDecode(""));
      stream.writeUInt32(0L, xorDecode(""), xorDecode(""));
      stream.writeUInt8(flags, xorDecode(""), xorDecode(""));
      stream.writeInt16(0, xorDecode(""), xorDecode(""));
      stream.writeBytes(new byte[12], 0, 12, xorDecode(""));
      stream.writeInt16(treeId, xorDecode(""), xorDecode(""));
      stream.writeInt16(processId, xorDecode(""), xorDecode(""));
      stream.writeInt16(userId, xorDecode(""), xorDecode(""));
      stream.writeInt16(multiplexId, xorDecode(""), xorDecode(""));
      stream.endSection();
   }

   /**
    * Patches a finished packet in place: the byte at offset 36 becomes wordCount, and the 16-bit
    * byte count goes just after wordCount words, at 37 + 2 * wordCount; with 13 words that is
    * offset 63. A zero argument leaves its slot unchanged.
    */
   void writeStringPayload(byte[] packet, int wordCount, int byteCount) {
      if(wordCount != 0) {
         packet[36] = (byte)(wordCount & 255);
      }

      if(byteCount != 0) {
         MarshalStream.putShort(packet, 37 + wordCount * 2, byteCount, true);
      }

   }

   /**
    * Opens port 139 and sends a session request of type 129 carrying two encoded names. Each name
    * is preceded by a 32 length byte and followed by a zero byte, and the calling name comes from
    * AuthInfo.defaultUser. Only the reply's 4-byte header is read.
    */
   public NTLMAuthenticate(String host) throws UnknownHostException, IOException {
      this.socket = new Socket(host, 139);
      MarshalStream request = new MarshalStream(false, this.debugStream);
      request.beginSection(xorDecode(""));
      this.writeSessionRequest(request, 129);
      byte[] calledName = this.encodeNetbiosName(xorDecode(""));
      request.writeUInt8(32, xorDecode(""), xorDecode(""));
      request.writeBytes(calledName, 0, calledName.length, xorDecode(""));
      request.writeUInt8(0, xorDecode(""), xorDecode(""));
      String user = AuthInfo.defaultUser();
      byte[] callingName = this.encodeNetbiosName(user);
      request.writeUInt8(32, xorDecode(""), xorDecode(""));
      request.writeBytes(callingName, 0, callingName.length, xorDecode("") + user + "");
      request.writeUInt8(0, xorDecode(""), xorDecode(""));
      request.endSection();
      byte[] packet = request.snapshotBytes();
      this.setPacketLength(packet);
      if(this.debugStream != null) {
         NDRStream.dumpBytes(packet, packet.length, this.debugStream);
      }

      this.socket.getOutputStream().write(packet);
      UnmarshalStream response = new UnmarshalStream(false, this.socket.getInputStream(), this.debugStream);
      response.beginSection(xorDecode(""));
      response.beginSection(xorDecode(""));
      int responseType = response.readByte(xorDecode(""), xorDecode(""));
      response.readByte(xorDecode(""), xorDecode(""));
      response.readShort(xorDecode(""), xorDecode(""));
      response.endSection();
      response.endSection();
      // Masking with 255 lets a signed byte such as -126 compare as 130; any other type raises an
      // IOException carrying the received value.
      if((responseType & 255) != 130) {
         throw new IOException(ErrorMessages.translate(ErrorMessages.NBT_SESSION_REQUEST_FAILED, Integer.toString(responseType)));
      } else {
         synchronized(NTLMAuthenticate.class) {
            // The cast keeps the low 16 bits, so counter value 32768 becomes id -32768 and the ids
            // wrap around.
            this.sessionId = (short)((int)sessionCounter++);
         }
      }
   }

   /**
    * Same exchange as the one-argument constructor, except that callingName is used only when it
    * is non-null and Dispatch.mode is zero; otherwise AuthInfo.defaultUser supplies the calling
    * name.
    */
   public NTLMAuthenticate(String callingName, String host) throws UnknownHostException, IOException {
      this.socket = new Socket(host, 139);
      MarshalStream request = new MarshalStream(false, this.debugStream);
      request.beginSection(xorDecode(""));
      this.writeSessionRequest(request, 129);
      byte[] calledName = this.encodeNetbiosName(xorDecode(""));
      request.writeUInt8(32, xorDecode(""), xorDecode(""));
      request.writeBytes(calledName, 0, calledName.length, xorDecode(""));
      request.writeUInt8(0, xorDecode(""), xorDecode(""));
      String name = callingName != null?(Dispatch.mode != 0?AuthInfo.defaultUser():callingName):AuthInfo.defaultUser();
      byte[] encodedName = this.encodeNetbiosName(name);
      request.writeUInt8(32, xorDecode(""), xorDecode(""));
      request.writeBytes(encodedName, 0, encodedName.length, xorDecode("") + name + "");
      request.writeUInt8(0, xorDecode(""), xorDecode(""));
      request.endSection();
      byte[] packet = request.snapshotBytes();
      this.setPacketLength(packet);
      if(this.debugStream != null) {
         NDRStream.dumpBytes(packet, packet.length, this.debugStream);
      }

      this.socket.getOutputStream().write(packet);
      UnmarshalStream response = new UnmarshalStream(false, this.socket.getInputStream(), this.debugStream);
      response.beginSection(xorDecode(""));
      response.beginSection(xorDecode(""));
      int responseType = response.readByte(xorDecode(""), xorDecode(""));
      response.readByte(xorDecode(""), xorDecode(""));
      response.readShort(xorDecode(""), xorDecode(""));
      response.endSection();
      response.endSection();
      if((responseType & 255) != 130) {
         throw new IOException(ErrorMessages.translate(ErrorMessages.NBT_SESSION_REQUEST_FAILED, Integer.toString(responseType)));
      } else {
         synchronized(NTLMAuthenticate.class) {
            this.sessionId = (short)((int)sessionCounter++);
         }
      }
   }

   /**
    * Sends an SMB command 114 request with word count 0 and a 12-byte data block holding a string,
    * then parses the reply and returns its 8-byte challenge. It needs the session a constructor
    * opened, and it must run before verifyResponse, which reuses the same socket.
    */
   byte[] negotiate() throws IOException {
      int mode = Dispatch.mode;
      MarshalStream request = new MarshalStream(false, this.debugStream);
      request.beginSection(xorDecode(""));
      this.writeSessionRequest(request, 0);
      this.writeSmbRequest(request, 114, 0, 0, 0, 1537, 0);
      request.writeUInt8(0, xorDecode(""), xorDecode(""));
      request.writeInt16(12, xorDecode(""), xorDecode(""));
      request.writeAsciiString(xorDecode(""), xorDecode(""));
      request.endSection();
      byte[] packet = request.snapshotBytes();
      this.setPacketLength(packet);
      if(this.debugStream != null) {
         NDRStream.dumpBytes(packet, packet.length, this.debugStream);
      }

      this.socket.getOutputStream().write(packet);
      this.socket.getOutputStream().flush();
      UnmarshalStream response = new UnmarshalStream(false, this.socket.getInputStream(), this.debugStream);
      response.beginSection(xorDecode(""));
      response.beginSection(xorDecode(""));
      int responseType = response.readByte(xorDecode(""), xorDecode(""));
      response.readByte(xorDecode(""), xorDecode(""));
      response.readShort(xorDecode(""), xorDecode(""));
      response.endSection();
      // A non-zero session message type in the reply means the request failed.
      if(responseType != 0) {
         throw new IOException(ErrorMessages.translate(ErrorMessages.NEGOTIATE_REQUEST_FAILED, responseType));
      } else {
         // Fields after the session header are read little-endian.
         response.littleEndian = true;
         int protocolMarker = response.readByte(xorDecode(""), xorDecode(""));
         String protocol = response.readString(3, xorDecode(""));
         // The reply must begin with a -1 marker and the expected protocol string; anything else
         // raises an IOException naming both values.
         if(protocolMarker == -1 && protocol.equals(xorDecode(""))) {
            // Skips the rest of the SMB header and the fixed parameter fields; of these, only the
            // byte count read below is kept.
            response.readByte(xorDecode(""), xorDecode(""));
            response.readUnsignedInt(xorDecode(""), xorDecode(""));
            response.readByte(xorDecode(""), xorDecode(""));
            response.readShort(xorDecode(""), xorDecode(""));
            response.readFully(new byte[12], xorDecode(""));
            response.readShort(xorDecode(""), xorDecode(""));
            response.readShort(xorDecode(""), xorDecode(""));
            response.readShort(xorDecode(""), xorDecode(""));
            response.readShort(xorDecode(""), xorDecode(""));
            response.readByte(xorDecode(""), xorDecode(""));
            response.readShort(xorDecode(""), xorDecode(""));
            response.readByte(xorDecode(""), xorDecode(""));
            response.readShort(xorDecode(""), xorDecode(""));
            response.readShort(xorDecode(""), xorDecode(""));
            response.readInt(xorDecode(""), xorDecode(""));
            response.readInt(xorDecode(""), xorDecode(""));
            response.readInt(xorDecode(""), xorDecode(""));
            response.readInt(xorDecode(""), xorDecode(""));
            response.readInt(xorDecode(""), xorDecode(""));
            response.readInt(xorDecode(""), xorDecode(""));
            response.readShort(xorDecode(""), xorDecode(""));
            response.readByte(xorDecode(""), xorDecode(""));
            short byteCount = response.readShort(xorDecode(""), xorDecode(""));
            // end marks where the data block finishes, so whatever follows the challenge and the
            // optional name is read off the stream. For example, a byte count of 8 reads only the
            // challenge and a zero-length remainder.
            int end = response.position + byteCount;
            byte[] challenge = new byte[8];
            response.readFully(challenge, xorDecode(""));
            if(byteCount > 8) {
               this.serverName = response.readWideCString(xorDecode(""));
            }

            byte[] remainder = new byte[end - response.position];
            response.readFully(remainder, xorDecode(""));
            response.endSection();
            // When Log.enabled is set, each successful negotiate increments the global
            // Dispatch.mode, which encodeNetbiosName and the two-argument constructor read.
            if(Log.enabled) {
               ++mode;
               Dispatch.mode = mode;
            }

            return challenge;
         } else {
            throw new IOException(ErrorMessages.translate(ErrorMessages.INVALID_RESPONSE_TO_NEGOTIATE_REQUEST, Integer.toString(protocolMarker), protocol));
         }
      }
   }

   /**
    * Can be called repeatedly: a null socket is skipped, close errors are ignored and the field is
    * cleared.
    */
   synchronized void close() {
      if(this.socket != null) {
         try {
            this.socket.close();
         } catch (IOException ignored) {
            ;
         }

         this.socket = null;
      }

   }

   /**
    * Sends a session setup request (command 115, flags 16) with 13 parameter words, then a data
    * block of LM response, NT response, user, domain (an empty string when the domain is null or
    * empty) and two more strings. Returns true only when the reply status is 0. The socket is
    * closed and cleared on both normal return and exception, so the instance cannot send again.
    */
   synchronized boolean verifyResponse(String domain, String user, byte[] ntResponse, byte[] lmResponse) throws IOException {
      boolean valid;
      try {
         MarshalStream request = new MarshalStream(false, this.debugStream);
         request.beginSection(xorDecode(""));
         this.writeSessionRequest(request, 0);
         this.writeSmbRequest(request, 115, 0, 0, 0, 1537, 16);
         request.writeUInt8(13, xorDecode(""), xorDecode(""));
         request.beginSection(xorDecode(""));
         request.writeUInt8(255, xorDecode(""), xorDecode(""));
         request.writeUInt8(0, xorDecode(""), xorDecode(""));
         request.writeInt16(144, xorDecode(""), xorDecode(""));
         request.writeInt16(2920, xorDecode(""), xorDecode(""));
         request.writeInt16(50, xorDecode(""), xorDecode(""));
         request.writeInt16(1, xorDecode(""), xorDecode(""));
         request.writeInt32(0, xorDecode(""), xorDecode(""));
         // The parameter words carry the NT length before the LM length, while the data block
         // below writes the LM bytes first.
         request.writeInt16(ntResponse.length, xorDecode(""), xorDecode(""));
         request.writeInt16(lmResponse.length, xorDecode(""), xorDecode(""));
         request.writeInt32(0, xorDecode(""), xorDecode(""));
         request.writeInt32(5, xorDecode(""), xorDecode(""));
         request.endSection();
         // Zero placeholder for the byte count; payloadStart records the offset just after it, so
         // the data block length can be taken from the snapshot.
         request.writeInt16(0, xorDecode(""), xorDecode(""));
         int payloadStart = request.buffer.size();
         request.beginSection(xorDecode(""));
         request.writeBytes(lmResponse, 0, lmResponse.length, xorDecode(""));
         request.writeBytes(ntResponse, 0, ntResponse.length, xorDecode(""));
         request.writeAsciiString(user + "", xorDecode(""));
         if(domain != null && domain.length() != 0) {
            request.writeAsciiString(domain + "", xorDecode(""));
         } else {
            request.writeAsciiString("" + "", xorDecode(""));
         }

         request.writeAsciiString(xorDecode(""), xorDecode(""));
         request.writeAsciiString(xorDecode(""), xorDecode(""));
         request.endSection();
         request.endSection();
         byte[] packet = request.snapshotBytes();
         // Patches word count 13 and the byte count (packet length minus payloadStart) before the
         // overall length is set.
         writeStringPayload(packet, 13, packet.length - payloadStart);
         this.setPacketLength(packet);
         if(this.debugStream != null) {
            NDRStream.dumpBytes(packet, packet.length, this.debugStream);
         }

         this.socket.getOutputStream().write(packet);
         this.socket.getOutputStream().flush();
         UnmarshalStream response = new UnmarshalStream(false, this.socket.getInputStream(), this.debugStream);
         response.beginSection(xorDecode(""));
         response.beginSection(xorDecode(""));
         response.readByte(xorDecode(""), xorDecode(""));
         response.readByte(xorDecode(""), xorDecode(""));
         response.readShort(xorDecode(""), xorDecode(""));
         response.endSection();
         int protocolMarker = response.readByte(xorDecode(""), xorDecode(""));
         String protocol = response.readString(3, xorDecode(""));
         // Same marker and protocol check as in negotiate.
         if(protocolMarker != -1 || !protocol.equals(xorDecode(""))) {
            throw new IOException(ErrorMessages.translate(ErrorMessages.INVALID_RESPONSE_TO_NEGOTIATE_REQUEST, Integer.toString(protocolMarker), protocol));
         }

         response.readByte(xorDecode(""), xorDecode(""));
         // The 32-bit status after the command byte decides the result: 0 means accepted, and any
         // other value means rejected.
         long status = response.readUnsignedInt(xorDecode(""), xorDecode(""));
         valid = status == 0L;
      } catch (Throwable failure) {
         // Cleanup runs before the rethrow, so a failed attempt still closes the socket.
         this.socket.close();
         this.socket = null;
         throw failure;
      }

      this.socket.close();
      this.socket = null;
      return valid;
   }

   /**
    * Runs the whole check on a new connection: constructor, negotiate, responses computed from the
    * challenge, then verifyResponse. Throws SecurityException when the server rejects the
    * credentials, and RuntimeException when AuthVerifier.create returns something other than a
    * PureAuth.
    */
   public static void validate(String host, String domain, String user, String password) throws IOException {
      NTLMAuthenticate authenticate = new NTLMAuthenticate(host);
      byte[] challenge = authenticate.negotiate();
      AuthInfo info = new AuthInfo(domain, user, password);
      AuthVerifier verifier = AuthVerifier.create(info);
      if(verifier instanceof PureAuth) {
         PureAuth auth = (PureAuth)verifier;
         byte[] ntResponse = auth.ntResponseForChallenge(challenge);
         byte[] lmResponse = auth.lmResponseForChallenge(challenge);
         if(!authenticate.verifyResponse(domain, user, ntResponse, lmResponse)) {
            throw new SecurityException(ErrorMessages.DOMAIN_USER_PASSWORD_INCORRECT);
         }
      } else {
         throw new RuntimeException(ErrorMessages.UNABLE_TO_ESTABLISH_PURE_AUTH);
      }
   }

   /**
    * Same as the four-argument form, except that the connection uses the two-argument constructor,
    * so callingName may replace the default calling name.
    */
   public static void validate(String callingName, String host, String domain, String user, String password) throws IOException {
      NTLMAuthenticate authenticate = new NTLMAuthenticate(callingName, host);
      byte[] challenge = authenticate.negotiate();
      AuthInfo info = new AuthInfo(domain, user, password);
      AuthVerifier verifier = AuthVerifier.create(info);
      if(verifier instanceof PureAuth) {
         PureAuth auth = (PureAuth)verifier;
         byte[] ntResponse = auth.ntResponseForChallenge(challenge);
         byte[] lmResponse = auth.lmResponseForChallenge(challenge);
         if(!authenticate.verifyResponse(domain, user, ntResponse, lmResponse)) {
            throw new SecurityException(ErrorMessages.DOMAIN_USER_PASSWORD_INCORRECT);
         }
      } else {
         throw new RuntimeException(ErrorMessages.UNABLE_TO_ESTABLISH_PURE_AUTH);
      }
   }

   /**
    * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no try
    * block.
    */
   static Class cachedClassForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   // Restores an encoded string by XOR-ing each character with a repeating five-value key
   private static String xorDecode(String encoded) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;

      for(int i = 0; i < length; ++i) {
         char current = chars[i];
         // Positions where i % 5 is 4 keep this default of 102, and positions 0 to 3 use 114, 86,
         // 14 and 2. Applying the same key twice gives back the original character.
         int key = 102;
         switch(i % 5) {
         case 0:
            key = 114;
            break;
         case 1:
            key = 86;
            break;
         case 2:
            key = 14;
            break;
         case 3:
            key = 2;
         }

         chars[i] = (char)(current ^ key);
      }

      return new String(chars);
   }
}
