/*
 * Thread whose run passes a message to Log.discard, calls Cleaner.releaseAll, then passes a second
 * message to Log.discard.
 */
package com.lantelio.jintegra;

class ShutdownThread extends Thread {

public void run() {
  Log.discard(decode(""));

    Cleaner.releaseAll();
  Log.discard(decode(""));

}

private static String decode(String s) {
  char[] c = s.toCharArray();
  for (int i = 0, len = c.length; i < len; i++)
    c[i] ^= keyFor(i % 5);
  return new String(c);
}

private static int keyFor(int mod) {
  switch (mod) {
    case 0: return 44;
    case 1: return 66;
    case 2: return 113;
    case 3: return 123;
    default: return 29;
  }
}

}
