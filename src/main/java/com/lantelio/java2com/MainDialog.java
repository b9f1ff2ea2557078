/*
 * Builds and runs a Swing window in which the user assembles a classpath and class selection in a
 * ClassTreeViewPanel, picks an output directory and a type library name, and passes them to
 * Main.writeTypeLibrary, with progress and errors shown in statusField. The constructor fills the
 * static stringTable, lays out the window, seeds the class tree and then calls loadSettings(true).
 * Settings move through the fields mappings, uuids, lastDirectory and settingsFileName:
 * saveSettings gathers them into a Settings2 that writeSettingsFile writes as text, while
 * loadSettings reads either an XML file through applySettings or a serialized Settings2 through a
 * class-filtering stream. ClassInfo's UUID cache and Main.typelibUuid are static state that this
 * class reads and replaces.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Version;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.PushbackReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 *  This class implements a frame with a GUI for the Java -> COM Automation
 *  bridge.
 */
public class MainDialog
    extends JFrame
    implements ActionListener, WindowListener, ItemListener {

  /**
   * Replaced by a fresh Settings2 on every saveSettings call and then read by writeSettingsFile;
   * loadSettings deserializes into a local variable of the same name, so loading leaves this field
   * unchanged.
   */
  Settings2 settings = new Settings2();

  /**
   * Directory half of the settings file location; together with settingsFileName it forms the File
   * that both loadSettings and writeSettingsFile open, and it changes only when a save or load
   * chooser is approved.
   */
  String lastDirectory = "";
  /**
   * File name half of the settings location; an approved chooser replaces it with the selected
   * file's name, while the directory part of that choice goes into lastDirectory.
   */
  String settingsFileName = decode("");

  JTextField typelibNameField;
  JTextField outputDirField;

  //Name mappings; initially the shared table filled in by the constructor.
  Hashtable mappings = stringTable; 
  
  /**
   * Table loaded from the settings and handed to ClassInfo as its UUID cache.
   */ 
  Hashtable uuids = new Hashtable();
  
  /**
   * Extra data read from serialized settings.
   */
  Vector extras = new Vector();

  /**
   *  Status field at the bottom of the screen. Used to report progress and
   *  errors.
   */
  TextField statusField;

  /**
   * These buttons and the menu items below all report to actionPerformed, which tells them apart
   * by comparing the event source by reference.
   */
  JButton browseButton = new JButton(decode(""));
  JButton generateButton = new JButton(Messages.GENERATE);
  JButton exitButton = new JButton(decode(""));
  JButton addClasspathButton =
      new JButton(decode(""));


  JMenuItem
      aboutMenuItem = new JMenuItem(Messages.ABOUT),
      exitMenuItem = new JMenuItem(decode(""));
  JMenuItem
      saveSettingsMenuItem = new JMenuItem(Messages.SAVE_SETTINGS),
      loadSettingsMenuItem = new JMenuItem(Messages.LOAD_SETTINGS),
      listNamesMenuItem = new JMenuItem(Messages.NAMES);

  /**
   * Its state is copied into ClassInfo.debug by itemStateChanged.
   */
  JCheckBoxMenuItem dumpAnalysisCheckBox;
  /**
   * Starts disabled and becomes enabled only after writeSettingsFile succeeds or applySettings
   * runs; the exit paths save only while it is both enabled and selected, so a quiet save needs
   * one of those steps first.
   */
  JCheckBoxMenuItem saveOnExitCheckBox;

  /**
   * Holds the classpath entries and the class selection; the constructor must create it before
   * adding the runtime archive and the working directory to it.
   */
  ClassTreeViewPanel classTreeView = null;
  /**
   * Start directory for the add-classpath chooser; it is overwritten with the chooser's last
   * directory even when that dialog is cancelled.
   */
  String lastClasspathDirectory = "";

  /**
   * Shared table filled in by the constructor; used as the initial mappings.
   */
   private static Hashtable stringTable = new Hashtable();

  //The entry point for the Java -> COM bridge GUI
  public static void main(String[] args) {

    // A look-and-feel failure is not fatal; the frame then keeps the default look and feel.
    try {
      UIManager.setLookAndFeel(decode(""));
    }
    catch (Exception e) {
      //ignore exceptions
    }

    MainDialog mainDialog = new MainDialog();
    // The title comes from Messages.translate, filling a template with the library version.
    mainDialog.setTitle( Messages.translate(Messages.MAIN_DIALOG_TITLE, 
         Version.getVersion())   );
         
    // Must follow construction, because centerOnScreen works from getBounds, which reflects the
    // 500 by 400 size only after the constructor has called setSize.
    mainDialog.centerOnScreen();
    mainDialog.setVisible(true);
  }

  /**
   * Positions this frame in the center of the screen.
   * Called by main() after object construction and before
   * the frame is set to be visible.
   */
  private void centerOnScreen() {
    Dimension dSize = Toolkit.getDefaultToolkit().getScreenSize();
    Rectangle mySize = getBounds();
    // Example: on a 1920 by 1080 screen the 500 by 400 frame gets its top-left corner at (710,
    // 340); integer division drops any half pixel.
    setLocation((dSize.width - mySize.width) / 2,
        (dSize.height - mySize.height) / 2);
  }

  /**
   * Constructs a new Java -&gt; COM Automation bridge GUI window.
   */
  public MainDialog() {
    super();

    // The table is static and is the same object the mappings field was initialised to before this
    // body ran, so these entries become the starting name mappings; each new MainDialog puts the
    // same keys again, which overwrites rather than duplicates since Hashtable keys are unique.
    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");

    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");
    stringTable.put(decode(""), "");


    // Unlike the entries above, these map decoded keys to decoded values rather than to an empty
    // value.
    stringTable.put(decode(""), decode(""));
    stringTable.put(decode(""), decode(""));
    stringTable.put(decode(""), decode(""));
    stringTable.put(decode(""), decode(""));
    stringTable.put(decode(""), decode(""));
    stringTable.put(decode(""), decode(""));

    
    Image icon =
        Toolkit.getDefaultToolkit().getImage(this.getClass().getResource(
        decode("")));
    setIconImage(icon);

    // The content pane is a GridBagLayout with three rows placed later through buttonConstraints:
    // the titled fillerPanel in row 1, the button panel in row 2 and the status field in row 3.
    this.getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    JPanel fillerPanel = new JPanel(new GridBagLayout());

    fillerPanel.setBorder(new CompoundBorder(
        BorderFactory.createTitledBorder(
                        decode("")),
        new EmptyBorder(2, 5, 3, 4)));

    classTreeView = new ClassTreeViewPanel();

    // gbc is reused for every cell of fillerPanel, so each later placement must reset any
    // constraint it needs changed; anything left alone carries over, e.g. the label in row 2
    // inherits anchor CENTER and fill NONE from the browse button.
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;

    // The tree spans the three columns used below by the label, text field and browse button, and
    // weight 1 in both directions gives it all spare space; column 3 holds the add-classpath
    // panel.
    gbc.gridwidth = 3;
    fillerPanel.add(classTreeView, gbc);

  //Find the JAR holding java.lang.Object from its resource URL and add it
  //to the class tree; fall back to a path built from a system property.
    String jarFile = null; //JAR file to add to classpath
    // Locates the archive that holds java.lang.Object from the URL of its class resource.
    try {
      URL fileUrl = Object.class.getResource(
          "/java/lang/Object.class");
      String filename = fileUrl.getFile();
      // Example: a URL file part of file:/opt/jre/lib/rt.jar!/java/lang/Object.class is cut before
      // the '!' to file:/opt/jre/lib/rt.jar, which the URI turns into /opt/jre/lib/rt.jar. A URL
      // with no '!' gives indexOf -1, substring throws, and the catch below takes over; a null URL
      // fails the same way.
      jarFile = new File(new java.net.URI(filename.
          substring(0, filename.indexOf('!')))).getPath();


    }
    catch (Exception e) {
      // Fallback path built from a system property plus a fixed suffix; jarFile stays null, and
      // nothing is added to the tree, only when this attempt throws too.
      try {
        jarFile = new File(
            System.getProperties().getProperty(decode("")) +
                           decode(""))   .getAbsolutePath();
      }
      catch (Exception e2) {
        e2.printStackTrace();
        jarFile = null;
      }

    }
    if (jarFile != null) {
      classTreeView.addJar(jarFile, jarFile + decode("")  );
    }

    String currentDirectory = new File(".").getAbsolutePath();
    // new File(".").getAbsolutePath() ends in the dot, e.g. /work/proj/. ; dropping the last
    // character gives /work/proj/ with its trailing separator kept.
    currentDirectory =  currentDirectory.substring(0,currentDirectory.length()-1) ;
    
    // The working directory is always put in the class tree, so classes beside the program can be
    // chosen without browsing.
    classTreeView.addPath(currentDirectory,currentDirectory + decode("")  );

    Container fillerPanel2 = new JPanel(new GridBagLayout());

    addClasspathButton.addActionListener(this);
    // Anchored NORTH with zero vertical weight, so the button stays at the top of its column.
    fillerPanel2.add(
        addClasspathButton,
        new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                               GridBagConstraints.NORTH,
                               GridBagConstraints.HORIZONTAL,
                               new Insets(0, 5, 2, 0), 0, 0));

    // Glue in row 2 with vertical weight 1 absorbs the column's spare height, which keeps the
    // button above from stretching.
    fillerPanel2.add(Box.createVerticalGlue(),
                     new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
        GridBagConstraints.SOUTH, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    // Zero weights with VERTICAL fill keep this column as narrow as its button while letting it
    // match the tree's height.
    gbc.gridx = 3;
    gbc.gridy = 0;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.VERTICAL;
    gbc.gridwidth = 1;
    fillerPanel.add(fillerPanel2, gbc);

    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    // The top inset of 10 separates the output-directory row from the tree; it is reset to zero
    // for the text field that follows.
    gbc.insets = new Insets(10, 0, 1, 0);
    fillerPanel.add(new Label(Messages.OUTPUT_DIRECTORY), gbc);

    // Starts at the working directory with its trailing separator; Browse replaces it with the
    // absolute path of the chosen directory.
    outputDirField = new JTextField(currentDirectory, 48);

    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1;
    gbc.insets = new Insets(0, 0, 0, 0);
    gbc.anchor = GridBagConstraints.CENTER;
    fillerPanel.add(outputDirField, gbc);
    browseButton.addActionListener(this);

    gbc.gridx = 2;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0;
    gbc.insets = new Insets(0, 2, 0, 0);
    fillerPanel.add(browseButton, gbc);

    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.insets = new Insets(0, 0, 0, 0);
    fillerPanel.add(new Label(Messages.NAME_OF_GENERATED_IDL_FILE), gbc);

    typelibNameField = new JTextField(5);
    typelibNameField.setText(decode(""));

    gbc.gridx = 1;
    gbc.gridy = 2;
    // Spans both the text field column and the browse button column, so the name field lines up
    // with the output-directory row above.
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    fillerPanel.add(typelibNameField, gbc);

    JPanel generateButtonPanel;
    generateButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    GridBagConstraints buttonConstraints = new GridBagConstraints();

    exitButton.addActionListener(this);

    buttonConstraints.gridx = 0;
    buttonConstraints.fill = GridBagConstraints.HORIZONTAL;
    buttonConstraints.gridwidth = 1;
    // Panels in a FlowLayout keep insertion order, so Exit sits to the left of Generate.
    generateButtonPanel.add(exitButton);

    generateButton.addActionListener(this);

    buttonConstraints.gridx = 1;
    generateButtonPanel.add(generateButton);

    // From here buttonConstraints places the content-pane rows; only fillerPanel gets weight, so
    // resizing the window grows the tree area while the buttons and status field keep their
    // heights.
    buttonConstraints.gridx = 0;
    buttonConstraints.gridy = 1;
    buttonConstraints.weighty = 1.0;
    buttonConstraints.weightx = 1.0;
    buttonConstraints.fill = GridBagConstraints.BOTH;
    buttonConstraints.insets = new Insets(1, 1, 1, 1);

    this.getContentPane().add(fillerPanel, buttonConstraints);

    buttonConstraints.gridx = 0;
    buttonConstraints.gridy = 2;
    buttonConstraints.fill = GridBagConstraints.HORIZONTAL;
    buttonConstraints.anchor = GridBagConstraints.SOUTH;
    buttonConstraints.weighty = 0.0;
    buttonConstraints.weightx = 0.0;
    this.getContentPane().add(generateButtonPanel, buttonConstraints);

    // Read-only AWT text field used as the shared progress and error sink: Main.writeTypeLibrary
    // and Main.analyzeClasses receive it, and the handlers write exception text into it.
    statusField = new TextField("", 20);
    statusField.setEditable(false);

    buttonConstraints.gridx = 0;
    buttonConstraints.gridy = 3;
    buttonConstraints.insets = new Insets(0, 0, 0, 0);
    buttonConstraints.anchor = GridBagConstraints.SOUTH;

    this.getContentPane().add(statusField, buttonConstraints);

    JMenuBar menuBar = new JMenuBar();
    JMenu fileMenu = new JMenu(decode(""));
    JMenu optionsMenu = new JMenu(decode(""));
    JMenu helpMenu = new JMenu(decode(""));
    menuBar.add(fileMenu);
    menuBar.add(optionsMenu);
    menuBar.add(helpMenu);
    setJMenuBar(menuBar);

    fileMenu.add(saveSettingsMenuItem);
    fileMenu.add(loadSettingsMenuItem);
    fileMenu.addSeparator();
    fileMenu.add(exitMenuItem);

    exitMenuItem.addActionListener(this);
    saveSettingsMenuItem.addActionListener(this);
    loadSettingsMenuItem.addActionListener(this);
    dumpAnalysisCheckBox =
        new JCheckBoxMenuItem(decode(""));

    dumpAnalysisCheckBox.addItemListener(this);
    optionsMenu.add(dumpAnalysisCheckBox);
    saveOnExitCheckBox =
        new JCheckBoxMenuItem(decode(""));
    saveOnExitCheckBox.addItemListener(this);
    saveOnExitCheckBox.setEnabled(false);
    optionsMenu.add(saveOnExitCheckBox);
    optionsMenu.add(listNamesMenuItem);
    listNamesMenuItem.addActionListener(this);

    helpMenu.add(aboutMenuItem);
    aboutMenuItem.addActionListener(this);

    // The fixed size is set before main centres the frame, since centerOnScreen works from these
    // bounds.
    this.setSize(500, 400);
    this.addWindowListener(this);

    // Runs last so the text fields and check boxes it fills already exist; true keeps a missing or
    // unreadable settings file from producing any status message at start-up.
    loadSettings(true);
  }

  /**
   * Dispatches on the event source by reference; the Generate test does not return but no later
   * test can match the same source, and both exit branches end the JVM through System.exit.
   */
  public void actionPerformed(ActionEvent e) {

    if (e.getSource() == generateButton) {
      // validateInput writes its own reason to statusField, so a false result needs no message
      // here.
      if (validateInput()) {
        try {

          // The class loader is rebuilt from the tree's current classpath before every generation,
          // so entries added since the last run are seen.
          GenNetClassLoader.createClassLoader(
              classTreeView.getSaneClasspath());

          //strip off extension

          String typelibName = typelibNameField.getText().trim();
          // Keeps the text before the first dot: MyLib.idl and MyLib.idl.bak both become MyLib,
          // while .idl would become empty, a case validateInput has already rejected.
          if (typelibName.indexOf('.') != -1) {
            typelibName = typelibName.substring(0, typelibName.indexOf('.'));

          }

          Main.writeTypeLibrary(
              outputDirField.getText(),
              classTreeView.getSelectedClassesCommaSeparatedList(),
              typelibName,
              statusField, mappings);

        }
        catch (Exception ex) {
          // Any failure, class loading included, ends up as its toString text in the status field.
          statusField.setText(ex + "");
        }

      }

    }
    if (e.getSource() == exitButton) {
      // Same condition as windowClosing; the save is quiet and reuses lastDirectory and
      // settingsFileName as they stand.
      if (saveOnExitCheckBox.isEnabled() &&
          saveOnExitCheckBox.isSelected()) {
        saveSettings(false);
      }
      System.exit(0);
    }
    if (e.getSource() == exitMenuItem) {
      if (saveOnExitCheckBox.isEnabled() &&
          saveOnExitCheckBox.isSelected()) {
        saveSettings(false);

      }
      System.exit(0);
    }

    if (e.getSource() == browseButton) {
      JFileChooser fileChooser = new JFileChooser(Messages.OUTPUT_DIRECTORY_DIALOG_TITLE);
      // The chooser opens at the directory currently typed in the field, and DIRECTORIES_ONLY lets
      // only folders be approved.
      fileChooser.setCurrentDirectory(new File(outputDirField.getText()));
      fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int val = fileChooser.showDialog(this, decode(""));
      if (val == JFileChooser.APPROVE_OPTION) {
        outputDirField.setText(fileChooser.getSelectedFile().
                              getAbsolutePath());
      }
      return;
    }
    if (e.getSource() == saveSettingsMenuItem) {
      saveSettingsAs();
      return;
    }
    if (e.getSource() == loadSettingsMenuItem) {
      loadSettingsAs();
      return;
    }
    if (e.getSource() == listNamesMenuItem) {
      // The loader is rebuilt first so the class analysis in showNameMappings works against the
      // current classpath.
      GenNetClassLoader.createClassLoader(
              classTreeView.getSaneClasspath());

      showNameMappings();
      return;
    }
    if (e.getSource() == addClasspathButton) {
      JFileChooser fileChooser =
          new JFileChooser(new File(lastClasspathDirectory).getAbsolutePath());
      fileChooser.setFileFilter(
          new ExtensionFileFilter(
          decode(""),
          decode("")
          ));

      // The filter is set while both files and directories stay selectable.
      fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      int val = fileChooser.showOpenDialog(MainDialog.this);
      if (val == JFileChooser.APPROVE_OPTION) {
        // The last four characters decide how an entry is added: a path shorter than four
        // characters gets an empty extension and goes to addPath; the comparison ignores case.
        String file = fileChooser.getSelectedFile().getAbsolutePath();
        int filelen = file.length();
        String ext = "";
        if (filelen >= 4) {
          ext = file.substring(filelen - 4, filelen);
        }

        if (ext.equalsIgnoreCase(decode(""))) {

          classTreeView.addJar(file, file);

          if (GenNetClassLoader.controlFlag != 0 ) {
        
          	classTreeView.addPath(file, file);
          }
        }
        else {
          classTreeView.addPath(file, file);
        }
      }

      // Recorded whether or not the dialog was approved.
      lastClasspathDirectory = fileChooser.getCurrentDirectory().
          getAbsolutePath();

      return;
    }
    if (e.getSource() == aboutMenuItem) {
      showAbout();
      return;
    }

  }

  /**
   *  Gets the mappings of Java Class names to mangled COM names, and opens a
   *  dialog presenting this data.
   */
  private void showNameMappings() {

    Hashtable classNames;
    try {
      // The analysis gets an empty string and a new empty table as its last two arguments; its
      // result is shown next to the current mappings, which the dialog receives as this field's
      // table.
      classNames =
	  Main.analyzeClasses(classTreeView.getSelectedClassesCommaSeparatedList(),
			      statusField, "", 	new Hashtable());

      ClassMappingDialog classMap = 
            new ClassMappingDialog(this, classNames, mappings);
      classMap.setVisible(true);
      // Cleared after the dialog is shown, so progress text from the analysis does not linger.
      statusField.setText("");
    }
    catch (Exception e) {
      e.printStackTrace();
      statusField.setText(e + "");
    }
  }

  /**
   * Displays a standard application "About" Box.
   */
  private void showAbout() {
    AboutDialog aboutDialog = new AboutDialog(this);
    aboutDialog.setVisible(true);
  }

  /**
   *  Prompts the user to save the current settings, and saves them in response
   *  to this request.
   */
  private void saveSettingsAs() {
    saveSettings(true);
  }

  /**
   * Saves the present GUI settings (and only these settings)
   * to a file.  If the fileDialog flag is set to false, this
   * is performed quietly, without prompting the user.  If the
   * user is prompted, the user can still cancel the save.
   */
  private void saveSettings(boolean fileDialog) {

    if (fileDialog) {
      try {
        // The analysis result is discarded and any Throwable is swallowed, so a save still
        // proceeds when the selected classes cannot be analysed.
        Main.analyzeClasses(classTreeView.getSelectedClassesCommaSeparatedList(),
                          statusField, "", new Hashtable());
      }
      catch (Throwable ex) {
        //ignore exceptions
      }
    }
    // A new Settings2 is filled from the live widgets each time; mappings is stored as the same
    // table reference.
    settings = new Settings2();
    settings.classes = classTreeView.getSelectedClassesCommaSeparatedList();
    settings.typelibName = typelibNameField.getText();
    settings.outputDirectory = outputDirField.getText();
    settings.mappings = mappings;
    settings.uuids = ClassInfo.getUuidCache();
    // The type library UUID goes into this table under the key "", the same key loadSettings reads
    // it back from.
    settings.uuids.put("",Main.typelibUuid);

    if (fileDialog) {

      JFileChooser fileChooser =
          new JFileChooser(Messages.SAVE_SETTINGS_DIALOG_TITLE);
      // Opens in the last-used directory with the last file name preselected.
      fileChooser.setCurrentDirectory(new File(this.lastDirectory));
      fileChooser.setSelectedFile(new File(settingsFileName));

      fileChooser.setFileFilter(
          new ExtensionFileFilter(
          decode(""),
          decode("")
          ));

      int val = fileChooser.showDialog(this,  decode(""));
      // Cancelling returns before anything is written and leaves lastDirectory and
      // settingsFileName unchanged.
      if (val != JFileChooser.APPROVE_OPTION) {
        return;
      }
      // Both fields are set before writing because writeSettingsFile builds its target File from
      // them.
      lastDirectory = fileChooser.getCurrentDirectory().getAbsolutePath();
      settingsFileName = fileChooser.getSelectedFile().getName();
      writeSettingsFile();
      if (GenNetClassLoader.controlFlag == 0) {
        return;
      }
    }
    writeSettingsFile();
  }

  /**
   * Writes the settings as line-oriented text assembled from decoded fragments: header lines, the
   * class list, the typelib line with name, Main.typelibUuid and output directory, the
   * save-on-exit flag, one line per mapping, one per UUID entry, and the classpath. Values are
   * concatenated into the lines exactly as they are. A write failure is detected through
   * checkError after closing and shown, like any IOException, in statusField; on success the
   * save-on-exit option becomes available.
   */
  private void writeSettingsFile() {

    try {
      File settingsFile = new File(lastDirectory, settingsFileName);
      // Creates the file, or truncates an existing one.
      FileOutputStream fos = new FileOutputStream(settingsFile);

      PrintWriter pw = new PrintWriter(fos);

      
      pw.println(decode(""));
      pw.println(decode(""));

      pw.println(decode("") +
                 settings.classes +
                 decode(""));

      pw.println(decode("") +
                 settings.typelibName +
                 decode("") +
                 Main.typelibUuid +
                 decode("") +
                 settings.outputDirectory +
                 decode(""));

      // Writes the effective flag, enabled and selected together, which is the same test the exit
      // paths use.
      pw.println(decode("") +
                 (saveOnExitCheckBox.isEnabled() && saveOnExitCheckBox.isSelected())
                 + decode("") );


      pw.println(decode(""));

      // A null table, as a load can leave, is replaced by an empty one so the key loop below runs
      // zero times.
      if (settings.mappings == null) {
        settings.mappings = new Hashtable();
      }
      Enumeration classNameKeys = settings.mappings.keys();

      while (GenNetClassLoader.controlFlag == 0 && classNameKeys.hasMoreElements()) {
        // Keys and values pass through string concatenation, so a non-String entry is written as
        // its toString text.
        String name = classNameKeys.nextElement() + "";
        String val = settings.mappings.get(name) +"";

        // A key beginning with '<' has that character replaced by a decoded prefix before it is
        // written.
        if (name.startsWith("<")) {
           name = decode("") + name.substring(1);
        }

        pw.println(
            decode("") + 
            name +
            decode("") + 
            val +
            decode("") 
            );

      }

      pw.println(decode(""));
      pw.println(decode(""));

      if (settings.uuids == null) {
        settings.uuids = new Hashtable();
      }
      
      Enumeration uuidKeys = settings.uuids.keys();
      
      while (GenNetClassLoader.controlFlag == 0 && uuidKeys.hasMoreElements()) {
        String key = uuidKeys.nextElement() + "";
        Object obj = settings.uuids.get(key);
        // Only String[] values are written, and each must hold at least three elements or indexing
        // throws an exception that the IOException catch does not handle; the String stored under
        // "" by saveSettings is skipped here and reaches the file through the typelib line
        // instead.
        if (obj instanceof String[]) {
          String[] val = (String [])obj;
          pw.println(
            decode("") + 
          	 key + 
          	decode("") + 
          	val[0] + 
          decode("") + 
          	val[1] +
          decode("") + 
          	val[2] +
          	decode("") 
            );
        }
      }

      pw.println(decode(""));
      pw.println(decode("") + 
      		classTreeView.getSaneClasspathString() +
      		decode("") );
                 
      pw.println(decode(""));

      // PrintWriter never throws IOException itself; close flushes the buffer, and checkError
      // afterwards reports whether any write or that flush failed.
      pw.close();
      fos.close();
      if (pw.checkError()) {
        throw new IOException(settingsFile.getPath());
      }

      // getCanonicalPath can throw IOException too, in which case the catch message replaces the
      // success message.
      statusField.setText( Messages.translate(Messages.SETTINGS_SAVED_TO, settingsFile.getCanonicalPath() )
                          );
      saveOnExitCheckBox.setEnabled(true);
    }
    catch (IOException ex) {
      statusField.setText(ex + "");
    }

  }

  /**
   *  Prompts the user to load a settings file, and then loads this file,
   *  updating the GUI with the data read.
   */
  void loadSettingsAs() {
    JFileChooser fileChooser =
        new JFileChooser(Messages.LOAD_SETTINGS_DIALOG_TITLE);
    // Same chooser setup as saving, so the dialog opens at the last directory with the last file
    // name.
    fileChooser.setCurrentDirectory(new File(lastDirectory));
    fileChooser.setSelectedFile(new File(settingsFileName));
    fileChooser.setFileFilter(new ExtensionFileFilter(
        decode(""),
        decode("")
        ));
    int val = fileChooser.showDialog(this, decode(""));
    if (val == JFileChooser.APPROVE_OPTION) {
      lastDirectory = fileChooser.getCurrentDirectory().getAbsolutePath();
      settingsFileName = fileChooser.getSelectedFile().getName();
      // false makes loadSettings report errors in the status field, unlike the silent start-up
      // load.
      loadSettings(false);
      if (GenNetClassLoader.controlFlag == 0) {
        return;
      }
    }
  }
  //Apply settings read from an XML file to the GUI...
  private void applySettings( XmlElement e) {
  	// Reads the parsed XML through Settings and pushes its values into the widgets, fields and
  	// static state. The classpath element is optional, but classes, typelib and saveOnExit are
  	// dereferenced without checks, so each must be present. Attribute values are concatenated with
  	// "", so a null attribute value becomes the text null.
  	Settings xmlSettings = new Settings(e);
 	
 		if (xmlSettings.classpath!=null) {
 			classTreeView.setClasspath(xmlSettings.classpath.text );
 		}
 		classTreeView.setClassesSelected( xmlSettings.classes.text );
 		
 		typelibNameField.setText( xmlSettings.typelib.attributes.get( decode("")) + "" );
 		outputDirField.setText( xmlSettings.typelib.attributes.get( decode("")) + "" );
 		// Main.typelibUuid is global; the next save writes this value back out.
 		Main.typelibUuid = xmlSettings.typelib.attributes.get( decode("")) + "";
 		
 		mappings =  xmlSettings.mappings;
 		uuids = xmlSettings.uuids;
 		
 		// The loaded table replaces ClassInfo's UUID cache, so later analysis works from it.
 		ClassInfo.setUuidCache( uuids);
 		saveOnExitCheckBox.setEnabled(true);
 		// Selected only when the saveOnExit text equals the decoded constant exactly; any other
 		// text, including a difference in case, clears it.
 		saveOnExitCheckBox.setSelected(xmlSettings.saveOnExit.text.equals(  decode("") ));
  }
  /**
   *  Load GUI settings from the current settings file location, if it exists.
   *
   * @param initialLoad If <code>true</code>, this is the initial load while the program is starting; otherwise, it is
   *      a load through the GUI requested by the user.
   */
  void loadSettings( boolean initialLoad) {
  	// Opens the file at lastDirectory and settingsFileName and chooses the format by name: a name
  	// with the matching ending is parsed as XML and applied, otherwise the stream is read as one
  	// serialized Settings2. Any exception, a missing file included, closes the stream and returns,
  	// and only a user-requested load shows it in the status field.
  	String filename = "";
    FileInputStream fis = null;
    try {
      File settingsFile = new File(lastDirectory, settingsFileName);
      
      filename = settingsFile.getPath();
      // Throws FileNotFoundException when no settings file exists yet; at start-up that stays
      // silent.
      fis = new FileInputStream(settingsFile);
      
      //GUI setting file might be XML settings file
      if (filename.toLowerCase().endsWith( decode("")   )) {
        // The pushback buffer lets the parser unread up to two characters; InputStreamReader
        // decodes with the platform default charset.
        PushbackReader in = new PushbackReader( new InputStreamReader( fis ),2 );
			  XmlElement xmlSettings = new XmlElement(in);
        // Closing the reader also closes fis.
        in.close();

      //Apply loaded XML to the GUI settings
      	applySettings(xmlSettings);

      	if (GenNetClassLoader.controlFlag==0) {
      	  statusField.setText(Messages.translate(Messages.SETTINGS_LOADED_FROM,  filename ));
      	  return;
      	}
      }
      
      // The anonymous subclass checks every class descriptor before resolving it, so only names
      // accepted by isSettingsClass are loaded and proxy classes are always refused; a rejected
      // name makes readObject throw InvalidClassException, which the catch below reports.
      ObjectInputStream in = new ObjectInputStream(fis) {
        protected Class resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException {
          if (!isSettingsClass(desc.getName())) {
            throw new InvalidClassException(desc.getName(),
                "class not permitted in settings file");
          }
          return super.resolveClass(desc);
        }

        protected Class resolveProxyClass(String[] interfaces)
            throws IOException, ClassNotFoundException {
          throw new InvalidClassException(
              "proxy classes not permitted in settings file");
        }
      };
      // The cast throws ClassCastException if the top object is some other permitted type,
      // reported like any other load error; this local shadows the settings field.
      Settings2 settings = (Settings2) in.readObject();
      in.close();
      classTreeView.setClassesSelected(settings.classes);
      typelibNameField.setText(settings.typelibName);

      outputDirField.setText(settings.outputDirectory);
      
      // These replace the live tables with the loaded ones; a file that stored a null mappings
      // table leaves mappings null until writeSettingsFile substitutes an empty table.
      mappings = settings.mappings;
      uuids = settings.uuids;
      extras = settings.extras;
      
      if (settings.uuids!=null) {
      	ClassInfo.setUuidCache(settings.uuids);
      	// The type library UUID is taken from the key "", where saveSettings stores it; a
      	// non-String value there would throw ClassCastException.
      	Object obj = settings.uuids.get("");
      	if (obj!=null) {
      		Main.typelibUuid = (String)obj;
      	}
      }
      // The stream was already closed by in.close(); closing a FileInputStream again has no
      // effect.
      fis.close();

    }
    catch (Exception ex) {
      try {
        if (fis != null) {
          fis.close();
        }
      }
      catch (IOException ex2) {
      }
      // Keeps the start-up load silent, so a first run without a settings file shows no error.
      if (initialLoad == false) {
        statusField.setText(ex + "");
      }
      return;
    }

    // Reached only when the serialized branch finishes, or the XML branch completes without
    // returning early.
    statusField.setText(Messages.translate(Messages.SETTINGS_LOADED_FROM,  filename )
                        );
  }

  /**
   * Checks whether a class named in a serialized settings file belongs to the
   * settings package, java.lang or java.util (arrays of these included).
   */
  private static boolean isSettingsClass(String name) {
    boolean array = false;
    while (name.startsWith("[")) {
      name = name.substring(1);
      array = true;
    }
    if (array) {
      if (name.length() == 1) {
        return true;
      }
      if (name.startsWith("L") && name.endsWith(";")) {
        name = name.substring(1, name.length() - 1);
      }
    }
    String ownName = Settings2.class.getName();
    int ownDot = ownName.lastIndexOf('.');
    String ownPackage = ownDot == -1 ? "" : ownName.substring(0, ownDot);
    int dot = name.lastIndexOf('.');
    String pkg = dot == -1 ? "" : name.substring(0, dot);
    return pkg.equals(ownPackage) || pkg.equals("java.lang")
        || pkg.equals("java.util");
  }

  /**
   * Empty bodies here and below only satisfy WindowListener; windowClosing is the one that acts.
   */
  public void windowOpened(WindowEvent e) {
  }

  /**
   *  Saves the settings if requested, then shuts down the JVM when the user
   *  closes the Java -> COM Automation bridge GUI.
   *
   * @param e A window event that contains information about the window.
   */
  public void windowClosing(WindowEvent e) {
    // Closing the window saves quietly under the same condition as the exit button and menu item,
    // then ends the JVM.
    if (saveOnExitCheckBox.isEnabled() &&
        saveOnExitCheckBox.isSelected()) {
      saveSettings(false);

    }
    System.exit(0);
  }

  public void windowClosed(WindowEvent e) {
  }

  public void windowIconified(WindowEvent e) {}

  public void windowDeiconified(WindowEvent e) {}

  public void windowActivated(WindowEvent e) {}

  public void windowDeactivated(WindowEvent e) {}

  /**
   *  Checks if important elements are present in the GUI, notifying user by
   *  means of a status field if they are not.
   */
  private boolean validateInput() {
 
    // Applies the same cut at the first dot as generation, so the check matches the name that will
    // be used. Checks run in order, classes, empty name, then whitespace, and the first failure
    // sets its message and stops. Example: my lib.idl cuts to my lib and fails on the space, while
    // MyLib.idl passes.
    String classString =    classTreeView.getSelectedClassesCommaSeparatedList();
    String typelibName = typelibNameField.getText().trim();
    if (typelibName.indexOf('.') != -1) {
      typelibName = typelibName.substring(0, typelibName.indexOf('.'));
    }

    if (classString.length() == 0) {
      statusField.setText(decode("") );
      return false;
    }

    if (typelibName.trim().length() == 0) {
      statusField.setText( Messages.TYPE_LIBRARY_NAME_NOT_SPECIFIED  );
      return false;
    }
    else if (typelibName.indexOf(' ')!=-1 || typelibName.indexOf('\t')!=-1) {
      statusField.setText( Messages.TYPE_LIBRARY_NAME_NO_WHITESPACE ); //spaces not permitted
      return false;
    }

    return true;
  }

  /**
   * Copies the check box state to ClassInfo's debug flag and enables events.
   */
  public void itemStateChanged(ItemEvent e) {

    // Both check boxes register this listener, so toggling save-on-exit also copies the dump state
    // and sets eventsEnabled.
    ClassInfo.debug = dumpAnalysisCheckBox.getState();

    ClassInfo.eventsEnabled = true;
  }

  /**
   * Decodes an encrypted String into its plaintext equivalent.
   * @param s String to decode
   * @return Decoded String
   */
  private static String decode(String s) {
        
    // XORs each character with one of five fixed keys picked by its index modulo 5; XOR is its own
    // inverse, so decoding an output returns the input, and the result always has the input's
    // length.
    char [] chars = s.toCharArray();
    
    for ( int i=0, len=chars.length; i<len; i++ ) {
      
      int mask;
      
      // Indices 0, 5, 10 and so on use the first key, 1, 6, 11 the second, and so on; e.g. index 7
      // gives 7 % 5 = 2 and takes the third key.
      switch ( i%5 ) {
      
        case 0:
            mask = 3;
            break;
        
        case 1:
            mask = ']';
            break;
        
        case 2:
            mask = '#';
            break;
        
        case 3:
            mask = '1';
            break;
            
        default:
            mask = 'b';
            break;
      }
      
      // The XOR of two values within char range stays within it, so the cast back loses nothing.
      chars[i] = (char) (chars[i] ^ mask   );
    }
    
    String plaintext2 = new String( chars );
    return plaintext2;
  }

}
