/*
 * verify serialises the given component and digests a transformed form of its bytes. It then loads
 * license data through this verifier, and if the lookup gives non-empty report data, hands it to a
 * JintegraLastCheck$IntChk. Any Exception along the way is logged and swallowed, so callers never
 * see it.
 */
package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

public class LicenseVerifier
  implements Checkable
{
  protected LicenseVerifier()
  {
  }

  protected void verify(Object refComponent)
  {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      // refComponent must be Serializable, or writeObject throws and everything after it is
      // skipped once the error is logged.
      oos.writeObject(refComponent);
      byte[] thisClassBytes = baos.toByteArray();

      JintegraHelpers.digest(com.dorrotor.license.Acme.Crypto.a.c(thisClassBytes));

      Object holder = null;

      CheckedValue checkVal = (CheckedValue)Container.getValue(decodeString(""));

      // Passing this hands over a Checkable, the kind of caller SecureVector accepts.
      JintegraHelpers.loadLicenseData(this);

      String reportData = JintegraHelpers.lookup(decodeString(""));

      if ((reportData != null) && (!reportData.equals("")))
      {
        JintegraLastCheck$IntChk ichk = new JintegraLastCheck$IntChk(this);
        ichk.reportData = reportData;
        try {
          // A daemon thread does not keep the JVM alive. If the thread cannot be created or
          // started, run executes on the calling thread instead.
          Thread t = new Thread(ichk);
          t.setDaemon(true);
          t.start();
        }
        catch (Throwable thx) {
          ichk.run();
        }
      }
    } catch (Exception ex) {
      JintegraHelpers.logError(ex);
    }
  }

  // XOR-decodes an obfuscated string literal
  private static String decodeString(String encodedStr)
  {
    char[] strChars = encodedStr.toCharArray();
    int mod2 = 0; for (int cmax = strChars.length; mod2 < cmax; mod2++)
      switch (mod2 % 5) {
      case 0:
        strChars[mod2] = (char)(strChars[mod2] ^ '+');
        break;
      case 1:
        strChars[mod2] = (char)(strChars[mod2] ^ '(');
        break;
      case 2:
        strChars[mod2] = (char)(strChars[mod2] ^ '/');
        break;
      case 3:
        strChars[mod2] = (char)(strChars[mod2] ^ '6');
        break;
      default:
        strChars[mod2] = (char)(strChars[mod2] ^ 'Y');
      }
    return new String(strChars);
  }
}
