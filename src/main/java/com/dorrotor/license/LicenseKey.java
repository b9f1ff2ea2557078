/*
 * Builds and reads license keys that carry a 13-byte record written as text, 5 bits per character.
 * createAt packs a 7-letter name, a 13-bit random code and a 24-bit minute count into 9 bytes,
 * then appends the first four bytes of an i object's d() over those nine. It passes all 13 bytes
 * through f.c, with f built from the secret, and hands the text to the constructor. The
 * constructor runs decodeBytes and then f.d. It fills the fields only when verify finds that the
 * stored four bytes match four recomputed ones.
 */
package com.dorrotor.license;

import com.dorrotor.license.Acme.Crypto.f;
import com.dorrotor.license.Acme.Crypto.i;

import java.util.Date;
import java.util.GregorianCalendar;

public class LicenseKey {
  private String encodedKey = null;
  private String secret = null;

  /**
   * productName, expiryDate and code stay null, null and -1 unless the constructor's verify call
   * succeeds.
   */
  private String productName = null;
  private Date expiryDate = null;
  private int code = -1;

  private static final String emptyString = "";

  /**
   * Indexed by a character's offset from '2'. Entries of -1 mark characters that decodeBytes
   * rejects.
   */
  private static final byte[] decodeTable = {
      26, 27, 28, 29, 30, 31, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
      12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, -1, -1, -1, -1, -1, -1, 0, 1, 2, 3, 4,
      5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25
  };

  /**
   * A key that fails verify gives an object whose fields keep their defaults, not an exception.
   * Bad characters or a bad length still throw from decodeBytes.
   */
  public LicenseKey(String key, String secret) throws Exception {
    this.encodedKey = key;
    this.secret = secret;
    if (verify())
      decodeFields();
  }

  /**
   * encodedKey stays null here, so calling verify on this object throws NullPointerException at
   * s.length().
   */
  public LicenseKey() {
  }

  public static LicenseKey create(String name, String secret) throws Exception {
    return createAt(name, new Date(), secret);
  }

  /**
   * Byte layout: 0-4 hold the name in the high 35 bits and the code's top 5 bits, 5 holds the
   * code's low 8 bits, 6-8 hold minutes, and 9-12 hold the i bytes.
   */
  public static LicenseKey createAt(String name, Date currentDate, String secret) throws Exception {
    int i = 0;
    byte[] encrypted = new byte[13];
    int encIndex = 0;

    //clean up and pad out the name...
    name = name.toUpperCase();
    byte[] nameBytes = name.getBytes();
    for (i = 0; i < name.length(); i++) {
      int ch = nameBytes[i];
      // ch is a signed byte, so non-ASCII bytes are negative and also become '_'. '_' packs as 30
      // and unpacks back to '_'.
      if (ch < 'A' && ch != ' ') {
        nameBytes[i] = '_';
      }
      if (ch > 'Z') {
        nameBytes[i] = '_';
      }
    }
    name = new String(nameBytes);
    // Short names are padded with spaces to 7. packBits reads only the first 7 characters of
    // longer names.
    if (name.length() < 7) {
      String padded = name;
      for (i = 0; i < (7 - name.length()); i++) {
        padded += " ";
      }
      name = padded;
    }
    byte[] encoded = new byte[5];
    packBits(name, encoded, 7);

    //copy the packed name into the encrypted array
    for (i = 0; i < encoded.length; i++) {
      encrypted[encIndex++] = encoded[i];
    }
    // The modulo keeps rand within 0..8191, which is 13 bits.
    int rand = (int) (Math.random() * 100000) % (1 << 13);
    // The 7 name characters fill 35 bits, so only the top 3 bits of byte 4 are used. For rand 5000
    // (0x1388), 0x13 goes into byte 4's low bits and byte 5 becomes 0x88.
    encrypted[encIndex - 1] |= (rand >> 8); //just take the upper 5 bits, since we only have 13 bits
    encrypted[encIndex++] = (byte) rand;

    //now, calculate the number of minutes since the reference date (day 0 of January 2000)
    int minutes = (int) ((currentDate.getTime() - (new GregorianCalendar(2000, 0, 0, 0, 0, 0).getTime().getTime())) / 1000 / 60);
    //just take the lower 24 bits
    for (i = 0; i < 3; i++) {
      encrypted[encIndex++] = (byte) (minutes >> ((2 - i) * 8));
    }

    //now, calculate a digest of the first 9 bytes.
    //since we only have room for 4 bytes, copy them into
    //the remaining (last 4 bytes) bytes of the encrypted array
    i e = new i();
    // d() is called once per loop pass. Only its first four bytes go into bytes 9-12.
    e.d(encrypted, 0, 9);
    for (i = 0; i < 4; i++) {
      encrypted[encIndex++] = e.d()[i];
    }

    //now that we have all the bytes encoded...  lets encrypt them before encoding
    byte[] codikey = new byte[13];
    f ci = new f(secret);
    ci.c(encrypted, 0, codikey, 0, 13);
    String keyHex = encodeChars(codikey);

    // Passing through the constructor verifies the new text and fills the fields from it rather
    // than from local values.
    return new LicenseKey(keyHex, secret);
  }

  private void decodeFields() throws Exception {
    if (!verify())
      throw new IllegalArgumentException(xorDecode(emptyString) + encodedKey + xorDecode(emptyString));
    byte[] enc = decodeBytes(encodedKey);

    byte[] iv = new byte[5];
    //do the decryption
    f cd = new f(secret);
    byte[] decodedBytes = new byte[13];
    cd.d(enc, 0, decodedBytes, 0, 13);

    for (int i = 0; i < iv.length; i++) {
      iv[i] = decodedBytes[i];
    }
    // Clears byte 4's low 5 bits, which hold the code, so only name bits reach unpackChars.
    iv[iv.length - 1] &= 0xE0;
    productName = unpackChars(iv, 7);

    // get the 13-bit random code
    code = ((decodedBytes[4] << 8) & 0x1FFF) | (decodedBytes[5] & 0xFF);

    // now, pull the minute count from the decoded bytes
    // and adjust the dates appropriately...
    int min = 0;
    for (int i = 0; i < 3; i++) {
      min |= (decodedBytes[6 + i] & 0xFF) << ((2 - i) * 8);
    }
    // 60L makes the product long, so it does not overflow int. The result is the time given to
    // createAt, rounded down to the minute.
    expiryDate = new Date(new GregorianCalendar(2000, 0, 0, 0, 0, 0).getTime().getTime() + min * 60L * 1000L);
  }

  /**
   * Reads bytes 9-12 big-endian and compares them with the first four bytes of i's d() after
   * d(dec, 0, 9). This is the same computation createAt used, done on the bytes returned by f.d.
   */
  public boolean verify() throws Exception {
    int i = 0;
    byte[] dec = new byte[13];

    byte[] raw = decodeBytes(encodedKey);
    f cd = new f(secret);
    cd.d(raw, 0, dec, 0, 13);
    int checksum = 0;
    for (i = 0; i < 4; i++) {
      //the stored checksum is in the last 4 bytes
      checksum |= (dec[9 + i] & 0xFF) << (3 - i) * 8;
    }
    //now, calculate the md
    i e = new i();
    e.d(dec, 0, 9);
    int digest = 0;
    for (i = 0; i < 4; i++) {
      digest |= (e.d()[i] & 0xFF) << (3 - i) * 8;
    }
    return checksum == digest;
  }

  /**
   * Writes len 5-bit values from the high bit down, with space mapped to 26 and letters to 0..25.
   * The bits array must start zeroed, because most writes OR into it.
   */
  private static int packBits(String name, byte[] bits, int len) {
    byte ch = 0;
    int bitCount = 0;
    byte[] nameChars = name.getBytes();
    for (int i = 0; i < len; i++) {
      ch = (nameChars[i] == ' ' ? 26 : (byte) (nameChars[i] - 'A'));
      // With 3 or fewer bits already used, the 5 bits fit in this byte. Otherwise the value is
      // split: for bitCount 5, the top 2 bits end byte 0 and the low 3 bits start byte 1.
      if ((bitCount % 8) <= 3) {
        bits[bitCount / 8] |= ch << (3 - (bitCount % 8));
      } else {
        bits[bitCount / 8] |= ch >> ((bitCount % 8) - 3);
        bits[1 + (bitCount / 8)] = (byte) (ch << (8 - ((bitCount % 8) - 3)));
      }
      bitCount += 5;
    }
    // Gives the bits used in the last byte, 3 for len 7. createAt ignores this value.
    return bitCount % 8;
  }

  /**
   * Reverses packBits. A value of 26 gives 'Z'+1, which is turned back into a space.
   */
  private static String unpackChars(byte[] bits, int len) {
    int bitCount = 0;
    byte[] name = new byte[len];
    for (int i = 0; i < name.length; i++) {
      int tmp = 0;
      if ((bitCount % 8) <= 3) {
        tmp = 0x1F & (bits[bitCount / 8] >>> (3  - (bitCount % 8)));
      } else {
        tmp = (bits[bitCount / 8] & (0xFF >>> (bitCount % 8))) << ((bitCount%8)-3);
        // For the 7th character, bitCount 30 reads byte 3's low 2 bits and byte 4 shifted right by
        // 5. The bounds check yields 0 past the array's end.
        tmp |= (1 + bitCount / 8 < bits.length ? bits[(bitCount / 8) + 1] & 0xFF : 0) >>> (11 - (bitCount % 8));
      }
      name[i] = (byte) (tmp + 'A');
      if (name[i] == ('Z' + 1)) {
        name[i] = ' ';
      }
      bitCount += 5;
    }
    return new String(name);
  }

  public String toString() {
    return encodedKey;
  }

  public String getProductName() {
    return productName;
  }

  public int getCode() {
    return code;
  }

  public Date getExpiryDate() {
    return expiryDate;
  }

  /**
   * Each 5 input bytes become 8 characters, each an index 0..31 into xorDecode's result. A partial
   * group ends with its leftover bits shifted up. 13 bytes give 21 characters, which matches the
   * capacity ((104+4)/5).
   */
  private static String encodeChars(byte[] bytes) {
    int p = 0;
    StringBuffer sb = new StringBuffer(((bytes.length * 8) + 4) / 5);
    while (p < bytes.length) {
      int n = bytes[p++] & 0xff;
      sb.append(xorDecode(emptyString).charAt(n >> 3));
      int i = (n & 0x7) << 2;
      if (p >= bytes.length) {
        sb.append(xorDecode(emptyString).charAt(i));
        break;
      }
      n = bytes[p++] & 0xff;
      sb.append(xorDecode(emptyString).charAt(i | (n >> 6)));
      sb.append(xorDecode(emptyString).charAt((n >> 1) & 0x1f));
      i = (n & 1) << 4;
      if (p >= bytes.length) {
        sb.append(xorDecode(emptyString).charAt(i));
        break;
      }
      n = bytes[p++] & 0xff;
      sb.append(xorDecode(emptyString).charAt(i | (n >> 4)));
      i = (n & 0xf) << 1;
      if (p >= bytes.length) {
        sb.append(xorDecode(emptyString).charAt(i));
        break;
      }
      n = bytes[p++] & 0xff;
      sb.append(xorDecode(emptyString).charAt(i | (n >> 7)));
      sb.append(xorDecode(emptyString).charAt((n >> 2) & 0x1f));
      i = (n & 0x3) << 3;
      if (p >= bytes.length) {
        sb.append(xorDecode(emptyString).charAt(i));
        break;
      }
      n = bytes[p++] & 0xff;
      sb.append(xorDecode(emptyString).charAt(i | (n >> 5)));
      sb.append(xorDecode(emptyString).charAt(n & 0x1f));
    }
    return sb.toString();
  }

  private static byte[] decodeBytes(String s) throws IllegalArgumentException {
    byte[] bytes = null;
    // Ending 0..4 bytes into a group leaves a remainder of 0, 2, 4, 5 or 7 characters. Remainders
    // 1, 3 and 6 cannot occur.
    switch (s.length() % 8) {
      case 1:
    	case 3:
    		case 6:
          throw new IllegalArgumentException(xorDecode(emptyString));
    }
    // 21 characters give 105/8 = 13 bytes.
    int n = s.length() * 5 / 8;
    bytes = new byte[n];
    int index = 0;
    int i = 0;
    byte b = 0;
    int trip;
    while (i < s.length()) {
      // Characters before '2', past the table, or marked -1 are rejected.
      if ((trip = s.charAt(i++) - '2') < 0 || (trip < decodeTable.length ? decodeTable[trip] : -1) == -1) {
        throw new IllegalArgumentException(xorDecode(emptyString));
      }
      b = (byte) ((trip < decodeTable.length ? decodeTable[trip] : -1) << 3);
      if ((trip = s.charAt(i++) - '2') < 0 || (trip < decodeTable.length ? decodeTable[trip] : -1) == -1) {
        throw new IllegalArgumentException(xorDecode(emptyString));
      }
      bytes[index++] = (byte) (b | ((trip < decodeTable.length ? decodeTable[trip] : -1) >> 2));
      b = (byte) (((trip < decodeTable.length ? decodeTable[trip] : -1) & 0x3) << 6);
      // Padding bits left in the final character must be zero, so each byte string has a single
      // accepted text form.
      if (i >= s.length()) {
        if (b != 0) {
          throw new IllegalArgumentException(xorDecode(emptyString));
        }
        break;
      }
      if ((trip = s.charAt(i++) - '2') < 0 || (trip < decodeTable.length ? decodeTable[trip] : -1) == -1) {
        throw new IllegalArgumentException(xorDecode(emptyString));
      }
      b |= (byte) ((trip < decodeTable.length ? decodeTable[trip] : -1) << 1);
      if ((trip = s.charAt(i++) - '2') < 0 || (trip < decodeTable.length ? decodeTable[trip] : -1) == -1) {
        throw new IllegalArgumentException(xorDecode(emptyString));
      }
      bytes[index++] = (byte) (b | ((trip < decodeTable.length ? decodeTable[trip] : -1) >> 4));
      b = (byte) (((trip < decodeTable.length ? decodeTable[trip] : -1) & 0xf) << 4);
      if (i >= s.length()) {
        if (b != 0) {
          throw new IllegalArgumentException(xorDecode(emptyString));
        }
        break;
      }
      if ((trip = s.charAt(i++) - '2') < 0 || (trip < decodeTable.length ? decodeTable[trip] : -1) == -1) {
        throw new IllegalArgumentException(xorDecode(emptyString));
      }
      bytes[index++] = (byte) (b | ((trip < decodeTable.length ? decodeTable[trip] : -1) >> 1));
      b = (byte) (((trip < decodeTable.length ? decodeTable[trip] : -1) & 0x1) << 7);
      if (i >= s.length()) {
        if (b != 0) {
          throw new IllegalArgumentException(xorDecode(emptyString));
        }
        break;
      }
      if ((trip = s.charAt(i++) - '2') < 0 || (trip < decodeTable.length ? decodeTable[trip] : -1) == -1) {
        throw new IllegalArgumentException(xorDecode(emptyString));
      }
      b |= (byte) ((trip < decodeTable.length ? decodeTable[trip] : -1) << 2);
      if ((trip = s.charAt(i++) - '2') < 0 || (trip < decodeTable.length ? decodeTable[trip] : -1) == -1) {
        throw new IllegalArgumentException(xorDecode(emptyString));
      }
      bytes[index++] = (byte) (b | ((trip < decodeTable.length ? decodeTable[trip] : -1) >> 3));
      b = (byte) (((trip < decodeTable.length ? decodeTable[trip] : -1) & 0x7) << 5);
      if (i >= s.length()) {
        if (b != 0) {
          throw new IllegalArgumentException(xorDecode(emptyString));
        }
        break;
      }
      trip = s.charAt(i++) - '2';
      if (trip < 0 || (trip < decodeTable.length ? decodeTable[trip] : -1) == -1) {
        throw new IllegalArgumentException(xorDecode(emptyString));
      }
      bytes[index++] = (byte) (b | (trip < decodeTable.length ? decodeTable[trip] : -1));
      b = 0;
    }
    return bytes;
  }

  /**
   * XORs each character with one of five constants chosen by position mod 5. Applying it twice
   * restores the input.
   */
  private static String xorDecode(String s) {
    int i = 0;
    char[] rural = s.toCharArray();
    for (i = 0; i < rural.length; i++) {
      switch (i % 5) {
        case 0:
          rural[i] ^= 0x0f;
          break;
        case 1:
          rural[i] ^= 0x70;
          break;
        case 2:
          rural[i] ^= 0x3f;
          break;
        case 3:
          rural[i] ^= 0x61;
          break;
        default:
          rural[i] ^= 0x67;
          break;
      }
    }
    return new String(rural);
  }

}
