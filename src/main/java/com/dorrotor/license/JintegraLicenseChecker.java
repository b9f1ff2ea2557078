package com.dorrotor.license;

import com.lantelio.jintegra.Banner;
import com.lantelio.jintegra.Version;

import java.io.Serializable;

class JintegraLicenseChecker extends LicenseChecker implements Checkable , Serializable, Runnable
{
  /**
  After the banner is printed once, this is set to false
  */
  private static boolean bannerShown =true;

  protected JintegraLicenseChecker()
  {
  }

  /**
  Validates the license.

  Each installed license is appended to stringsListedAsCOM.
  The primary license is checked first; if it is missing or an expired trial, another usable license is looked for.
  Trial licenses print a banner, and an unexpired trial starts the shutdown timer.
  */
  public boolean doCheck(StringBuffer copyToClipboard, StringBuffer stringsListedAsCOM)
  {
    boolean error=LicenseException.flowFlag;
    try
    {
      new JintegraLicenseManager();
      String key=decodeString2("");
      SecureVector licenses = (SecureVector) Container.getValue(key);
      int i=0;
      // when error is set, the first entry is taken without a bounds check
      boolean checkBound=!error;
      while(!checkBound || i<licenses.size(this))
      {
        checkBound=true;
        JintegraProductSpecificLicenseImpl psLicense = (JintegraProductSpecificLicenseImpl) licenses.elementAt(this,i);
        stringsListedAsCOM.append(psLicense.toString());
        i++;
      }
    }
    catch(Exception e)
    {
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      System.exit(0);
    }

    //now validate the license.

    JintegraProductSpecificLicenseImpl primaryLicense = null;

    primaryLicense=findPrimaryLicense();
    if(!error)
    {
      if(null!=primaryLicense)
      {
        checkVersion(primaryLicense);

        checkBlockedClasses(primaryLicense);

        boolean trial=primaryLicense.licenseData.licenseType.equals(decodeString2(""));

        if(trial)
        {
          // check to see if it is still within the expiry date...

          boolean expired=isExpired(primaryLicense.licenseData.expirationDate,primaryLicense.count);
          if(!expired)
          {
            showExpiryBanner(primaryLicense);
            reportCheck();

            startShutdownTimer();
            return true;
          }

          // find another valid purchased license...

          JintegraProductSpecificLicenseImpl alternate = findValidLicense();
          if(null == alternate)
          {
            throw new LicenseException(decodeString2(""));
          }

          if(alternate.keyword.equals(decodeString2("")))
          {
            throw new LicenseException(decodeString2(""));
          }

          //
          // validate it, then start the countdown
          //

          if(alternate.licenseData.licenseType.equals(decodeString2("")))
          {
            expired=isExpired(alternate.licenseData.expirationDate,alternate.count);
            if(expired)
            {
              throw new LicenseException(decodeString2(""));
            }
            showExpiryBanner(alternate);
            startShutdownTimer();
            return true;
          }
        }
        if(primaryLicense.licenseData.licenseType.equals(decodeString2("")))
        {
          showBanner(primaryLicense);
        }
        reportCheck();
        return true;
      }

      //
      // the primary kind is not present
      // try to use another key

      primaryLicense = findValidLicense();
    }

    if(!error)
    {
      if(null == primaryLicense)
      {
        throw new LicenseException(decodeString2(""));
      }
      checkVersion(primaryLicense);
    }
    boolean trial=primaryLicense.keyword.equals(decodeString2(""));
    if(!error)
    {
      if(trial)
      {
        throw new LicenseException(decodeString2(""));
      }
      trial=primaryLicense.licenseData.licenseType.equals(decodeString2(""));
      if(trial)
      {
        if(isExpired(primaryLicense.licenseData.expirationDate,primaryLicense.count))
        {
          throw new LicenseException(decodeString2(""));
        }
        showExpiryBanner(primaryLicense);
      }
      reportCheck();
      return true;
    }
    return trial;
  }

  /**
  This method finds the primary license, identified by its keyword.

  null if none found
  */
  private JintegraProductSpecificLicenseImpl findPrimaryLicense()
  {
    boolean error=LicenseException.flowFlag;
    int i=0;
    SecureVector productLicenses = (SecureVector)Container.getValue(decodeString2(""));
    while(error || i<productLicenses.size(this))
    {
      JintegraProductSpecificLicenseImpl jip= (JintegraProductSpecificLicenseImpl) productLicenses.elementAt(this,i);
      if(error)return jip;

      if(jip.keyword.equals(decodeString2("")))
      {
        return jip;
      }
      i++;
    }
    return null;
  }

  /**
  This method checks whether the license covers the current version.
  If not, the license is refused
  */
  private void checkVersion(JintegraProductSpecificLicenseImpl jip)
  {
    int version=JintegraHelpers.parseLeadingInt(Version.getVersion());
    if(jip.daysRemaining<version)
    {
      throw new LicenseException(decodeString2("")+jip.licenseData.licenseTerm+decodeString2("")+Version.getVersion()+decodeString2("")+decodeString2(""));
    }
  }

  /**
  This method checks to see if there are any class-name based conditions which restrict who can use a certain license
  */
  private void checkBlockedClasses(JintegraProductSpecificLicenseImpl jip)
  {
    if(jip.licenseData.licenseType.equalsIgnoreCase(decodeString2("")))
    {
      if(isBlockedClassAPresent())
      {
        throw new LicenseException(decodeString2(""));
      }
      if(isBlockedClassBPresent())
      {
        throw new LicenseException(decodeString2(""));
      }

      if(isBlockedClassCPresent())
      {
        throw new LicenseException(decodeString2(""));
      }
    }
  }

  /**
  Check to see whether the given class is present through the system classloader,
  without initializing it.
  */

  private boolean isBlockedClassAPresent()
  {
    Class cls=null;
    try
    {
      cls=Class.forName(decodeString2(""), false, ClassLoader.getSystemClassLoader());
    }
    catch(ClassNotFoundException ce)
    {
      return false;
    }

    return true;
  }

  private boolean isBlockedClassBPresent()
  {
    Class cls=null;
    try
    {
      cls=Class.forName(decodeString2(""), false, ClassLoader.getSystemClassLoader());
    }
    catch(ClassNotFoundException ce)
    {
      return false;
    }

    return true;
  }

  private boolean isBlockedClassCPresent()
  {
    Class cls=null;
    try
    {
      cls=Class.forName(decodeString2(""), false, ClassLoader.getSystemClassLoader());
    }
    catch(ClassNotFoundException ce)
    {
      return false;
    }

    return true;
  }

  /**
  This method finds a license by its kind.

  null if none found
  */
  private JintegraProductSpecificLicenseImpl findLicenseByKind()
  {
    boolean error=LicenseException.flowFlag;
    int i=0;
    SecureVector productLicenses = (SecureVector)Container.getValue(decodeString2(""));
    while(error || i<productLicenses.size(this))
    {
      JintegraProductSpecificLicenseImpl jip= (JintegraProductSpecificLicenseImpl) productLicenses.elementAt(this,i);
      if(error)return jip;


      if(jip.licenseData.licenseType.equals(decodeString2("")))
      {
        return jip;
      }


      i++;
    }
    return null;
  }

  /**
  This method finds a license which is fully functional.

  null if none found
  */
  private JintegraProductSpecificLicenseImpl findValidLicense()
  {
    boolean error=LicenseException.flowFlag;
    captureStackTrace();

    int i=0;
    SecureVector productLicenses = (SecureVector)Container.getValue(decodeString2(""));
    // when error is set, the first entry is taken without a bounds check
    boolean checkBound=!error;
    while(!checkBound || i<productLicenses.size(this))
    {
      checkBound=true;
      JintegraProductSpecificLicenseImpl jip= (JintegraProductSpecificLicenseImpl) productLicenses.elementAt(this,i);
      String serialNumber=jip.keyword;
      if(!error)
      {
        // only licenses with one of the two accepted keywords are candidates
        if(!jip.keyword.equals(decodeString2("")) && !jip.keyword.equals(decodeString2("")))
        {
          i++;
          continue;
        }
        serialNumber=jip.serialNumber;
      }

      if(hasFrame(serialNumber))
      {
        return jip;
      }
      i++;
    }
    return null;
   }

  /**
  Prints the trial banner once.
  */
  private void showBanner(JintegraProductSpecificLicenseImpl jip)
  {
    if(JintegraLicenseChecker.bannerShown)
    {
      System.err.println("\n");
      Banner.printBanner();
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      JintegraLicenseChecker.bannerShown=false;
    }
  }

  /**
  Prints the trial banner with the day count once.
  */
  private void showExpiryBanner(JintegraProductSpecificLicenseImpl jip)
  {
    if(JintegraLicenseChecker.bannerShown)
    {
      int daysSinceExpiryDate=daysSince(jip.licenseData.expirationDate);
      System.err.println("\n");
      Banner.printBanner();
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      System.err.println(decodeString2("")+daysSinceExpiryDate+decodeString2(""));
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      JintegraLicenseChecker.bannerShown=false;
    }
  }

  /**
  Starts a daemon thread that ends the program after 2 hours.
  */
  private void startShutdownTimer()
  {
    try
    {
      Thread t = new Thread(this);
      t.setDaemon(true);
      t.start();
    }
    catch(java.lang.Throwable throwable)
    {
      // just catch it...
    }
  }

  private void reportCheck()
  {
    LicenseVerifier pv = new LicenseVerifier();
    pv.verify(this);
  }

  public void run()
  {
    int time = 120*60*1000;
    try
    {
      Thread.sleep(time);
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      System.exit(0);
    }
    catch(Exception e)
    {
    }
  }

  private static String decodeString2(String s) {
    char b[] = s.toCharArray();
    int len = b.length;
    for (int i = 0; i < len; i++) {
      switch(i%5) {
      case 0:
        b[i] ^= 0x7f; break;
      case 1:
        b[i] ^= 0x43; break;
      case 2:
        b[i] ^= 0x29; break;
      case 3:
        b[i] ^= 0x4e; break;
      case 4:
        b[i] ^= 0x56; break;
      }
    }
    return new String(b);
  }
}
