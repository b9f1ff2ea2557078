/*
 * Maps a license key to a LicenseManager: one recognised key yields a new JintegraLicenseManager
 * on every call, and any other key yields null. A null key throws NullPointerException inside the
 * try, which is rethrown as LicenseException with that exception's message.
 */
package com.dorrotor.license;

public class LicenseManagerFactory
{
  /**
   * Not instantiable; createManager is the only entry point.
   */
  private LicenseManagerFactory()
  {
  }

  public static LicenseManager createManager(String licenseKey)
  {
    try
    {
      if (licenseKey.equals(decodeString("")))
      {
        return new JintegraLicenseManager();
      }
      return null;
    }
    catch (Exception ex) {
      throw new LicenseException(ex.getMessage());
    }
  }

  // XOR-decodes an obfuscated string literal
  private static String decodeString(String encodedStr)
  {
    char[] strChars = encodedStr.toCharArray();
    int mod2 = 0; for (int cmax = strChars.length; mod2 < cmax; mod2++)
      switch (mod2 % 5) {
      case 0:
        strChars[mod2] = (char)(strChars[mod2] ^ 0x7);
        break;
      case 1:
        strChars[mod2] = (char)(strChars[mod2] ^ '?');
        break;
      case 2:
        strChars[mod2] = (char)(strChars[mod2] ^ ',');
        break;
      case 3:
        strChars[mod2] = (char)(strChars[mod2] ^ 'f');
        break;
      default:
        strChars[mod2] = (char)(strChars[mod2] ^ 0x1B);
      }
    return new String(strChars);
  }
}
