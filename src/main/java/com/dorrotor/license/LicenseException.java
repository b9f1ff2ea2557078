package com.dorrotor.license;

/**
 * Thrown when a licence is missing, cannot be read or does not allow the use.
 */
public class LicenseException extends RuntimeException
{
  /** Branch flag read by the licence code; nothing sets it. */
  protected static boolean flowFlag = false;

  /**
   * Unchecked, so callers of the licence checks need not declare it.
   */
  public LicenseException()
  {
  }

  public LicenseException(String message)
  {
    super(message);
  }
}
