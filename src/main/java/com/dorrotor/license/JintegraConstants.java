package com.dorrotor.license;

/**
 * The vendor's key constants, by name, from which the licence file's key is built.
 * They are not part of this source: no name is found, so each look-up refuses and
 * no licence file can be decrypted.
 */
class JintegraConstants
{
  protected String getValue(String name, Object caller)
  {
    // Throws for every name and caller; no value is ever returned.
    throw new LicenseException();
  }
}
