package com.dorrotor.license;

import com.dorrotor.license.Acme.Crypto.a;
import com.dorrotor.license.Acme.Crypto.f;

/**
 * Decrypts the text fields of the licence file: hex text, a stream cipher keyed by the licence key.
 */
class JintegraCrypto
{
  private String key;

  protected JintegraCrypto(String key)
  {
    this.key = key;
  }

  protected String decrypt(String text)
  {
    byte[] in = a.b(text);
    byte[] out = new byte[in.length];
    // The output array has exactly the input's length.
    new f(key).d(in, 0, out, 0, in.length);
    // Decoded with the platform's default charset, so non-ASCII text can read differently between
    // JVMs.
    return new String(out);
  }
}
