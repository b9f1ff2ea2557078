/*
 * Drives the generator's windows directly: it sets their fields, fires their listeners by hand and
 * reads the results, with no user input. Modal dialogs are opened from a background thread and
 * found among the showing windows, and private fields and methods are reached by reflection.
 * Generation fails on the selected class list, so the tests check the error text in the status
 * field. Settings are saved to and loaded from files in a temporary directory.
 */
package com.lantelio.java2com;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Choice;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The windows' jobs; run under Xvfb (README). */
class GuiTest {
    static final String SELF = GuiTest.class.getName();
    /**
     * Settings file text that, when loaded, selects this class and, through %s, sets the class
     * path, as the load tests check.
     */
    static final String LOADABLE = "<s><a>" + SELF + "</a><b/><c></c><d/><e/><f>%s</f></s>";

    @TempDir Path dir;
    /**
     * The location this test class was loaded from, used as a class-path entry that holds SELF.
     */
    String testClasses = new File(GuiTest.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Invokes a private method that takes one boolean, passing false.
     */
    static void call(Object o, String name) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name, boolean.class);
        m.setAccessible(true);
        m.invoke(o, false);
    }

    static void click(Object listener, Object source) {
        ((ActionListener) listener).actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
    }

    /** Runs an action that opens a modal window, and returns the window once it shows. */
    static <T extends Window> T open(Runnable action, Class<T> type) throws Exception {
        // Showing a modal window blocks until it closes, so the action runs on a daemon thread
        // that cannot keep the JVM alive if a dialog stays open.
        Thread t = new Thread(action);
        t.setDaemon(true);
        t.start();
        // Polls up to 200 times at 50 ms, about ten seconds, before failing.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) return type.cast(w);
            }
            Thread.sleep(50);
        }
        throw new AssertionError(type + " did not open");
    }

    @Test
    void swingWindowShowsTheClassPathAndGenerates() throws Exception {
        MainDialog md = new MainDialog();
        String cwd = new File(".").getAbsolutePath();
        // The absolute path of "." ends in "."; dropping that character leaves the working
        // directory with its trailing separator, the default output directory.
        assertEquals(cwd.substring(0, cwd.length() - 1), md.outputDirField.getText());
        assertTrue(md.classTreeView.getSaneClasspathString().startsWith(md.outputDirField.getText()));
        md.classTreeView.addPath(testClasses, testClasses);
        // Only classes found on the class path stay selected, so x.Missing is dropped.
        md.classTreeView.setClassesSelected(SELF + ",x.Missing");
        assertEquals(SELF, md.classTreeView.getSelectedClassesCommaSeparatedList());
        md.typelibNameField.setText("lib.idl");
        md.outputDirField.setText(dir.toString());
        click(md, md.generateButton);
        // the class list reaches Main.analyzeClasses, whose hidden jar suffix (Main:143) takes it for a jar file
        assertEquals("java.nio.file.NoSuchFileException: " + SELF, md.statusField.getText());
        // The checkbox sets the static ClassInfo.debug; it is cleared again so later tests are
        // unaffected.
        md.dumpAnalysisCheckBox.setState(true);
        assertTrue(ClassInfo.debug);
        md.dumpAnalysisCheckBox.setState(false);
        md.dispose();
    }

    @Test
    void swingWindowSavesAndLoadsSettings() throws Exception {
        MainDialog md = new MainDialog();
        md.typelibNameField.setText("lib");
        md.outputDirField.setText(dir.toString());
        md.lastDirectory = dir.toString();
        md.settingsFileName = "s.xml";
        call(md, "saveSettings");
        String saved = Files.readString(dir.resolve("s.xml"));
        // The saved file holds the library name, the type library UUID and the output directory
        // side by side, plus the class path.
        assertTrue(saved.contains("lib" + Main.typelibUuid + dir) && saved.contains(md.classTreeView.getSaneClasspathString()), saved);
        assertTrue(md.saveOnExitCheckBox.isEnabled());
        Files.writeString(dir.resolve("l.xml"), String.format(LOADABLE, testClasses)); // the writer's markup is hidden
        md.settingsFileName = "l.xml";
        md.loadSettings(false);
        assertArrayEquals(new String[] {testClasses}, md.classTreeView.getSaneClasspath());
        assertEquals(SELF, md.classTreeView.getSelectedClassesCommaSeparatedList());
        assertTrue(md.saveOnExitCheckBox.isSelected());
        md.dispose();
    }

    @Test
    void swingWindowOpensNamesAndAbout() throws Exception {
        MainDialog md = new MainDialog();
        // A copy, so the mappings after the names dialog can be compared with those before.
        Hashtable before = new Hashtable(md.mappings);
        ClassMappingDialog names = open(() -> click(md, md.listNamesMenuItem), ClassMappingDialog.class);
        click(names, get(names, "okButton"));
        // OK without edits leaves the mappings unchanged.
        assertEquals(before, md.mappings);
        AboutDialog about = open(() -> click(md, md.aboutMenuItem), AboutDialog.class);
        click(about, about.okButton);
        assertFalse(about.isDisplayable());
        md.dispose();
    }

    @Test
    void classMappingDialogEditsNamesThroughTheTree() throws Exception {
        Hashtable mappings = new Hashtable();
        mappings.put("fired", "Fire");
        ClassMappingDialog cm = new ClassMappingDialog(new Frame(), MainTest.analyze(dir, new Hashtable()), mappings);
        ClassPropertyPanel p = cm.propertyPanel;
        // With no class selected, the table lists the global mappings, here fired to Fire.
        assertEquals("Fire", p.tableModel.getValueAt(0, 1));
        p.newNameField.setText("run");
        p.addButton.doClick();
        assertEquals(2, p.tableModel.getRowCount());
        p.tableModel.setValueAt("go", 1, 0);
        p.tableModel.setValueAt("Go", 1, 1);
        // Selecting that tree row switches the table to the class: its own name first, then each
        // method with its COM name.
        p.tree.setSelectionRow(1); // MainTest$Events: the class, then its methods
        assertEquals("MainTest$Events", p.tableModel.getValueAt(0, 0));
        assertEquals("ComLantelioJava2comMainTestEvents", p.tableModel.getValueAt(0, 1));
        assertEquals("fired(int)", p.tableModel.getValueAt(1, 0));
        assertEquals("Fire", p.tableModel.getValueAt(1, 1));
        p.tableModel.setValueAt("FireInt", 1, 1);
        click(cm, get(cm, "okButton"));
        // Method mappings are keyed by Method.toString, so three entries remain: fired, go and the
        // method of MainTest.Events.
        assertEquals("FireInt", mappings.get(MainTest.Events.class.getMethod("fired", int.class).toString()));
        assertEquals("Go", mappings.get("go"));
        assertEquals(3, mappings.size());
    }

    @Test
    void classicWindowEditsGeneratesSavesAndLoads() throws Exception {
        ClassicMainDialog cd = new ClassicMainDialog();
        NameEditorDialog editor = open(() -> click(cd, cd.editClassesButton), NameEditorDialog.class);
        editor.newNameField.setText(SELF);
        click(editor, editor.addButton);
        click(editor, editor.okButton);
        // The click on the opener thread returns only after the modal editor closes; the pause
        // lets it fill classesField before the check.
        Thread.sleep(100);
        assertEquals(SELF, cd.classesField.getText());
        cd.idlFileNameField.setText("lib");
        cd.outputDirectoryField.setText(dir.toString());
        click(cd, cd.generateButton);
        assertEquals("java.nio.file.NoSuchFileException: " + SELF, cd.statusField.getText()); // Main:143
        cd.settingsDirectory = dir.toString();
        cd.settingsFileName = "c.xml";
        call(cd, "storeSettings");
        assertTrue(Files.readString(dir.resolve("c.xml")).contains("lib" + Main.typelibUuid + dir));
        // %s is left empty and the class is renamed to p.A, so the loaded class name shows it came
        // from this file.
        Files.writeString(dir.resolve("l.xml"), String.format(LOADABLE, "").replace(SELF, "p.A"));
        cd.settingsFileName = "l.xml";
        cd.readSettingsFile(false);
        assertEquals("p.A", cd.classesField.getText());
        assertTrue(cd.autoSaveBox.getState());
        cd.classesField.setText("");
        NameMappingDialog names = open(() -> click(cd, cd.namesButton), NameMappingDialog.class);
        click(names, get(names, "cancelButton"));
        AboutDialog about = open(() -> click(cd, cd.aboutButton), AboutDialog.class);
        click(about, about.okButton);
        cd.dispose();
    }

    @Test
    void nameMappingDialogAddsRemovesAndCommits() throws Exception {
        Hashtable mappings = new Hashtable();
        mappings.put("x", "y");
        NameMappingDialog nd = new NameMappingDialog(new Frame(), MainTest.analyze(dir, new Hashtable()), mappings);
        java.awt.List list = (java.awt.List) get(nd, "mappingList");
        assertEquals("xy", list.getItem(0)); // the global prefix and the separator are hidden
        Choice classes = (Choice) get(nd, "classChoice"), members = (Choice) get(nd, "memberChoice");
        classes.select(MainTest.Events.class.getName());
        // Choice.select fires no ItemEvent, so the listener is called by hand to fill the member
        // list.
        nd.itemStateChanged(new ItemEvent(classes, ItemEvent.ITEM_STATE_CHANGED, classes.getSelectedItem(), ItemEvent.SELECTED));
        assertEquals("fired(int)", members.getItem(0));
        ((TextField) get(nd, "comNameField")).setText("Ev");
        click(nd, get(nd, "addClassButton"));
        // The second add for the same class replaces its mapping, so with the member mapping and
        // the first x entry the list holds three items.
        click(nd, get(nd, "addClassButton"));
        click(nd, get(nd, "addMemberButton"));
        assertEquals(3, list.getItemCount()); // the class mapping replaced, not doubled
        assertEquals("interface " + MainTest.Events.class.getName() + "Ev", list.getItem(0));
        assertTrue(list.getItem(1).endsWith("fired(int)Ev"), list.getItem(1));
        // Removes every entry, x included, so closing must leave the shared table empty.
        while (list.getItemCount() > 0) {
            list.select(0);
            click(nd, get(nd, "removeButton"));
        }
        click(nd, get(nd, "closeButton"));
        assertTrue(mappings.isEmpty());
        assertFalse(nd.isDisplayable());
    }
}
