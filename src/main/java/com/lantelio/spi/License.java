package com.lantelio.spi;

/**
 * A product licence: check tells whether the product may be used.
 */
public interface License
{
  /**
   * True when the product may be used; the two StringBuffers are passed in to be filled.
   */
  boolean check(boolean isCheckBeans, StringBuffer returnGood, StringBuffer returnBad);
}
