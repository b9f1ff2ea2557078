/*
 * Turns a set of Java classes into a type library source file, an IID definitions file and one
 * wrapper file per class, driven either by a dialog or by a settings file named on the command
 * line. main reads the settings, sets the class path and UUID cache, then calls writeTypeLibrary.
 * writeTypeLibrary first runs analyzeClasses, which resets the shared static queue and map and
 * fills them with ClassInfo objects. It then writes the outputs from a name-sorted list. The
 * struct list and mapAll flag are read from system properties once, when the class loads.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;
import com.lantelio.jintegra.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Main
{
  private static final String EMPTY_STRING = "";
  private static final String HELP_TEXT =
    Messages.translate(Messages.MAIN_HELP_MESSAGE, Version.getVersion());

  //Keep track of the classes to analyze so we can keep adding
  //to the list.
  public static Vector classesToAnalyze;
  //Keep track of the classes we have analyzed.
  public static Hashtable classesAnalyzed;

  /**
   * Concatenating with EMPTY_STRING turns the Uuid object into its string form, so each run gets a
   * fresh default id unless main replaces it with the one from the settings file.
   */
  public static String typelibUuid = new Uuid() + EMPTY_STRING;

  //Classes named by a system property that are written as structs.
  public static Vector structClasses = new Vector();

  /**
   * True whenever the property exists, whatever its value; it is read once at class load, so
   * setting the property later in the same JVM changes nothing.
   */
  public static boolean mapAll = System.getProperties().getProperty(decodeString("")) != null;

  static {
    //If this property exists put its values in the structs list.
    try {
      // The static block runs before main, so these lookups happen before main installs the
      // settings class path through createClassLoader. For "a.B;c.D" the loop loads a.B, and the
      // code after the loop loads the rest, c.D.
      String structs = System.getProperty(decodeString(""));
      if (structs != null) {
        String remaining = new String(structs);
        try {
          int delimIndex = remaining.indexOf(';');
          while (delimIndex != -1) {
            String clazz = remaining.substring(0, delimIndex);
            try {
              structClasses.addElement(GenNetClassLoader.getClassForName(clazz));
            }
            catch (ClassNotFoundException e) {
              //A wrong class name on the property is ignored.
            }
            // Drops the name just handled and its separator, so the loop ends once no separator is
            // left.
            remaining = remaining.substring(delimIndex + 1);
            delimIndex = remaining.indexOf(';');
          }
          //The part after the last separator is a class name too.
          try {
            structClasses.addElement(GenNetClassLoader.getClassForName(remaining));
          }
          catch (ClassNotFoundException e) {
            //A wrong class name on the property is ignored.
          }
        }
        catch (Exception e) {
          //just eat it.
        }
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * No arguments opens the dialog, one argument is a special token or a settings file path, and
   * any other count prints the help text.
   */
  public static void main(String[] args) throws java.lang.ClassNotFoundException, java.io.IOException
  {
    if (args.length == 0) {
      MainDialog.main(args);
    }
    else if (args.length == 1) {
      if (args[0].equals(decodeString(""))) {
        ClassicMainDialog.main(args);
        return;
      }
      try {
        java.io.File settingsFile = new java.io.File(args[0]);
        if (!settingsFile.exists()) {
          System.err.println(Messages.SETTINGS_FILE_NOT_EXIST);
          // Exits with status 0 even though the file is missing.
          System.exit(0);
        }
        String settingsPath;
        java.io.FileInputStream settingsStream;
        settingsPath = settingsFile.getPath();
        settingsStream = new java.io.FileInputStream(settingsFile);
        // The extension test is case-insensitive because of toLowerCase; the open stream is closed
        // before the silent return.
        if (!settingsPath.toLowerCase().endsWith(decodeString(""))) {
          settingsStream.close();
          return;
        }
        java.io.PushbackReader reader;
        // A pushback buffer of two characters lets the XML parser unread up to two characters.
        reader = new java.io.PushbackReader(new java.io.InputStreamReader(settingsStream), 2);
        XmlElement root;
        root = new XmlElement(reader);
        reader.close();
        Settings s = new Settings(root);
        // An empty class list is reported as a missing or corrupted file and ends the run.
        if (s.classes.text.length() == 0) {
          System.err.println(Messages.SETTINGS_FILE_NOT_EXIST_OR_CORRUPTED);
          System.exit(0);
        }
        // String concatenation turns a null attribute into the text "null" rather than failing
        // here.
        Main.typelibUuid = s.typelib.attributes.get(decodeString("")) + EMPTY_STRING;
        if (s.classpath != null) {
          Vector jars = new Vector();
          StringTokenizer tokens;
          // The class path is split on the platform separator, so "a.jar:b.jar" on Unix gives two
          // entries for the new loader.
          tokens = new StringTokenizer(s.classpath.text, File.pathSeparator);
          while (tokens.hasMoreTokens()) {
            jars.add(tokens.nextToken());
          }
          GenNetClassLoader.createClassLoader((String[]) jars.toArray(new String[0]));
        }
        ClassInfo.setUuidCache(s.uuids);
        writeTypeLibrary(s.typelib.attributes.get(decodeString("")) + EMPTY_STRING, s.classes.text, s.typelib.attributes.get(decodeString("")) + EMPTY_STRING, null, s.mappings);
      }
      catch (Exception e) {
        // Any failure is printed to standard output, and the process still exits with status 0.
        System.out.println(e);
        e.printStackTrace();
      }
      System.exit(0);
    }
    else {
      System.out.println(HELP_TEXT);
    }
  }
  
  
  /**
   * Collects the starting classes and then drains the work queue, returning a map from each Class
   * to its ClassInfo. A blank name scans directory entries, a name with the archive suffix scans
   * the archive, and anything else is a token list of class names.
   */
  static Hashtable analyzeClasses(String jarFileName, java.awt.TextField status, String packageName, Hashtable nameMappings) throws ClassNotFoundException, java.io.IOException
  {
    ClassInfo.setNameMappings(nameMappings);
    Main.classesToAnalyze = new Vector();
    Main.classesAnalyzed = new Hashtable();
    if (jarFileName.trim().equals(EMPTY_STRING)) {
      String[] jarFiles = new java.io.File(EMPTY_STRING).list();
      // list() can return null, so the scan is skipped rather than failing.
      if (jarFiles != null) {
        for (int index = 0; index < jarFiles.length; index++) {
          if (jarFiles[index].endsWith(decodeString(""))) {
            Class nextClass = GenNetClassLoader.getClassForName(jarFiles[index].substring(0, jarFiles[index].length() - decodeString("").length()));
            ClassInfo.registerType(nextClass);
          }
        }
      }
    }
    else if (jarFileName.trim().endsWith(decodeString(""))) {
      java.util.zip.ZipFile jf = new java.util.zip.ZipFile(jarFileName);
      java.util.Enumeration entries = jf.entries();
      while (entries.hasMoreElements()) {
        java.util.zip.ZipEntry currentEntry = (java.util.zip.ZipEntry) entries.nextElement();
        if (currentEntry.isDirectory()) {
          continue;
        }
        // Entry paths become dotted names, e.g. "a/b/C" plus suffix becomes "a.b.C" plus suffix,
        // and the suffix is then cut off by its length.
        String entryName = currentEntry.getName().replace('/', '.');
        if (entryName.endsWith(decodeString(""))) {
          Class nextClass = GenNetClassLoader.getClassForName(entryName.substring(0, entryName.length() - decodeString("").length()));
          ClassInfo.registerType(nextClass);
        }
      }
      jf.close();
    }
    else {
      StringTokenizer st = new StringTokenizer(jarFileName, decodeString(""));
      while (st.hasMoreTokens()) {
        Class nextClass = GenNetClassLoader.getClassForName(st.nextToken());
        ClassInfo.registerType(nextClass);
      }
    }
    // The queue was reset to empty above, so every entry it holds was added by calls made from
    // here. Classes are taken first in, first out.
    while (true) {
      int numElements = Main.classesToAnalyze.size();
      if (numElements == 0) {
        return Main.classesAnalyzed;
      }
      Class classToAnalyze = (Class) Main.classesToAnalyze.firstElement();
      Main.classesToAnalyze.removeElementAt(0);
      if (status != null) {
        status.setText(Messages.translate(Messages.ANALYZING_CLASS, classToAnalyze));
      }
      else {
        System.out.println(Messages.translate(Messages.ANALYZING_CLASS, classToAnalyze));
      }
      try {
        Main.classesAnalyzed.put(classToAnalyze, new ClassInfo(classToAnalyze, packageName));
      }
      catch (ExceptionInInitializerError e) {
        if (status != null) {
          status.setText(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e.getException()));
        }
        else {
          System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e.getException()));
        }
        throw e;
      }
    }
  }
  
  /**
   * Writes the type library and definitions files into parentDir, then one wrapper per class. The
   * name passed as typelibName is also used as the package name for analysis.
   */
  static void writeTypeLibrary(String parentDir, String sourceString, String typelibName, java.awt.TextField status, Hashtable nameMappings) throws ClassNotFoundException, java.io.IOException
  {
    File iidFile;
    PrintStream os;
    PrintStream defs;
    // Cleared before analysis so that the warning in the final message reflects only this run.
    ClassInfo.wrappersWontCompile = false;
    classesAnalyzed = analyzeClasses(sourceString, status, typelibName, nameMappings);
    Vector sortedClasses = new Vector();

    //Sort the analyzed classes by class name.
    for (Enumeration e = classesAnalyzed.elements(); e.hasMoreElements(); )
    {
      ClassInfo ti = (ClassInfo) e.nextElement();
      String className = ti.wrappedClass.getName();
      boolean inserted = false;
      for (int i = 0, n = sortedClasses.size(); i < n; i++)
      {
        if (className.compareTo(((ClassInfo) sortedClasses.elementAt(i)).wrappedClass.getName()) < 0) {
          sortedClasses.insertElementAt(ti, i);
          inserted = true;
          break;
        }
      }
      if (!inserted) {
        sortedClasses.addElement(ti);
      }
    }

    // Name mappings are saved only when the mapAll property was set at startup.
    if (Main.mapAll) {
      for (Enumeration en = sortedClasses.elements(); en.hasMoreElements(); )
      {
        ClassInfo ti = (ClassInfo) en.nextElement();
        ti.saveNameMappings();
      }
    }
    String name;
    if (status != null) 
    {
      status.setText(Messages.translate(Messages.CREATING_TYPE_LIB, typelibName));
    }
    else {
      System.out.println(Messages.translate(Messages.CREATING_TYPE_LIB, typelibName));
    }
    name = typelibName;
    if (!name.endsWith(decodeString(""))) {
      name += decodeString("");
    }
    File odl = new File(parentDir, name);
    os = new PrintStream(new FileOutputStream(odl));
    os.println(EMPTY_STRING);
    os.println(decodeString("") + typelibUuid + decodeString(""));
    os.println(decodeString(""));
    String helpstring = typelibName + decodeString("") + sourceString + decodeString("");
    // For a help string of 300 characters, overflow is 300 - 255 + 15 = 60, so 60 characters are
    // cut from the end of sourceString. If the source is not longer than the overflow, the help
    // string stays unchanged.
    if (helpstring.length() >= 0xff) {
      int overflow = helpstring.length() - 0xff + 15;
      if (sourceString.length() - overflow > 0) {
        String trimmedSource = sourceString.substring(0, sourceString.length() - overflow) + decodeString("");
        helpstring = typelibName + decodeString("") + trimmedSource + decodeString("");
      }
    }
    os.println(decodeString("") + helpstring + decodeString(""));
    os.println(EMPTY_STRING);
    os.println(decodeString("") + typelibName + decodeString(""));
    os.println(decodeString(""));
    os.println(EMPTY_STRING);
    os.println(decodeString(""));
    // Three separate passes put every class's header before any constants, and all constants
    // before any interface body.
    for (Enumeration e2 = sortedClasses.elements(); e2.hasMoreElements(); )
    {
      ((ClassInfo) e2.nextElement()).writeInterfaceHeader(os);
    }
    os.println(EMPTY_STRING);
    
    for (Enumeration e2 = sortedClasses.elements(); e2.hasMoreElements(); )
    {
      ((ClassInfo) e2.nextElement()).writeConstants(os);
    }

    for (Enumeration e3 = sortedClasses.elements(); e3.hasMoreElements(); )
    {
      ((ClassInfo) e3.nextElement()).writeInterfaceSource(os);
    }

    iidFile = new File(parentDir, decodeString(""));
    defs = new PrintStream(new FileOutputStream(iidFile));
    if (ClassInfo.systemValue != EMPTY_STRING) {
      defs.println(decodeString("") + ClassInfo.systemValue + EMPTY_STRING);
    }
    defs.println(decodeString(""));
    defs.println(decodeString(""));
    defs.println(EMPTY_STRING);
    defs.println(decodeString(""));
    defs.println(decodeString(""));
    defs.println(decodeString(""));
    //Struct classes get no IID entry.
    for (Enumeration e4 = sortedClasses.elements(); e4.hasMoreElements(); )
    {
      ClassInfo ti = (ClassInfo) e4.nextElement();
      // Struct classes are skipped here and written by writeFieldInterface below instead.
      if (!structClasses.contains(ti.wrappedClass)) {
        defs.println(decodeString("") + ti.wrappedClass.getName() + decodeString("") + ClassInfo.formatUuid(ti.getIid()) + decodeString(""));
      }
    }

    if (structClasses.size() > 0) {
      for (Enumeration e5 = sortedClasses.elements(); e5.hasMoreElements(); )
      {
        ClassInfo lastTi = (ClassInfo) e5.nextElement();
        if (structClasses.contains(lastTi.wrappedClass))
        {
          // Each struct class writes to both the definitions stream and the type library stream,
          // so both must still be open here.
          lastTi.writeFieldInterface(defs, os, typelibUuid);
        }
      }
    }

    defs.println(decodeString(""));
    defs.println(decodeString(""));
    defs.println(decodeString(""));
    defs.println(decodeString(""));
    defs.println(EMPTY_STRING);
    defs.println(decodeString(""));
    defs.println(decodeString(""));
    defs.println(decodeString(""));
    defs.println(EMPTY_STRING);
    defs.println(decodeString(""));
    defs.println(decodeString(""));
    defs.println(decodeString(""));
    defs.println(decodeString(""));
    defs.println(decodeString(""));
    defs.println(EMPTY_STRING);
    defs.println(decodeString(""));
    defs.println(decodeString(""));
    defs.println(decodeString(""));
    defs.println(decodeString(""));
    defs.println(decodeString(""));
    defs.println(EMPTY_STRING);
    os.println(EMPTY_STRING);
    // Both streams are closed before the wrapper files are written.
    defs.close();
    os.close();

    for (Enumeration e7 = sortedClasses.elements(); e7.hasMoreElements(); )
    {
      ClassInfo lastTi = (ClassInfo) e7.nextElement();
      // Each wrapper is written in sorted order, and writing one may set wrappersWontCompile,
      // which the message below reports.
      lastTi.writeWrapperFile(status, parentDir);
    }

    String finalMessage = typelibName + decodeString("");
    if (ClassInfo.wrappersWontCompile) {
      finalMessage = finalMessage + decodeString("") + Messages.THERE_WERE_WARNINGS;
    }
    if (status != null) {
      status.setText(finalMessage);
    }
    else {
      System.out.println(finalMessage);
    }
  }

  /**
   * Each character is XORed with a key that repeats every five positions, so the character at
   * index 7 uses the key at index 2. Applying the same step twice gives back the input.
   */
  private static String decodeString(String encodedString)
  {
    char[] chars = encodedString.toCharArray();
    int cN = chars.length;
    for (int i = 0; i < cN; i++)
    {
      int b = 0;
      int op = i;
      char c = chars[op];
      switch (i % 5)
      {
      case 0:
        b = 0x68;
        break;
      case 1:
        b = 0x7;
        break;
      case 2:
        b = 0x27;
        break;
      case 3:
        b = 0x64;
        break;
      case 4:
        b = 0x6f;
        break;
      }
      chars[op] = ((char)(c ^ b));
    }

    return new String(chars);
  }

}
