/*
 * Returns the License for a class, keyed by the class's package name in a shared cache. On a miss
 * only two package names are recognised: for those a LicenseManager is created and loaded, and its
 * LicenseRecord is cached and returned, while any other package gets null. Failures are logged and
 * rethrown as LicenseException, keeping the message only when the cause was already a
 * LicenseException.
 */
package com.dorrotor.license;

import com.lantelio.spi.License;

import java.util.Hashtable;

public class LicenseFactory
{
  /**
   * Shared by all callers. findLicense holds its lock for the whole lookup and load, so only one
   * license is loaded at a time.
   */
  protected static Hashtable licenseCache = new Hashtable();
  protected static final String packagePrefix = "";
  protected static final String classSuffix = "";

  public static License getLicense(Class licensedClass)
  {
    try
    {
      return findLicense(licensedClass);
    } catch (Throwable t) {
      JintegraHelpers.logError(t);
      if (t instanceof LicenseException) {
        throw new LicenseException(t.getMessage());
      }
      throw new LicenseException(decodeString(""));
    }
  }

  private static License findLicense(Class licensedClass) { synchronized (licenseCache) {
      String classPackageName = licensedClass.getName();

      // The class name is cut at its last dot, so a.b.C gives a.b. A name with no dot makes
      // substring throw, which getLicense logs and turns into LicenseException.
      classPackageName = classPackageName.substring(0, classPackageName.lastIndexOf("."));

      LicenseRecord foundLR = (LicenseRecord)licenseCache.get(classPackageName);
      if (null != foundLR) {
        // A cached record is returned without reloading, so each recognised package is loaded once
        // while its entry stays cached.
        return foundLR;
      }

      try {
        if ((classPackageName.equals(decodeString(""))) || (classPackageName.equals(decodeString(""))))
        {
          LicenseManager lm = LicenseManagerFactory.createManager(decodeString(""));

          // loadLicense must run before getLicenseRecord so that the record reflects the loaded
          // data.
          lm.loadLicense();

          LicenseRecord freshLicense = lm.getLicenseRecord();
          licenseCache.put(classPackageName, freshLicense);
          return freshLicense;
        }

        // Unrecognised packages are not cached, so they are checked again on every call.
        return null;
      }
      catch (Throwable t) {
        JintegraHelpers.logError(t);
        if (t instanceof LicenseException) {
          throw new LicenseException(t.getMessage());
        }
        throw new LicenseException(decodeString(""));
      }
    }
  }

  // XOR-decodes an obfuscated string literal
  private static String decodeString(String encodedStr)
  {
    char[] strChars = encodedStr.toCharArray();
    int mod2 = 0; for (int cmax = strChars.length; mod2 < cmax; mod2++)
      switch (mod2 % 5) {
      case 0:
        strChars[mod2] = (char)(strChars[mod2] ^ 'u');
        break;
      case 1:
        strChars[mod2] = (char)(strChars[mod2] ^ '|');
        break;
      case 2:
        strChars[mod2] = (char)(strChars[mod2] ^ 'e');
        break;
      case 3:
        strChars[mod2] = (char)(strChars[mod2] ^ 0x6);
        break;
      default:
        strChars[mod2] = (char)(strChars[mod2] ^ 0x2);
      }
    return new String(strChars);
  }
}
