// Stand-in (stubs/): the members of the product's copy of an outside crypto helper that the licence code calls.
package com.dorrotor.license.Acme.Crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest over java.security.MessageDigest: add bytes or text, read the hash as bytes or hex text.
 */
public abstract class g
{
    private MessageDigest md;

    protected g(String algorithm)
    {
        try
        {
            md = MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public void d(byte[] data, int off, int len)
    {
        md.update(data, off, len);
    }

    public void d(String text)
    {
        byte[] data = text.getBytes();
        d(data, 0, data.length);
    }

    /** The hash of what was added so far; more may be added after. */
    public byte[] d()
    {
        try
        {
            return ((MessageDigest) md.clone()).digest();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public String toString()
    {
        return a.c(d());
    }
}
