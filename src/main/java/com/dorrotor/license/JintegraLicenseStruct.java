package com.dorrotor.license;

/**
 * The fields of one product licence: its type, its date (milliseconds), the version it covers and its limit.
 */
class JintegraLicenseStruct
{
  protected String licenseType = "";
  protected String expirationDate = "";
  protected String licenseTerm = "";
  /**
   * Stays 0 unless the licence sets a limit.
   */
  protected int maxCount = 0;
}
