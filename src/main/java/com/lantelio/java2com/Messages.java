/*
 * Holds the tool's user-visible texts as static String fields and formats them with MessageFormat.
 * Each field is first set by the private decode routine. The static block then runs, and when
 * Manager.get returns a Translate service it replaces every String-valued field by reflection with
 * translator.textOf(fieldName, currentText). Callers read the fields directly and pass them as
 * patterns to the translate overloads, which fill the {0} and {1} placeholders.
 */
package com.lantelio.java2com;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

class Messages {
  /**
   * Static initializers run in textual order, so every field below already holds its decoded value
   * when the static block reads it. The fields are not final, which lets Field.set in that block
   * overwrite them.
   */
  public static String PRODUCT_VERSION = decode("");
  public static String ABOUT = decode("");
  public static String ABOUT_COPYRIGHT_1 = decode("");
  public static String ABOUT_COPYRIGHT_2 = decode("");
  public static String ABOUT_DIALOG_TITLE = decode("");
  public static String ABOUT_PRODUCT_NAME = decode("");
  public static String ABOUT_TOOL_NAME = decode("");
  public static String ADD = decode("");
  public static String ADD_CLASS_NAME_MAP = decode("");
  public static String ADD_MEMBER_NAME_MAP = decode("");
  public static String ADDING_TYPE = decode("");
  public static String ANALYZING_CLASS = decode("");
  public static String AUTO_SAVE_SETTINGS_ON_EXIT = decode("");
  public static String CANCEL = decode("");
  public static String CANNOT_FIND_WRAPPER_FOR = decode("");
  public static String CANNOT_FIND_WRAPPER_FOR_SOURCE_INTERFACE = decode("");
  public static String CHAR_EXPECTED = decode("");
  public static String CLASS_DIALOG_TITLE = decode("");
  public static String CLOSE = decode("");
  public static String CLOSE_TAG_NAME_NOT_MATCHED = decode("");
  public static String COM_NAME = decode("");
  public static String COMPANY = decode("");
  public static String CONTACT_EMAIL = decode("");
  public static String CREATING_TYPE_LIB = decode("");
  public static String CREATING_WRAPPER_FOR = decode("");
  public static String DUMP_ANALYSIS = decode("");
  public static String EXISTING_CLASSES_INTERFACES = decode("");
  public static String EXISTING_NAME_CHANGES = decode("");
  public static String GENERATE = decode("");
  public static String GENERATED_WRAPPERS_WILL_NOT_COMPILE = decode("");
  public static String INTERNAL_ERROR_TRANSLATING = decode("");
  public static String JAVA_CLASS_INTERFACE = decode("");
  public static String JAVA_CLASSES_AND_INTERFACES = decode("");
  public static String LICENSE_CODE = decode("");
  public static String LICENSE_INFORMATION = decode("");
  public static String LOAD = decode("");
  public static String LOAD_LICENSE_DIALOG_TITLE = decode("");
  public static String LOAD_SETTINGS = decode("");
  public static String LOAD_SETTINGS_DIALOG_TITLE = decode("");
  public static String MAIN_DIALOG_TITLE = decode("");
  public static String MAIN_HELP_MESSAGE = decode("");
  public static String MEMBER = decode("");
  public static String METHOD_DECL_NOT_CONFIRMED_TO_EVENT_STANDARD = decode("");
  public static String METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC = decode("");
  public static String NAME_EXPECTED = decode("");
  public static String NAME_OF_GENERATED_IDL_FILE = decode("");
  public static String NAMES = decode("");
  public static String NAMES_DIALOG_TITLE = decode("");
  public static String NEW_NAME = decode("");
  public static String OK = decode("");
  public static String OUTPUT_DIRECTORY = decode("");
  public static String OUTPUT_DIRECTORY_DIALOG_TITLE = decode("");
  public static String REMOVE = decode("");
  public static String REMOVE_SELECTED = decode("");
  public static String SAVE = decode("");
  public static String SAVE_LICENSE_DIALOG_TITLE = decode("");
  public static String SAVE_SETTINGS = decode("");
  public static String SAVE_SETTINGS_DIALOG_TITLE = decode("");
  public static String SETTINGS_FILE_NOT_EXIST = decode("");
  public static String SETTINGS_FILE_NOT_EXIST_OR_CORRUPTED = decode("");
  public static String SETTINGS_LOADED_FROM = decode("");
  public static String SETTINGS_SAVED_TO = decode("");
  public static String THERE_WERE_WARNINGS = decode("");
  public static String TYPE_LIBRARY_NAME_NOT_SPECIFIED = decode("");
  public static String TYPE_LIBRARY_NAME_NO_WHITESPACE = decode("");
  public static String UNEXPECTED_EXCEPTION = decode("");
  public static String UNEXPECTED_EXCEPTION_TEXT = decode("");
  public static String UNKNOWN_TH = decode("");
  public static String WAS_GENERATED_BY_COM2JAVA = decode("");
  public static String YES = decode("");
  /**
   * Set from Manager.get in the static block; when it is null, the fields keep their decoded
   * texts.
   */
  private static Translate translator;

  /**
   * Every overload hands off to MessageFormat.format, and the primitive variants box their
   * arguments into index 0 or 1. For example, translate("{0} of {1}", 3, 5) gives "3 of 5", and
   * integers go through the default locale's number format, so 1000 may show as "1,000".
   */
  public static String translate(String pattern, Object argument) {
    return MessageFormat.format(pattern, argument);
  }
  public static String translate(String pattern, boolean argument) {
    return MessageFormat.format(pattern, new Object[] {new Boolean(argument)});
  }
  public static String translate(String pattern, int argument) {
    return MessageFormat.format(pattern, new Object[] {new Integer(argument)});
  }
  public static String translate(String pattern, int first, int second) {
    return MessageFormat.format(pattern, new Object[] {new Integer(first), new Integer(second)});
  }
  public static String translate(String pattern, Object first, Object second) {
    return MessageFormat.format(pattern, new Object[] {first, second});
  }
  public static String translate(String pattern, Object[] arguments) {
    return MessageFormat.format(pattern, arguments);
  }
  static Class textFieldsClass;
  static Class serviceClass;

  // Replaces every static String field of the loaded class with the translator's text for it.
  static {
    translator = (Translate)Manager.get(Messages.class,
                                        Translate.class);

    if(translator != null) {

      try {
        Field[] fields = Messages.class.
                                        getDeclaredFields();
        int index = 0;
        // When GenNetClassLoader.controlFlag is 0, the bound is tested before every field.
        // Otherwise the first field is handled before the first test, and later passes test
        // because check becomes true.
        boolean check = GenNetClassLoader.controlFlag == 0;

        while(true) {
          if(check) {
            if(index >= fields.length) {
              break;
            }
          }
          String name = fields[index].getName();
          // The Class fields and translator fail the instanceof test, as does a null String field,
          // so they stay untouched.
          Object value = fields[index].get(null);

          if(value instanceof String) {
            String text = (String)value;
            fields[index].set(null, translator.textOf(name, text));
          }

          ++index;
          check = true;
        }
      }
      catch(Exception e) {
        // Thrown from a static initializer, this surfaces as ExceptionInInitializerError. The
        // prefix is whatever INTERNAL_ERROR_TRANSLATING holds at that moment, translated or not.
        throw new RuntimeException(INTERNAL_ERROR_TRANSLATING+e);
      }
    }
  }


  /**
   * A missing class becomes an unchecked NoClassDefFoundError that carries the original message,
   * so callers need no checked-exception handling.
   */
  static Class loadClass(String cname) {

    try {
      return Class.forName(cname);
    }
    catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  /**
   * XORs each character with one of five constants picked by position mod 5. For example, index 7
   * gives 7 % 5 = 2, so the key is 109. XOR undoes itself, so applying it twice returns the input.
   */
  private static String decode(String text) {
    char[] chars = text.toCharArray();
    int length = chars.length;

    for(int index = 0; index < length; index++) {
      char ch = chars[index];
      int key;
      switch(index % 5) {
        case 0: key = 123;
          break;
        case 1: key = 69;
          break;
        case 2: key = 109;
          break;
        case 3: key = 17;
          break;
        default: key = 21;
      }
      chars[index] = (char)(ch^key);
    }
    return(new String(chars));
  }
}
