package com.dorrotor.license;

/**
 * Reads a product's licence and gives the record that checks it.
 */
public interface LicenseManager
{
  /**
   * Reads the product's licence, ahead of getLicenseRecord.
   */
  void loadLicense();

  LicenseRecord getLicenseRecord();
}
