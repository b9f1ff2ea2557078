package com.dorrotor.license;

import java.util.Hashtable;

/**
 * The licence data by name: the parser puts what it reads, the checks get it.
 */
class Container
{
  /**
   * Static, so one table serves the whole JVM; a second put under a key replaces the first value,
   * and Hashtable refuses null keys and values.
   */
  private static Hashtable values = new Hashtable();

  private Container()
  {
  }

  protected static void put(String key, Object value)
  {
    values.put(key, value);
  }

  protected static Object getValue(String key)
  {
    return values.get(key);
  }
}
