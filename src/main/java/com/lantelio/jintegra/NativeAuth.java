/*
 * AuthVerifier whose NTLM messages come from native code. writeNegotiateMessage writes the native
 * negotiate bytes, readChallenge keeps every remaining byte of the server reply, and
 * writeAuthenticateMessage passes that stored challenge back to native code and writes the result.
 * The calls must come in that order, since the authenticate step reads serverChallenge.
 * loadNativeLibrary must have succeeded, or the native methods throw UnsatisfiedLinkError.
 */
package com.lantelio.jintegra;

import java.io.IOException;

public final class NativeAuth extends AuthVerifier {
   public long context;
   private byte[] serverChallenge;
   private static boolean libraryLoadAttempted;
   private static boolean libraryLoaded;


   public String toString() {
      return xorDecode("");
   }

   public int hashCode() {
      return xorDecode("").hashCode();
   }

   /**
    * Any two NativeAuth instances are equal, and hashCode comes from a fixed string, so the two
    * stay consistent.
    */
   public boolean equals(Object other) {
      return other instanceof NativeAuth;
   }

   void writeNegotiateMessage(MarshalStream stream) throws IOException {
      stream.beginSection(xorDecode(""));
      byte[] negociateMessage = this.getNegociateMessage();
      // A null native result is reported as a failure to initialise the native auth services.
      if(negociateMessage == null) {
         throw new RuntimeException(ErrorMessages.ERROR_INITIALISING_NATIVE_AUTH_SERVICES);
      } else {
         stream.writeBytes(negociateMessage, 0, negociateMessage.length, xorDecode(""));
         stream.endSection();
      }
   }

   void readChallenge(UnmarshalStream stream) throws IOException {
      // Keeps as many bytes as the stream reports available, so an empty reply stores a
      // zero-length challenge.
      this.serverChallenge = new byte[stream.available()];
      stream.readFully(this.serverChallenge, xorDecode(""));
   }

   void writeAuthenticateMessage(MarshalStream stream) throws IOException {
      stream.beginSection(xorDecode(""));
      byte[] authenticateMessage = this.getAuthenticateMessage(this.serverChallenge);
      if(authenticateMessage == null) {
         throw new RuntimeException(ErrorMessages.ERROR_INITIALISING_NATIVE_AUTH_SERVICES);
      } else {
         stream.writeBytes(authenticateMessage, 0, authenticateMessage.length, xorDecode(""));
         stream.endSection();
      }
   }

   native void release();

   native byte[] getNegociateMessage();

   native byte[] getAuthenticateMessage(byte[] challenge);

   // Tries to load the native library only once and remembers whether it succeeded
   static synchronized boolean loadNativeLibrary() {
      if(!libraryLoadAttempted) {
         libraryLoadAttempted = true;

         try {
            System.loadLibrary(xorDecode(""));
            libraryLoaded = true;
         } catch (Throwable e) {
            Log.log(1, ErrorMessages.translate(ErrorMessages.FAILED_TO_LOAD_NATIVE_AUTH_LIBRARY, e));
         }
      }

      return libraryLoaded;
   }

   // Restores an encoded string by XOR-ing each character with a repeating five-value key
   private static String xorDecode(String encoded) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;

      for(int i = 0; i < length; ++i) {
         char current = chars[i];
         int key = 88;
         switch(i % 5) {
         case 0:
            key = 51;
            break;
         case 1:
            key = 1;
            break;
         case 2:
            key = 59;
            break;
         case 3:
            key = 50;
         }

         chars[i] = (char)(current ^ key);
      }

      return new String(chars);
   }
}
