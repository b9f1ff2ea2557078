package com.lantelio.java2com;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An MD5 digest over the bytes handed to it, computed by java.security.MessageDigest.
 */
class MD5Signature
{
  private MessageDigest digest;

  void init()
  {
    try {
      // init must run before update, and running it again starts a fresh digest.
      digest = MessageDigest.getInstance("MD5");
    }
    catch(NoSuchAlgorithmException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  void update(byte[] data, int length)
  {
    digest.update(data, 0, length);
  }

  byte[] digest()
  {
    // Returns 16 bytes and resets the digest.
    return digest.digest();
  }
}
