/*
 * Base for license checks: subclasses implement doCheck and write into the details and message
 * buffers. captureStackTrace stores the current call stack as text lines in stackFrames, which
 * hasFrame then searches, so a capture must come before any search. isExpired and daysSince
 * measure the time from a millisecond timestamp string to now.
 */
package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

abstract class LicenseChecker
{
  protected Vector stackFrames = new Vector();
  /**
   * The separator stays empty unless the property lookup throws, in which case "\n" is used. It is
   * the delimiter set used to split a trace into frames.
   */
  protected String lineSeparator = "";

  protected LicenseChecker()
  {
    try {
      System.getProperty(decodeString(""));
    } catch (Exception e) {
      this.lineSeparator = "\n";
    }
  }

  public abstract boolean doCheck(StringBuffer details, StringBuffer message);

  protected void captureStackTrace()
  {
    // Clearing first makes each capture replace the frames of the previous one rather than add to
    // them.
    this.stackFrames.removeAllElements();

    Exception e = new Exception();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintWriter pw = new PrintWriter(baos);
    e.fillInStackTrace();
    e.printStackTrace(pw);
    // Flushing before reading the buffer ensures the whole printed trace is in baos, one frame per
    // line.
    pw.flush();
    splitIntoFrames(baos.toString());
  }

  private void splitIntoFrames(String stackTrace)
  {
    StringTokenizer st = new StringTokenizer(stackTrace, this.lineSeparator);
    for (boolean hasNext = false; hasNext = st.hasMoreTokens(); )
      this.stackFrames.addElement(st.nextToken());
  }

  /**
   * A frame matches when it equals the descriptor or contains it at one of the start offsets
   * scanned. A descriptor longer than a frame skips that frame.
   */
  protected boolean hasFrame(String frameDiscriptor)
  {
    int i = 0; for (int cmax = this.stackFrames.size(); i < cmax; i++) {
      String frame = (String)this.stackFrames.elementAt(i);

      if (frame.equals(frameDiscriptor)) {
        return true;
      }

      if (frameDiscriptor.length() > frame.length()) {
        continue;
      }
      for (int j = 0; j < frame.length() - frameDiscriptor.length() - 1; j++) {
        if (frame.substring(j, j + frameDiscriptor.length()).equals(frameDiscriptor)) {
          return true;
        }
      }
    }
    return false;
  }

  protected boolean isExpired(String archiveDateStr, int allowedDays)
  {
    try {
      Date optDate = new Date(Long.parseLong(archiveDateStr));
      Date today = new Date();
      // The age in seconds is compared with allowedDays in seconds, so for 30 days the limit is
      // 2,592,000. A timestamp that cannot be parsed is logged and counted as expired.
      long diff = (today.getTime() - optDate.getTime()) / 1000L;
      if (diff > allowedDays * 24 * 60 * 60)
        return true;
    }
    catch (Exception ex) {
      JintegraHelpers.logError(ex);
      return true;
    }
    return false;
  }

  protected int daysSince(String archiveDateStr)
  {
    try {
      Date optDate = new Date(Long.parseLong(archiveDateStr));
      Date today = new Date();
      // Whole days elapsed, truncated, so 36 hours gives 1. Only NumberFormatException is caught,
      // and in that case the result is 0.
      long diff = (today.getTime() - optDate.getTime()) / 1000L / 60L / 60L / 24L;
      return (int)diff;
    } catch (NumberFormatException e) {
      JintegraHelpers.logError(e);
    }return 0;
  }

  // XOR-decodes an obfuscated string literal
  private static String decodeString(String encodedStr)
  {
    char[] strChars = encodedStr.toCharArray();
    int mod2 = 0; for (int cmax = strChars.length; mod2 < cmax; mod2++)
      switch (mod2 % 5) {
      case 0:
        strChars[mod2] = (char)(strChars[mod2] ^ 'F');
        break;
      case 1:
        strChars[mod2] = (char)(strChars[mod2] ^ 'F');
        break;
      case 2:
        strChars[mod2] = (char)(strChars[mod2] ^ '$');
        break;
      case 3:
        strChars[mod2] = (char)(strChars[mod2] ^ 0xB);
        break;
      default:
        strChars[mod2] = (char)(strChars[mod2] ^ 0x11);
      }
    return new String(strChars);
  }
}
