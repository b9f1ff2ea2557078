/*
 * Parses a license string into product-specific fields and formats them for display. Positional
 * tokens are handled in turn. The first token is checked against a digest of the product name and
 * version, and the rest fill the license type, an optional count, the expiration, the term and the
 * limit in a JintegraLicenseStruct, while some types also put markers into the shared Container.
 * toString reads those fields back. Every field starts as an empty string or zero, so parseLicense
 * must run before toString.
 */
package com.dorrotor.license;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

class JintegraProductSpecificLicenseImpl {
  protected String productName;
  protected String productVersion;
  protected String licenseDate;
  protected String vendor;
  protected JintegraLicenseStruct licenseData;
  protected String keyword;
  protected String serialNumber;
  protected String licenseText;
  protected int count;
  protected int daysRemaining;

  protected JintegraProductSpecificLicenseImpl() {
    this.productName = "";
    this.productVersion = "";
    this.licenseDate = "";
    this.vendor = "";
    this.licenseData = new JintegraLicenseStruct();
    this.keyword = "";
    this.serialNumber = "";
    this.licenseText = "";
    this.count = 0;
    this.daysRemaining = 0;
  }

  /**
   * Each token is matched by its position: dataIndex starts at 1 and rises by one per token. Token
   * 1 is the product check, 2 the type, 3 the expiration, 4 the term and 5 the limit, and any
   * token after the fifth matches no case and is ignored.
   */
  protected void parseLicense(String parseData) {
    this.licenseText = parseData;
    StringTokenizer st = new StringTokenizer(this.licenseText, "");

    int dataIndex = 1;
    for (boolean hasNext = false; hasNext = st.hasMoreTokens(); dataIndex++) {
      String token = st.nextToken();

      switch (dataIndex) {
      case 1: {
        String param = token;

        // The first token must equal the digest of name and version joined. A mismatch stops
        // parsing with LicenseException, so no later field is filled.
        String compare = JintegraHelpers.digest(this.productName + "" + this.productVersion);

        if (!param.equals(compare)) {
          throw new LicenseException(decodeString(""));
        }

        break;
      }
      case 2: {
        String param = token;

        // A type starting with 'T' carries the type and a count as sub-tokens
        if (param.charAt(0) == 'T') {
          // Only the first two sub-tokens matter: the first replaces param as the type and the
          // second becomes count. A count that does not parse is dropped, leaving count unchanged.
          StringTokenizer st2 = new StringTokenizer(param, "");

          int dataIndex2 = 1;
          for (boolean hasNext2 = false; hasNext2 = st2.hasMoreTokens(); dataIndex2++) {
            String tok = st2.nextToken();

            if (dataIndex2 == 1) {
              param = tok;
            }

            if (dataIndex2 == 2) {
              try {
                this.count = new Integer(tok).intValue();
              }
              catch (Exception ex) {
              }
            }
          }
        }

        this.licenseData.licenseType = param;

        // One license type also registers a marker object in the shared Container.
        if (param.equalsIgnoreCase(decodeString(""))) {
          Container.put(decodeString(""), new Object());
        }

        break;
      }
      case 3: {
        String param = token;

        this.licenseData.expirationDate = param;

        // Accept either milliseconds or a long-format US date
        try {
          // parseLong here is only a test, so a numeric token is stored as it is. Otherwise a
          // parsed date is stored as its epoch milliseconds, and if neither form parses, the raw
          // text stays in expirationDate.
          Long.parseLong(param);
        }
        catch (NumberFormatException nfe) {
          try {
            Date check = DateFormat.getDateInstance(1, Locale.US).parse(param);
            this.licenseData.expirationDate = (check.getTime() + "");
          }
          catch (Exception ex) {
          }
        }

        break;
      }
      case 4: {
        String param = token;

        this.licenseData.licenseTerm = param;
        // daysRemaining is taken from the leading integer of the term text.
        this.daysRemaining = JintegraHelpers.parseLeadingInt(this.licenseData.licenseTerm);

        break;
      }
      case 5: {
        String param = token;

        int limit = 0;

        // Some license types are unlimited; otherwise the limit is at least 1000
        if (this.licenseData.licenseType.equalsIgnoreCase(decodeString(""))
            || this.licenseData.licenseType.equalsIgnoreCase(decodeString(""))) {
          Container.put(decodeString(""), new Object());
          Container.put(decodeString(""), new Integer(Integer.MAX_VALUE));
          Container.put(decodeString(""), new Object());
          this.licenseData.maxCount = Integer.MAX_VALUE;
          break;
        }

        try {
          if (param.equalsIgnoreCase("")) {
            Container.put(decodeString(""), new Object());
            Container.put(decodeString(""), new Integer(Integer.MAX_VALUE));
            break;
          }

          // Example: "250" parses to 250 and is raised to 1000, while "5000" stays 5000. A
          // non-numeric token is swallowed by the catch, so maxCount keeps its old value and
          // nothing is stored.
          limit = new Integer(param).intValue();
          if (limit < 1000) {
            limit = 1000;
          }
          this.licenseData.maxCount = limit;
          Container.put(decodeString(""), new Integer(limit));
        }
        catch (Exception ex) {
        }

        break;
      }
      }
    }
  }

  public String toString()
  {
    // expirationDate must hold a millisecond number here, or parseLong throws
    // NumberFormatException. The count appears only when it is above zero, and maxCount appears
    // only for one license type.
    Date exDate = new Date(Long.parseLong(this.licenseData.expirationDate));

    String toDisplay = "" + decodeString("") + this.productName;

    toDisplay = toDisplay + decodeString("") + this.productVersion;

    toDisplay = toDisplay + decodeString("") + DateFormat.getDateInstance(1).format(exDate);

    toDisplay = toDisplay + decodeString("") + this.licenseData.licenseType;
    if (this.count > 0) {
      toDisplay = toDisplay + decodeString("") + this.count;
    }

    toDisplay = toDisplay + decodeString("") + this.licenseData.licenseTerm;
    if (this.licenseData.licenseType.equals(decodeString(""))) {
      toDisplay = toDisplay + decodeString("") + this.licenseData.maxCount + decodeString("");
    }

    return toDisplay;
  }

  // XOR-decodes an obfuscated string literal
  private static String decodeString(String encodedStr)
  {
    char[] strChars = encodedStr.toCharArray();
    // Each character is XORed with one of five constants chosen by its index mod 5, so running the
    // result through again restores the input.
    int mod2 = 0; for (int cmax = strChars.length; mod2 < cmax; mod2++)
      switch (mod2 % 5) {
      case 0:
        strChars[mod2] = (char)(strChars[mod2] ^ 'p');
        break;
      case 1:
        strChars[mod2] = (char)(strChars[mod2] ^ 'J');
        break;
      case 2:
        strChars[mod2] = (char)(strChars[mod2] ^ 0x11);
        break;
      case 3:
        strChars[mod2] = (char)(strChars[mod2] ^ 0x4);
        break;
      default:
        strChars[mod2] = (char)(strChars[mod2] ^ 0xE);
      }
    return new String(strChars);
  }
}
