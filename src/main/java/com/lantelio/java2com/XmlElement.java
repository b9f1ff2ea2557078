/*
 * Parses one XML element, with its attributes, text and nested elements, straight from a
 * PushbackReader, and builds the tree by recursion: each child is a new XmlElement reading from
 * the same reader. All reading goes through advance, which loads one character into current and
 * resolves an entity on the spot. The helpers push a character back when they have read one too
 * far. The reader must allow two characters of pushback, because the constructor unreads two in a
 * row before each child.
 */
package com.lantelio.java2com;

import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackReader;
import java.util.Hashtable;
import java.util.Vector;

class XmlElement {
  String tagName;
  String text;
  Hashtable attributes;
  Vector children;
  PushbackReader reader;
  char current;
  /** Whether current was decoded from an entity, so that it is text and not markup. */
  boolean decoded;

  /**
   * End of stream throws EOFException, so input that is cut off before its closing tag fails
   * instead of yielding a partial tree.
   */
  void advance()
              throws IOException {
    int read = reader.read();

    if(read == -1) {
      throw new EOFException();
    }
    current = (char)read;
    decoded = current == '&';

    if(current == '&') {
      readEntity();
    }
  }
  /**
   * Called right after '&'; it gathers characters up to ';' into name. Only a name equal to
   * decode's result is accepted and becomes '<'; any other name throws with UNKNOWN_TH.
   */
  void readEntity()
                  throws IOException {
    int flag = GenNetClassLoader.controlFlag;
    String name = "";
    int read = reader.read();

    if(read == -1) {
      throw new EOFException();
    }
    current = (char)read;
    boolean check = flag == 0;

    while(true) {

      if(check) {
        if(current != ';') {
          check = false;
          continue;
        }
        boolean known = name.equals(decode(""));
        if(flag == 0) {
          if(known) {
            current = '<';
            return;
          }
          throw new RuntimeException(Messages.translate(Messages.UNKNOWN_TH, name));
        }
      }
      else {
        name = name+current;
        read = reader.read();

        if(read == -1) {
          throw new EOFException();
        }
      }
      current = (char)read;
      check = true;
    }
  }
  XmlElement(PushbackReader source)
                                  throws IOException {
    int flag = GenNetClassLoader.controlFlag;
    tagName = "";
    text = "";
    attributes = new Hashtable();
    children = new Vector();
    reader = source;
    skipProlog();
    readAttributes();
    advance();

    // A '/' right after the attributes marks an empty element such as <a/>, which gets no text or
    // children.
    if(current == '/') {
      expectChar('>');
      return;
    }
    source.unread(current);
    expectChar('>');

    while(true) {
      advance();
      boolean check = flag == 0;

      while(true) {

        if(check) {
          // A '<' that came from an entity is appended as text; only a literal '<' starts a tag.
          if(current != '<' || decoded) {
            check = false;
            continue;
          }
          skipWhitespace();
          advance();
          if(flag == 0) {
            if(current == '/') {
              expectClose();
              return;
            }
            // Pushing back the peeked character and then '<' restores the child's opening tag for
            // the recursive constructor.
            source.unread(current);
            source.unread('<');
            children.addElement(new XmlElement(source));
            break;
          }
        }
        else {
          // Text runs between children are concatenated, whitespace included.
          text = text+current;
        }
        advance();
        check = true;
      }
    }
  }
  /**
   * A '<?' declaration is skipped through its '>', and the method restarts, so any number of
   * leading declarations are passed over.
   */
  private void skipProlog()
                          throws IOException {
    expectChar('<');
    advance();

    if(current == '?') {

      while(true) {
        if(current == '>' && GenNetClassLoader.controlFlag == 0) {
          skipProlog();
          return;
        }
        advance();
      }
    }
    reader.unread(current);
    tagName = readName();
    skipWhitespace();
  }
  /**
   * Reads name="value" pairs until '/' or '>' and pushes that character back. A value ends at the
   * next '"' and has no escaped quote.
   */
  private void readAttributes()
                              throws IOException {
    int flag = GenNetClassLoader.controlFlag;
    skipWhitespace();
    advance();
    boolean check = flag == 0;

    while(true) {

      if(check) {
        if(current == '/' || flag != 0 || current == '>') {
          reader.unread(current);
          return;
        }
        check = false;
      }
      else {
        reader.unread(current);
        String name = readName();
        String value = "";
        expectChar('=');
        expectChar('"');
        advance();
        boolean checkQuote = flag == 0;

        while(true) {

          if(checkQuote) {
            if(current != '"') {
              checkQuote = false;
              continue;
            }
            attributes.put(name, value);
            skipWhitespace();
            if(flag == 0) {
              advance();
              check = true;
              break;
            }
          }
          else {
            value = value+current;
          }
          advance();
          checkQuote = true;
        }
      }
    }
  }
  void expectClose()
                   throws IOException {
    String name = readName();

    if(!name.equals(tagName)) {
      throw new RuntimeException(Messages.translate(Messages.CLOSE_TAG_NAME_NOT_MATCHED, name, tagName));
    }
    expectChar('>');
  }
  /**
   * Accepts letters, digits and '_', pushing back the first other character. Leading whitespace is
   * not skipped, and an empty result throws NAME_EXPECTED.
   */
  String readName()
                  throws IOException {
    int flag = GenNetClassLoader.controlFlag;
    String name = "";
    advance();
    boolean check = flag == 0;

    while(true) {

      if(check) {
        if(Character.isLetterOrDigit(current)) {
          check = false;
          continue;
        }
        if(flag == 0) {
          if(current != '_') {
            if(current == -1) {
              throw new EOFException();
            }
            reader.unread(current);
            if(name.length() == 0) {
              throw new RuntimeException(Messages.NAME_EXPECTED);
            }
            return(name);
          }
          check = false;
          continue;
        }
      }
      else {
        name = name+current;
      }
      advance();
      check = true;
    }
  }
  /**
   * It reads at least one character, so EOFException can occur here.
   */
  void skipWhitespace()
                      throws IOException {
    int flag = GenNetClassLoader.controlFlag;
    advance();
    boolean check = flag == 0;

    while(true) {

      if(check) {
        if(current == -1 || flag != 0 || !Character.isWhitespace(current)) {
          reader.unread(current);
          return;
        }
        check = false;
      }
      else {
        advance();
        check = true;
      }
    }
  }
  void expectChar(char expected)
                         throws IOException {
    skipWhitespace();
    advance();

    if(current != expected) {
      throw new RuntimeException(Messages.translate(Messages.CHAR_EXPECTED, new Character(expected)));
    }
  }
  private static String decode(String text) {
    char[] chars = text.toCharArray();
    int length = chars.length;

    for(int index = 0; index < length; index++) {
      char ch = chars[index];
      int key;
      switch(index % 5) {
        case 0: key = 98;
          break;
        case 1: key = 17;
          break;
        case 2: key = 39;
          break;
        case 3: key = 91;
          break;
        default: key = 84;
      }
      chars[index] = (char)(ch^key);
    }
    return(new String(chars));
  }
}
