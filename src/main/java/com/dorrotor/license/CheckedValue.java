package com.dorrotor.license;

/**
 * The checker named by the licence file: its class, the name of its check method, its vendor.
 */
class CheckedValue
{
  /**
   * Fields start as empty strings, never null, until the licence data fills them.
   */
  protected String provider = "";
  protected String name = "";
  protected String vendor = "";
}
