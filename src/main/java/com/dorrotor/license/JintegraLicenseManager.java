package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;

/**

loads the jintegra license.

*/
class JintegraLicenseManager implements LicenseManager
{
  protected JintegraLicenseManager()
  {
  }

  /**
  reads the license resource and parses it
  */
  public void loadLicense()
  {
    InputStream is=null;
    String resourceFile = JintegraHelpers.getResourceUrl();
    is=JintegraHelpers.openResourceStream();
    if(null == resourceFile)
      throw new LicenseException(decodeString(""));

    JintegraLicParser jlp = new JintegraLicParser();
    jlp.load(resourceFile, is);
    is = null;
  }

  /**
  creates the provider class named by the checked value, digests its serialized form, and records both
  */
  public LicenseRecord getLicenseRecord()
  {
    LicenseRecord lr = new LicenseRecord();


    CheckedValue cv = (CheckedValue) Container.getValue(decodeString(""));
    String jcName=null;

    //
    // create a new instance of the provider class, then checksum it.
    //
    Object jc=null;
    try
    {
      jcName = cv.provider;
      jc  = Class.forName(jcName).newInstance();

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream os = new ObjectOutputStream(baos);
      os.writeObject(jc);
      byte ba[] = baos.toByteArray();
      JintegraHelpers.digest(com.dorrotor.license.Acme.Crypto.a.c(ba));

    }
    catch(Throwable e)
    {
      JintegraHelpers.logError(e);
      throw new LicenseException(decodeString(""));
    }

    lr.setTargetAndMethod(jc, cv.name);
    return lr;
  }

  private static String decodeString(String s) {
    char b[] = s.toCharArray();
    int len = b.length;
    for (int i = 0; i < len; i++) {
      switch(i%5) {
      case 0:
        b[i] ^= 0x0d; break;
      case 1:
        b[i] ^= 0x0b; break;
      case 2:
        b[i] ^= 0x1b; break;
      case 3:
        b[i] ^= 0x10; break;
      case 4:
        b[i] ^= 0x24; break;
      }
    }
    return new String(b);
  }
}
