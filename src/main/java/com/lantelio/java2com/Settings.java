package com.lantelio.java2com;

import java.util.Enumeration;
import java.util.Hashtable;

class Settings {
  XmlElement first;
  XmlElement second;
  XmlElement third;
  XmlElement classes;
  XmlElement members;
  XmlElement extra;
  Hashtable classNames;
  Hashtable memberNames;

  Settings(XmlElement root) {
    int flag = GenNetClassLoader.controlFlag;
    classNames = new Hashtable();
    memberNames = new Hashtable();
    first = (XmlElement)root.children.elementAt(0);
    second = (XmlElement)root.children.elementAt(1);
    third = (XmlElement)root.children.elementAt(2);
    classes = (XmlElement)root.children.elementAt(3);
    members = (XmlElement)root.children.elementAt(4);
    try {
      extra = (XmlElement)root.children.elementAt(5);
    } catch(Exception e) {
      extra = null;
    }
    Enumeration classEntries = classes.children.elements();
    boolean check = flag == 0;

    while(true) {
      Object entry;

      if(check) {
        if(classEntries.hasMoreElements()) {
          check = false;
          continue;
        }
        entry = members.children.elements();

        if(flag == 0) {
          Enumeration memberEntries = (Enumeration)entry;
          boolean checkMembers = flag == 0;

          while(true) {

            if(checkMembers) {
              if(!memberEntries.hasMoreElements()) {
                return;
              }
              checkMembers = false;
              continue;
            }
            XmlElement member = (XmlElement)memberEntries.nextElement();
            String key = member.attributes.get(decode(""))+"";
            String firstValue = member.attributes.get(decode(""))+"";
            String secondValue = member.attributes.get(decode(""))+"";
            String thirdValue = member.attributes.get(decode(""))+"";
            String[] values = new String[] {firstValue, secondValue, thirdValue};
            memberNames.put(key, values);
            checkMembers = true;
          }
        }
      }
      else {
        entry = classEntries.nextElement();
      }
      XmlElement element = (XmlElement)entry;
      classNames.put(element.attributes.get(decode("")), element.attributes.get(decode("")));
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
