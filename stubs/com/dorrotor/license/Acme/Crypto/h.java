// Stand-in (stubs/): the members of the product's copy of an outside crypto helper that the licence code calls.
package com.dorrotor.license.Acme.Crypto;

/**
 * SHA-1.
 */
public class h extends g
{
    public h()
    {
        super("SHA-1");
    }
}
