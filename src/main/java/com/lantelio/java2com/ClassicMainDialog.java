/*
 * An AWT window that collects Java class names, a type library file name and an output directory,
 * and on Generate passes them, with the current name mappings, to Main.writeTypeLibrary. Settings
 * go out through storeSettings and writeSettingsFile as printed lines. They come back through
 * readSettingsFile, either by parsing an XmlElement tree in applySettings or by deserializing a
 * Settings2 object restricted to a fixed class list. Both load paths update the shared state:
 * nameMappings, uuids, Main.typelibUuid and the ClassInfo uuid cache. The constructor builds the
 * layout and then tries a silent load of the remembered settings file.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Log;
import com.lantelio.jintegra.Version;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Panel;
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ClassicMainDialog extends java.awt.Frame implements ActionListener, WindowListener, ItemListener {
    /**
     * Replaced by a fresh Settings2 on every storeSettings call; writeSettingsFile reads this
     * snapshot, not the text fields.
     */
    Settings2 settings = new Settings2();
    /**
     * Together with settingsFileName, names the file that saving, loading and auto-saving all use;
     * each file dialog that is confirmed overwrites both.
     */
    String settingsDirectory = "";
    String settingsFileName = decryptString("");
    java.awt.TextField classesField;
    java.awt.TextField idlFileNameField;
    java.awt.TextField outputDirectoryField;
    /**
     * Starts as a reference to the static defaultNameMap, not a copy, so it sees the entries the
     * constructor puts there afterwards; loading settings replaces the reference.
     */
    Hashtable nameMappings = defaultNameMap;
    Hashtable uuids = new Hashtable();
    Vector extras = new Vector();

    java.awt.Checkbox dumpAnalysisBox;
    java.awt.Checkbox autoSaveBox;
    java.awt.TextField statusField;
    java.awt.Button browseOutputButton = new java.awt.Button(decryptString(""));
    java.awt.Button generateButton = new java.awt.Button(Messages.GENERATE);
    java.awt.Button aboutButton = new java.awt.Button(Messages.ABOUT);
    java.awt.Button closeButton = new java.awt.Button(Messages.CLOSE);
    java.awt.Button saveSettingsButton = new java.awt.Button(Messages.SAVE_SETTINGS);
    java.awt.Button loadSettingsButton = new java.awt.Button(Messages.LOAD_SETTINGS);
    java.awt.Button namesButton = new java.awt.Button(Messages.NAMES);
    java.awt.Button editClassesButton = new java.awt.Button(decryptString(""));

    /**
     * Static and shared by every instance; each constructor call puts the same keys again, and
     * Hashtable.put simply overwrites them.
     */
    private static Hashtable defaultNameMap = new Hashtable();
    /** The classes a serialized settings file holds: Settings2, its tables, the Vector's array and the uuids' String arrays. */
    private static final java.util.List settingsClasses = java.util.Arrays.asList(new String[] {Settings2.class.getName(),
            Hashtable.class.getName(), Vector.class.getName(), String[].class.getName(), Object[].class.getName()});

    /**
     * The constructor has already tried to load settings by the time the frame becomes visible.
     */
    public static void main(String args[]) {
        ClassicMainDialog d = new ClassicMainDialog();
        d.setTitle(Messages.translate(Messages.MAIN_DIALOG_TITLE, Version.getVersion()));
        d.setVisible(true);
    }

    public ClassicMainDialog() {
        // Snapshot of GenNetClassLoader.flowFlag, written back incremented at the end only when
        // Log.enabled is set.
        int flag = GenNetClassLoader.flowFlag;

        // Fill the shared default name map
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        defaultNameMap.put(decryptString(""), "");
        // Because nameMappings aliases this map, these entries are what the names dialog and
        // Generate receive until a settings load replaces nameMappings.
        defaultNameMap.put(decryptString(""), decryptString(""));
        defaultNameMap.put(decryptString(""), decryptString(""));
        defaultNameMap.put(decryptString(""), decryptString(""));
        defaultNameMap.put(decryptString(""), decryptString(""));
        defaultNameMap.put(decryptString(""), decryptString(""));
        defaultNameMap.put(decryptString(""), decryptString(""));

        GridBagLayout bag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        // The one constraints object serves every setConstraints call: REMAINDER puts each panel
        // on its own row, and BOTH with weightx 1.0 stretches it across the width.
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;

        Panel topPanel = new Panel(bag);

        // Class names panel
        Panel classesPanel = new Panel(new BorderLayout());
        classesPanel.add(new java.awt.Label(Messages.JAVA_CLASSES_AND_INTERFACES), BorderLayout.WEST);
        classesField = new java.awt.TextField(10);
        classesPanel.add(classesField);
        classesPanel.add(editClassesButton, BorderLayout.EAST);
        editClassesButton.addActionListener(this);

        bag.setConstraints(classesPanel, c);
        topPanel.add(classesPanel);

        // IDL file name
        Panel idlFileNamePanel = new Panel(new BorderLayout());
        idlFileNamePanel.add(new java.awt.Label(Messages.NAME_OF_GENERATED_IDL_FILE), BorderLayout.WEST);
        idlFileNameField = new java.awt.TextField(5);
        idlFileNamePanel.add(idlFileNameField);
        bag.setConstraints(idlFileNamePanel, c);
        topPanel.add(idlFileNamePanel);

        // IDL output directory
        Panel outputDirectoryPanel = new Panel(new BorderLayout());
        outputDirectoryPanel.add(new java.awt.Label(Messages.OUTPUT_DIRECTORY), BorderLayout.WEST);
        outputDirectoryField = new java.awt.TextField("", 48);
        outputDirectoryPanel.add(outputDirectoryField);
        outputDirectoryPanel.add(browseOutputButton, BorderLayout.EAST);
        browseOutputButton.addActionListener(this);

        bag.setConstraints(outputDirectoryPanel, c);
        topPanel.add(outputDirectoryPanel);

        // Dump analysis switch
        Panel group = new Panel(new BorderLayout());

        dumpAnalysisBox = new java.awt.Checkbox(Messages.DUMP_ANALYSIS);
        group.add(dumpAnalysisBox, BorderLayout.WEST);
        dumpAnalysisBox.addItemListener(this);

        autoSaveBox = new java.awt.Checkbox(Messages.AUTO_SAVE_SETTINGS_ON_EXIT);
        group.add(autoSaveBox);
        autoSaveBox.addItemListener(this);
        // Stays disabled until writeSettingsFile succeeds or applySettings runs, so closing the
        // window before either happens writes no file.
        autoSaveBox.setEnabled(false);

        bag.setConstraints(group, c);
        topPanel.add(group);

        // Buttons panel
        Panel buttonPanel = new Panel();

        generateButton.addActionListener(this);
        buttonPanel.add(generateButton);

        aboutButton.addActionListener(this);
        buttonPanel.add(aboutButton);

        closeButton.addActionListener(this);
        buttonPanel.add(closeButton);

        buttonPanel.add(saveSettingsButton);
        saveSettingsButton.addActionListener(this);

        loadSettingsButton.addActionListener(this);
        buttonPanel.add(loadSettingsButton);

        buttonPanel.add(namesButton);
        namesButton.addActionListener(this);

        Panel controlsPanel = new Panel();
        GridBagLayout cp_layout = new GridBagLayout();
        controlsPanel.setLayout(cp_layout);
        cp_layout.setConstraints(buttonPanel, c);
        controlsPanel.add(buttonPanel);

        // Status line
        Panel statusLinePanel = new Panel(new GridLayout(1, 1));
        statusField = new java.awt.TextField("", 20);
        // Read-only; it is passed into the Main calls and used as the single place for errors and
        // confirmations.
        statusField.setEditable(false);
        statusLinePanel.add(statusField);
        cp_layout.setConstraints(statusLinePanel, c);
        controlsPanel.add(statusLinePanel);

        // Frame layout
        GridBagLayout bag2 = new GridBagLayout();
        setLayout(bag2);
        bag2.setConstraints(topPanel, c);
        bag2.setConstraints(controlsPanel, c);
        add(topPanel);
        add(controlsPanel);

        pack();

        addWindowListener(this);

        // Silent load: if the remembered file is missing or unreadable, the status line stays
        // unchanged and the fields stay empty.
        readSettingsFile(true);

        if (Log.enabled) {
            flag++;
            GenNetClassLoader.flowFlag = flag;
        }
    }

    /**
     * Dispatches on the event source. Only the generate branch lacks a return, which is harmless
     * because an event has just one source.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == generateButton) {
            // A failed check has already put its message in the status line, so generation is
            // skipped.
            if (!validateInput()) {
                return;
            }

            try {
                Main.writeTypeLibrary(
                        outputDirectoryField.getText(),
                        classesField.getText(),
                        idlFileNameField.getText(),
                        statusField,
                        nameMappings
                );
            } catch (Exception ex) {
                // The exception's toString goes to the status line, and the stack trace goes to
                // standard error.
                statusField.setText("" + ex);
                ex.printStackTrace();
            }
        }

        if (e.getSource() == closeButton) {
            // Same rule as windowClosing: settings are auto-saved only when the box is both
            // enabled and ticked, and the save goes to the last chosen file without a dialog.
            if (autoSaveBox.isEnabled() && autoSaveBox.getState()) {
                storeSettings(false);
            }
            System.exit(0);
        }

        if (e.getSource() == browseOutputButton) {
            // A SAVE-mode dialog is used to pick a folder; only getDirectory is kept, and any
            // typed file name is ignored.
            FileDialog fd = new FileDialog(this, Messages.OUTPUT_DIRECTORY_DIALOG_TITLE, FileDialog.SAVE);
            fd.setDirectory(outputDirectoryField.getText());
            fd.setFile(decryptString(""));
            fd.show();
            // getDirectory returns null on cancel, which leaves the field as it was.
            if (fd.getDirectory() != null) {
                outputDirectoryField.setText(fd.getDirectory());
            }
            return;
        }

        if (e.getSource() == saveSettingsButton) {
            saveSettings();
            return;
        }

        if (e.getSource() == loadSettingsButton) {
            loadSettings();
            return;
        }

        if (e.getSource() == namesButton) {
            showNamesDialog();
            return;
        }

        if (e.getSource() == editClassesButton) {
            showEditClassesDialog();
            return;
        }

        if (e.getSource() == aboutButton) {
            showAboutDialog();
            return;
        }
    }

    private void showNamesDialog() {
        try {
            // Reanalyzes the current class list on every click, so the mapping dialog reflects the
            // text field as it is now. An analysis error is shown in the status line instead, and
            // no dialog opens.
            Hashtable classes = Main.analyzeClasses(classesField.getText(), statusField, "", new Hashtable());
            NameMappingDialog nd = new NameMappingDialog(this, classes, nameMappings);
            nd.setVisible(true);
            statusField.setText("");
        } catch (Exception e) {
            statusField.setText("" + e);
        }
    }

    private void showEditClassesDialog() {
        try {
            // The StringBuffer is handed to the dialog so that it can edit the text in place; its
            // contents are copied back to the field once setVisible returns.
            StringBuffer classes = new StringBuffer(classesField.getText());
            NameEditorDialog ned = new NameEditorDialog(this, classes);
            ned.setVisible(true);
            classesField.setText("" + classes);
            statusField.setText("");
        } catch (Exception e) {
            e.printStackTrace();
            statusField.setText("" + e);
        }
    }

    private void showAboutDialog() {
        new AboutDialog(this).setVisible(true);
    }

    /**
     * A convenience procedure that stores settings specified by a user in a file chosen via a file dialog.
     */
    private void saveSettings() {
        storeSettings(true);
    }

    /**
     * Stores the current settings either in a previously selected file (which may be several settings ago)
     * or by using a file dialog.
     *
     * @param forceSave forces file dialog to be displayed
     */
    private void storeSettings(boolean forceSave) {
        // Runs an analysis first and discards both its result and any Throwable, so an invalid
        // class list never blocks a manual save.
        if (forceSave) {
            try {
                Main.analyzeClasses(classesField.getText(), statusField, "", new Hashtable());
            } catch (Throwable t) {
            }
        }

        settings = new Settings2();
        settings.classes = classesField.getText();
        settings.typelibName = idlFileNameField.getText();
        settings.outputDirectory = outputDirectoryField.getText();
        settings.mappings = nameMappings;
        // The table returned by ClassInfo.getUuidCache gets the type library uuid under the ""
        // key, the same key readSettingsFile uses to restore Main.typelibUuid.
        settings.uuids = ClassInfo.getUuidCache();
        settings.uuids.put("", Main.typelibUuid);

        if (forceSave) {
            FileDialog fd = new FileDialog(this, Messages.SAVE_SETTINGS_DIALOG_TITLE, FileDialog.SAVE);
            fd.setDirectory(settingsDirectory);
            fd.setFile(settingsFileName);
            fd.show();
            // Cancelling returns before anything is written and keeps the remembered directory and
            // file name.
            if (fd.getFile() == null) {
                return;
            }
            settingsDirectory = fd.getDirectory();
            settingsFileName = fd.getFile();
            writeSettingsFile();
            // With flowFlag at 0, the file is written once here. Otherwise control falls through
            // and the file is written again below.
            if (GenNetClassLoader.flowFlag == 0) {
                return;
            }
        }
        // The non-forced path, used by auto-save, writes to the remembered file with no dialog.
        writeSettingsFile();
    }

    /**
     * Creates or truncates the file and prints a fixed header, the field values, one line per name
     * mapping and one line per uuid entry. An IOException is shown in the status line instead of
     * the confirmation.
     */
    private void writeSettingsFile() {
        int flag = GenNetClassLoader.flowFlag;

        try {
            File file = new File(settingsDirectory, settingsFileName);
            FileOutputStream fos = new FileOutputStream(file);
            PrintWriter out = new PrintWriter(fos);
            out.println(decryptString(""));
            out.println(decryptString(""));

            out.println(decryptString("") + settings.classes + decryptString(""));

            out.println(decryptString("") + settings.typelibName + decryptString("") + Main.typelibUuid + decryptString("") + settings.outputDirectory + decryptString(""));

            out.println(decryptString("") + (autoSaveBox.isEnabled() && autoSaveBox.getState()) + decryptString(""));

            out.println(decryptString(""));
            // A null table is replaced, and stored back into settings, so the enumeration below
            // always exists.
            if (settings.mappings == null) {
                settings.mappings = new Hashtable();
            }
            Enumeration e = settings.mappings.keys();
            // A nonzero flag reads an element before the first check
            boolean checkNext = flag == 0;
            // Alternates between checking and reading. With flag 0 and two keys the sequence is
            // check, read, check, read, check, break, so each key is printed once.
            while (true) {
                if (checkNext) {
                    if (!e.hasMoreElements()) {
                        break;
                    }
                    checkNext = false;
                } else {
                    String key = "" + e.nextElement();
                    // The lookup uses the key's string form, so a missing entry prints as "null"
                    // rather than failing.
                    String value = "" + settings.mappings.get(key);
                    // A leading '<' is replaced by a fixed prefix and the rest of the key is kept;
                    // for example, "<abc" keeps "abc" after the prefix.
                    if (key.startsWith("<")) {
                        key = decryptString("") + key.substring(1);
                    }
                    out.println(decryptString("") + key + decryptString("") + value + decryptString(""));
                    checkNext = true;
                }
            }

            out.println(decryptString(""));
            out.println(decryptString(""));
            if (settings.uuids == null) {
                settings.uuids = new Hashtable();
            }
            e = settings.uuids.keys();
            checkNext = flag == 0;
            while (true) {
                if (checkNext) {
                    if (!e.hasMoreElements()) {
                        // PrintWriter does not throw on write errors, so checkError after closing
                        // is the only way a failed write surfaces. It is turned into an
                        // IOException and reported by the catch below.
                        out.println(decryptString(""));
                        out.println(decryptString(""));
                        out.close();
                        fos.close();
                        if (out.checkError()) {
                            throw new IOException(file.getPath());
                        }

                        statusField.setText(Messages.translate(Messages.SETTINGS_SAVED_TO, file.getCanonicalPath()));
                        // The first successful save is what enables auto-save on exit.
                        autoSaveBox.setEnabled(true);
                        if (flag == 0) {
                            return;
                        }
                    } else {
                        checkNext = false;
                    }
                } else {
                    String key = "" + e.nextElement();
                    Object value = settings.uuids.get(key);
                    // Only String[] values are printed, as their first three elements. The type
                    // library uuid is stored as a plain String, so it is skipped here; it was
                    // already printed on the type library line.
                    if (value instanceof String[] && flag == 0) {
                        out.println(decryptString("") + key + decryptString("") + ((String[]) value)[0] + decryptString("") + ((String[]) value)[1] + decryptString("") + ((String[]) value)[2] + decryptString(""));
                    }
                    checkNext = true;
                }
            }
        } catch (IOException e) {
            statusField.setText("" + e);
        }
    }

    /**
     * Cancel keeps the previous file. Otherwise the choice is remembered for later saves, and the
     * file is read non-silently so that errors appear in the status line.
     */
    void loadSettings() {
        FileDialog fd = new FileDialog(this, Messages.LOAD_SETTINGS_DIALOG_TITLE, FileDialog.LOAD);
        fd.setDirectory(settingsDirectory);
        fd.setFile(settingsFileName);
        fd.show();
        if (fd.getFile() == null) {
            return;
        }
        settingsDirectory = fd.getDirectory();
        settingsFileName = fd.getFile();
        readSettingsFile(false);
    }

    /**
     * Reads the XML form. Attributes are looked up by fixed names, and "" + turns an absent
     * attribute into the text "null" instead of failing.
     */
    private void applySettings(XmlElement rootElement) {
        Settings s = new Settings(rootElement);

        classesField.setText(s.classes.text);
        idlFileNameField.setText("" + s.typelib.attributes.get(decryptString("")));
        outputDirectoryField.setText("" + s.typelib.attributes.get(decryptString("")));
        Main.typelibUuid = "" + s.typelib.attributes.get(decryptString(""));
        nameMappings = s.mappings;
        uuids = s.uuids;
        // The loaded table becomes ClassInfo's cache, so previously assigned uuids can be reused
        // on the next generation.
        ClassInfo.setUuidCache(uuids);

        autoSaveBox.setEnabled(true);
        // Ticked only when the saveOnExit element's text equals one fixed value; any other text
        // leaves auto-save enabled but unticked.
        autoSaveBox.setState(s.saveOnExit.text.equals(decryptString("")));
    }

    /**
     * Supports two formats. Files with one particular extension are parsed as XML; everything else
     * is read as a serialized Settings2.
     */
    void readSettingsFile(boolean silently) {
        Settings2 settings = new Settings2();
        String filename = "";
        FileInputStream fis = null;

        reading:
        try {
            File file = new File(settingsDirectory, settingsFileName);
            filename = file.getPath();
            fis = new FileInputStream(file);
            if (filename.toLowerCase().endsWith(decryptString(""))) {
                // The two-character pushback buffer lets the XmlElement parser look ahead. Closing
                // this reader also closes fis.
                PushbackReader in = new PushbackReader(new InputStreamReader(fis), 2);
                XmlElement rootElement = new XmlElement(in);
                in.close();
                applySettings(rootElement);
                // With flowFlag at 0, this leaves the labeled try and skips deserialization, so
                // control reaches the success message below.
                if (GenNetClassLoader.flowFlag == 0) {
                    break reading;
                }
            }

            // resolveClass rejects any class name not in settingsClasses with an
            // InvalidClassException, which the catch below reports like any other read error.
            ObjectInputStream ois = new ObjectInputStream(fis) {
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!settingsClasses.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName());
                    }
                    return super.resolveClass(desc);
                }
            };
            // If the stream holds a different allowed type, the cast throws and is handled by the
            // same catch.
            settings = (Settings2) ois.readObject();
            ois.close();

            classesField.setText(settings.classes);
            idlFileNameField.setText(settings.typelibName);
            outputDirectoryField.setText(settings.outputDirectory);
            nameMappings = settings.mappings;
            uuids = settings.uuids;
            extras = settings.extras;
            // A null uuid table leaves both the ClassInfo cache and Main.typelibUuid as they were.
            if (settings.uuids != null) {
                ClassInfo.setUuidCache(settings.uuids);

                Object uuid = settings.uuids.get("");
                if (uuid != null) {
                    Main.typelibUuid = (String) uuid;
                }
            }
            fis.close();
        } catch (Exception e) {
            // Closes the stream on failure and reports the error unless the load is silent. It
            // returns before the success message, so a failed load never claims success.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e2) {
            }
            if (!silently) {
                statusField.setText("" + e);
            }
            return;
        }

        statusField.setText(Messages.translate(Messages.SETTINGS_LOADED_FROM, filename));
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        // Shares the close button's rule, so closing the window also auto-saves.
        if (autoSaveBox.isEnabled() && autoSaveBox.getState()) {
            storeSettings(false);
        }
        System.exit(0);
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * Checks the trimmed values. An empty class list or library name fails, and so does a name
     * with a space or tab; "My Lib", for example, is rejected.
     */
    private boolean validateInput() {
        String names = classesField.getText().trim();
        String idl = idlFileNameField.getText().trim();
        if (names.length() == 0) {
            statusField.setText(decryptString(""));
            return false;
        }
        if (idl.trim().length() == 0) {
            statusField.setText(Messages.TYPE_LIBRARY_NAME_NOT_SPECIFIED);
            return false;
        }
        if (idl.indexOf(' ') != -1 || idl.indexOf('\t') != -1) {
            statusField.setText(Messages.TYPE_LIBRARY_NAME_NO_WHITESPACE);
            return false;
        }
        return true;
    }

    /**
     * Both checkboxes share this listener, so any change to either box copies the dump box's state
     * into ClassInfo.debug and turns events on.
     */
    public void itemStateChanged(ItemEvent e) {
        ClassInfo.debug = dumpAnalysisBox.getState();
        ClassInfo.eventsEnabled = true;
    }


    /**
     * XORs each character with a pad picked by its position modulo 5; for example, index 7 uses
     * pad entry 2. Applying it twice restores the input, and empty input returns an empty string.
     */
    private static String decryptString(String str) {
        char[] charArray = str.toCharArray();
        for (int i = 0, n = charArray.length; i < n; i++) {
            charArray[i] ^= rawStringXorPads[i % 5];
        }
        return new String(charArray);
    }

    /**
     * The pads are longs; the compound ^= narrows each result back to a char.
     */
    private static final long[] rawStringXorPads = {0x7B, 0x73, 0x2E, 0x55, 0x0F};

}
