/*
 * Wraps a Vector that only Checkable callers may use. Every accessor takes the caller as its first
 * argument and calls checkType before touching the list, which throws RuntimeException for any
 * other caller. The three constructors match Vector's capacity options.
 */
package com.dorrotor.license;

import java.util.Enumeration;
import java.util.Vector;

class SecureVector
{
  private Vector items = null;

  protected SecureVector()
  {
    this.items = new Vector();
  }

  protected SecureVector(int initialCapacity)
  {
    this.items = new Vector(initialCapacity);
  }

  protected SecureVector(int initialCapacity, int capacityIncrement)
  {
    this.items = new Vector(initialCapacity, capacityIncrement);
  }

  /**
   * A null caller fails the instanceof test and is rejected like any other non-Checkable caller.
   */
  protected int size(Object caller)
  {
    checkType(caller);
    return this.items.size();
  }

  protected boolean isEmpty(Object caller)
  {
    checkType(caller);
    return this.items.isEmpty();
  }

  protected Enumeration elements(Object caller)
  {
    checkType(caller);
    // The check runs only when the enumeration is requested; later use of the enumeration is not
    // checked again.
    return this.items.elements();
  }

  protected Object elementAt(Object caller, int index)
  {
    checkType(caller);
    // An index outside 0 to size minus 1 makes Vector throw ArrayIndexOutOfBoundsException after
    // the caller check passes.
    return this.items.elementAt(index);
  }

  protected void addElement(Object caller, Object obj)
  {
    checkType(caller);
    this.items.addElement(obj);
  }

  private void checkType(Object caller)
  {
    if (!(caller instanceof Checkable))
      throw new RuntimeException(decodeString(""));
  }

  // XOR-decodes an obfuscated string literal
  private static String decodeString(String encodedStr)
  {
    char[] strChars = encodedStr.toCharArray();
    int mod2 = 0; for (int cmax = strChars.length; mod2 < cmax; mod2++)
      switch (mod2 % 5) {
      case 0:
        strChars[mod2] = (char)(strChars[mod2] ^ 'k');
        break;
      case 1:
        strChars[mod2] = (char)(strChars[mod2] ^ '=');
        break;
      case 2:
        strChars[mod2] = (char)(strChars[mod2] ^ '+');
        break;
      case 3:
        strChars[mod2] = (char)(strChars[mod2] ^ 0x6);
        break;
      default:
        strChars[mod2] = (char)(strChars[mod2] ^ 'W');
      }
    return new String(strChars);
  }
}
