/*
 * Builds lookup tables from a parsed settings element whose children sit at fixed positions:
 * classes, typelib, saveOnExit, mapping entries, UUID entries and an optional classpath. The
 * constructor stores those elements, then puts one attribute pair per mapping entry into mappings
 * and one three-string array per UUID entry into uuids.
 */
package com.lantelio.java2com;

import java.util.Enumeration;
import java.util.Hashtable;

class Settings {
  XmlElement classes;
  XmlElement typelib;
  XmlElement saveOnExit;
  XmlElement mappingEntries;
  XmlElement uuidEntries;
  XmlElement classpath;
  Hashtable mappings;
  Hashtable uuids;

  Settings(XmlElement root) {
    int flag = GenNetClassLoader.controlFlag;
    mappings = new Hashtable();
    uuids = new Hashtable();
    // If root has fewer than five children, elementAt throws ArrayIndexOutOfBoundsException. A
    // missing sixth child only leaves classpath null.
    classes = (XmlElement)root.children.elementAt(0);
    typelib = (XmlElement)root.children.elementAt(1);
    saveOnExit = (XmlElement)root.children.elementAt(2);
    mappingEntries = (XmlElement)root.children.elementAt(3);
    uuidEntries = (XmlElement)root.children.elementAt(4);
    try {
      classpath = (XmlElement)root.children.elementAt(5);
    } catch(Exception e) {
      classpath = null;
    }
    Enumeration mappingEnum = mappingEntries.children.elements();
    // With controlFlag 0, the loop first drains the mapping entries, then walks the UUID entries
    // and returns when they run out.
    boolean check = flag == 0;

    while(true) {
      Object entry;

      if(check) {
        if(mappingEnum.hasMoreElements()) {
          check = false;
          continue;
        }
        entry = uuidEntries.children.elements();

        if(flag == 0) {
          Enumeration uuidEnum = (Enumeration)entry;
          boolean checkUuids = flag == 0;

          while(true) {

            if(checkUuids) {
              if(!uuidEnum.hasMoreElements()) {
                return;
              }
              checkUuids = false;
              continue;
            }
            XmlElement uuidEntry = (XmlElement)uuidEnum.nextElement();
            // Concatenating with "" stores a missing attribute as the text "null" instead of
            // passing null to Hashtable.put.
            String key = uuidEntry.attributes.get(decode(""))+"";
            String firstValue = uuidEntry.attributes.get(decode(""))+"";
            String secondValue = uuidEntry.attributes.get(decode(""))+"";
            String thirdValue = uuidEntry.attributes.get(decode(""))+"";
            String[] values = new String[] {firstValue, secondValue, thirdValue};
            uuids.put(key, values);
            checkUuids = true;
          }
        }
      }
      else {
        entry = mappingEnum.nextElement();
      }
      XmlElement element = (XmlElement)entry;
      // A missing key or value attribute makes Hashtable.put throw NullPointerException here, and
      // a repeated key keeps only its last value.
      mappings.put(element.attributes.get(decode("")), element.attributes.get(decode("")));
      check = true;
    }
  }
  private static String decode(String text) {
    char[] chars = text.toCharArray();
    int length = chars.length;

    for(int index = 0; index < length; index++) {
      char ch = chars[index];
      int key;
      switch(index % 5) {
        case 0: key = 72;
          break;
        case 1: key = 79;
          break;
        case 2: key = 109;
          break;
        case 3: key = 100;
          break;
        default: key = 44;
      }
      chars[index] = (char)(ch^key);
    }
    return(new String(chars));
  }
}
