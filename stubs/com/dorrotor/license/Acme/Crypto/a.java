// Stand-in (stubs/): the members of the product's copy of an outside crypto helper that the licence code calls.
package com.dorrotor.license.Acme.Crypto;

/**
 * Byte and text conversions: bytes as hex text and back.
 */
public class a
{
    /** The decoded bytes, as a new array. */
    public static byte[] a(byte[] bytes)
    {
        return (byte[]) bytes.clone();
    }

    /** Hex text to bytes. */
    public static byte[] b(String text)
    {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** Bytes to hex text. */
    public static String c(byte[] bytes)
    {
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++)
            sb.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16)).append(Character.forDigit(bytes[i] & 0xf, 16));
        return sb.toString();
    }
}
