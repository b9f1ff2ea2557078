// Stand-in (stubs/): the members of the product's copy of an outside crypto helper that the licence code calls.
package com.dorrotor.license.Acme.Crypto;

/**
 * A stream cipher (RC4) keyed by the bytes of a text; encrypting and decrypting are the same.
 */
public class f
{
    private int[] s = new int[256];
    private int x, y;

    public f(String key)
    {
        byte[] k = key.getBytes();
        for (int n = 0; n < 256; n++)
            s[n] = n;
        for (int n = 0, j = 0; n < 256; n++)
        {
            j = (j + s[n] + (k[n % k.length] & 0xff)) & 0xff;
            int t = s[n]; s[n] = s[j]; s[j] = t;
        }
    }

    public void c(byte[] in, int inOff, byte[] out, int outOff, int len)
    {
        for (int n = 0; n < len; n++)
        {
            x = (x + 1) & 0xff;
            y = (y + s[x]) & 0xff;
            int t = s[x]; s[x] = s[y]; s[y] = t;
            out[outOff + n] = (byte) (in[inOff + n] ^ s[(s[x] + s[y]) & 0xff]);
        }
    }

    public void d(byte[] in, int inOff, byte[] out, int outOff, int len)
    {
        c(in, inOff, out, outOff, len);
    }
}
