/*
 * Shows one child of the hidden root for each class path entry, holding the sorted, dotted class
 * names found in that jar file or directory, and records each entry's path in paths in the order
 * added. setClasspath rebuilds it all from a path-separator string, and the two getSaneClasspath
 * methods read paths back, so they list only the entries that passed the existence checks. The
 * tree's own selection carries the chosen classes: getSelectedClassesCommaSeparatedList reads
 * class leaves out of it, and setClassesSelected puts a list back into it.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The class path of the Swing window as a tree: one node for each jar file or
 * directory, holding the classes found in it. The classes selected in the tree
 * are the classes to generate for.
 */
class ClassTreeViewPanel extends JPanel {
    private static final String CLASS_SUFFIX = ".class";

    private DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    private DefaultTreeModel model = new DefaultTreeModel(root);
    private JTree tree = new JTree(model);
    /**
     * Entry paths in the order added; used to refuse duplicates and to build the class path back.
     */
    private Vector paths = new Vector();

    ClassTreeViewPanel() {
        super(new BorderLayout());
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    /** Adds a jar file and its classes; a missing or unreadable file adds nothing. */
    void addJar(String path, String label) {
        // A path already present is skipped, so an entry appears only once even when the class
        // path names it twice.
        if (paths.contains(path) || !new File(path).isFile()) {
            return;
        }
        Vector names = new Vector();
        try {
            ZipFile zip = new ZipFile(path);
            try {
                for (Enumeration e = zip.entries(); e.hasMoreElements(); ) {
                    // Entry names use '/' as separator: com/x/Foo.class becomes com.x.Foo, while
                    // names not ending in .class, such as resources, are dropped.
                    addClassName(names, ((ZipEntry) e.nextElement()).getName());
                }
            } finally {
                // Closes the zip even when reading its entries throws.
                zip.close();
            }
        } catch (IOException e) {
            // A file that cannot be read as a zip adds no node and is not recorded in paths.
            return;
        }
        addEntry(path, label, names);
    }

    /** Adds a directory and the classes in it and its subdirectories. */
    void addPath(String path, String label) {
        File dir = new File(path);
        if (paths.contains(path) || !dir.isDirectory()) {
            return;
        }
        Vector names = new Vector();
        collectClassNames(names, dir, "");
        addEntry(path, label, names);
    }

    private void collectClassNames(Vector names, File dir, String prefix) {
        String[] files = dir.list();
        // dir.list() returns null for a directory it cannot read; the loop guard then skips it.
        for (int i = 0; files != null && i < files.length; i++) {
            File file = new File(dir, files[i]);
            if (file.isDirectory()) {
                // The prefix grows by one level per directory, so sub/dir/A.class under the root
                // directory becomes sub.dir.A.
                collectClassNames(names, file, prefix + files[i] + "/");
            } else {
                addClassName(names, prefix + files[i]);
            }
        }
    }

    private void addClassName(Vector names, String fileName) {
        if (fileName.endsWith(CLASS_SUFFIX)) {
            names.addElement(fileName.substring(0, fileName.length() - CLASS_SUFFIX.length()).replace('/', '.'));
        }
    }

    private void addEntry(String path, String label, Vector names) {
        // Sorts the names in place before the leaves are built, so each entry lists its classes in
        // order.
        Collections.sort(names);
        DefaultMutableTreeNode entry = new DefaultMutableTreeNode(label);
        for (int i = 0; i < names.size(); i++) {
            entry.add(new DefaultMutableTreeNode(names.elementAt(i)));
        }
        paths.addElement(path);
        model.insertNodeInto(entry, root, root.getChildCount());
        // The root itself is hidden, so expanding it is what shows the entries.
        tree.expandPath(new TreePath(root));
    }

    /** The jar files and directories of the tree, all of which exist. */
    String[] getSaneClasspath() {
        return (String[]) paths.toArray(new String[0]);
    }

    String getSaneClasspathString() {
        StringBuffer classpath = new StringBuffer();
        for (int i = 0; i < paths.size(); i++) {
            classpath.append(i == 0 ? "" : File.pathSeparator).append(paths.elementAt(i));
        }
        return classpath.toString();
    }

    /** Replaces the tree's entries with those of a class path string. */
    void setClasspath(String classpath) {
        root.removeAllChildren();
        paths.clear();
        // Tells the tree the old nodes are gone before any new entry is inserted.
        model.reload();
        StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
        while (st.hasMoreTokens()) {
            String path = st.nextToken();
            // A token that is not a directory is tried as a jar; addJar drops it when it is not an
            // existing file.
            if (new File(path).isDirectory()) {
                addPath(path, path);
            } else {
                addJar(path, path);
            }
        }
    }

    String getSelectedClassesCommaSeparatedList() {
        StringBuffer list = new StringBuffer();
        TreePath[] selected = tree.getSelectionPaths();
        Vector names = new Vector();
        for (int i = 0; selected != null && i < selected.length; i++) {
            Object name = ((DefaultMutableTreeNode) selected[i].getLastPathComponent()).getUserObject();
            // A path count of 3 means root, entry, class leaf, so selected entry nodes are
            // skipped; a class selected under two entries is listed once.
            if (selected[i].getPathCount() == 3 && !names.contains(name)) {
                // Selecting Foo under two jars and then Bar gives Foo,Bar, in selection order.
                list.append(names.isEmpty() ? "" : ",").append(name);
                names.addElement(name);
            }
        }
        return list.toString();
    }

    /** Selects the classes of a comma separated list that the tree holds. */
    void setClassesSelected(String list) {
        // The old selection is dropped first, so the result holds only names found in the list.
        tree.clearSelection();
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens()) {
            String name = st.nextToken().trim();
            for (int i = 0; i < root.getChildCount(); i++) {
                DefaultMutableTreeNode entry = (DefaultMutableTreeNode) root.getChildAt(i);
                for (int j = 0; j < entry.getChildCount(); j++) {
                    DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) entry.getChildAt(j);
                    // Every leaf with the name is selected, under every entry that holds it.
                    if (name.equals(leaf.getUserObject())) {
                        tree.addSelectionPath(new TreePath(leaf.getPath()));
                    }
                }
            }
        }
    }
}
