// Stand-in (stubs/): the members of the product's copy of an outside crypto helper that the licence code calls.
package com.dorrotor.license.Acme.Crypto;

/**
 * MD5.
 */
public class i extends g
{
    public i()
    {
        super("MD5");
    }
}
