/*
 * Lets the user view and edit Java-to-COM name mappings held in a copy of the given table, through
 * a tree whose first node is the global node and whose later nodes are the classes added by
 * addClass. Selecting a tree node makes it current; the inner table model reads current and the
 * names copy for every cell, and its edits write back into names, which getNameMappings returns.
 * The name field and the Add and Remove buttons are enabled only while the global node is
 * selected, and they change that node's list and names together. The caller's message label shows
 * the mapping key of the selected row.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The Swing names view: a tree of the analysed classes (TypeInfoNode) beside a
 * table of the chosen node's Java names and COM names. A class node lists the class
 * and its members, mapped by their signature; the global node lists member names
 * mapped in every class (the mappings whose key has no space).
 */
class ClassPropertyPanel extends JPanel implements TreeSelectionListener, ListSelectionListener, ActionListener {
    private Hashtable names;
    private JLabel messageLabel;
    private DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    private DefaultTreeModel treeModel = new DefaultTreeModel(root);
    JTree tree = new JTree(treeModel);
    TypeInfoNode globalNode;
    private TypeInfoNode current;
    NameTableModel tableModel = new NameTableModel();
    JTable table = new JTable(tableModel);
    JTextField newNameField = new JTextField(12);
    JButton addButton = new JButton(Messages.ADD);
    JButton removeButton = new JButton(Messages.REMOVE);

    ClassPropertyPanel(Hashtable mappings, JLabel messageLabel) {
        super(new BorderLayout());
        // Edits go only into this copy, so the caller's table stays as it was until it reads
        // getNameMappings.
        this.names = new Hashtable(mappings);
        this.messageLabel = messageLabel;
        Vector globalNames = new Vector();
        for (Enumeration e = mappings.keys(); e.hasMoreElements(); ) {
            // Appending "" turns any key into text; a key with no space, such as a bare member
            // name, is listed under the global node, and keys containing a space are not.
            String key = e.nextElement() + "";
            if (key.indexOf(' ') == -1) {
                globalNames.addElement(key);
            }
        }
        // The global names are sorted only here, once, before the node is built.
        Collections.sort(globalNames);
        globalNode = new TypeInfoNode(TypeInfoNode.KIND_GLOBAL_MAPPING, Messages.MEMBER, globalNames);
        root.add(globalNode);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.addTreeSelectionListener(this);
        table.getSelectionModel().addListSelectionListener(this);

        JPanel globalButtons = new JPanel();
        globalButtons.add(newNameField);
        globalButtons.add(addButton);
        globalButtons.add(removeButton);
        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        JPanel right = new JPanel(new BorderLayout());
        right.add(new JScrollPane(table), BorderLayout.CENTER);
        right.add(globalButtons, BorderLayout.SOUTH);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), right);
        split.setDividerLocation(200);
        add(split, BorderLayout.CENTER);
        // Selecting the global node fires valueChanged at once, which sets current and enables the
        // global controls, so the panel opens on the global names.
        tree.setSelectionPath(new TreePath(globalNode.getPath()));
    }

    void addClass(ClassInfo info) {
        // New classes go after every existing child, so the global node stays first.
        treeModel.insertNodeInto(new TypeInfoNode(info), root, root.getChildCount());
    }

    /** The mappings as edited. */
    Map getNameMappings() {
        return names;
    }

    public void valueChanged(TreeSelectionEvent e) {
        // Commits a half-typed cell while current is still the old node; setValueAt uses keyAt on
        // current, so an edit committed after the switch would be stored under the new node's key.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        TreePath path = e.getNewLeadSelectionPath();
        // A null lead path, as when the selection is cleared, leaves current null, and the model
        // then reports no rows.
        current = path == null ? null : (TypeInfoNode) path.getLastPathComponent();
        boolean global = current == globalNode;
        newNameField.setEnabled(global);
        addButton.setEnabled(global);
        removeButton.setEnabled(global);
        tableModel.fireTableDataChanged();
    }

    /** Shows the full signature of the chosen member. */
    public void valueChanged(ListSelectionEvent e) {
        int row = table.getSelectedRow();
        // getSelectedRow is -1 when no row is selected, for instance after the table is refreshed.
        if (current != null && row != -1) {
            messageLabel.setText(tableModel.keyAt(row));
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == addButton) {
            String name = newNameField.getText().trim();
            // Empty text and names already mapped are ignored, so a name enters the global list
            // and names at most once; a new name maps to itself.
            if (name.length() != 0 && names.get(name) == null) {
                globalNode.addField(name);
                names.put(name, name);
                newNameField.setText("");
            }
        } else if (e.getSource() == removeButton && table.getSelectedRow() != -1) {
            // The selected row can be read as a global name only because Remove is enabled only
            // while the global node is current, where row n is the n-th name.
            String name = globalNode.getFieldName(table.getSelectedRow());
            globalNode.removeField(name);
            names.remove(name);
        }
        tableModel.fireTableDataChanged();
    }

    /** Rows: for a class node the class, then its members; for the global node its names. */
    class NameTableModel extends AbstractTableModel {
        public int getRowCount() {
            if (current == null) {
                return 0;
            }
            // A class node has an extra row 0 for the class itself: a class with 3 members shows 4
            // rows, while the global node with 3 names shows 3.
            return current.getFieldCount() + (current.isClass() ? 1 : 0);
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return column == 0 ? Messages.MEMBER : Messages.COM_NAME;
        }

        /** The key of a row in the mappings. */
        String keyAt(int row) {
            if (!current.isClass()) {
                return current.getFieldName(row);
            }
            // Row 0 of a class is keyed by its full class name, and row r by the signature of
            // member r - 1.
            return row == 0 ? current.getFullClassname() : current.getFieldSignature(row - 1);
        }

        public Object getValueAt(int row, int column) {
            String key = keyAt(row);
            if (!current.isClass() || row == 0) {
                if (column == 0) {
                    return current.isClass() ? current.toString() : key;
                }
                Object name = names.get(key);
                // Fallbacks when nothing is mapped: the class row shows the node's COM name, and a
                // global name shows itself.
                return name != null ? name : current.isClass() ? current.getCOMName() : key;
            }
            String memberName = current.getFieldName(row - 1);
            if (memberName.indexOf('(') != -1) {
                // Cuts the parameter list, so a member shown as add(int,int) is looked up under
                // add.
                memberName = memberName.substring(0, memberName.indexOf('('));
            }
            if (column == 0) {
                return current.getFieldName(row - 1);
            }
            // Looks up the member's own signature key first, then the bare name from the global
            // list, then falls back to the bare name; a global mapping for add therefore applies
            // in every class unless a member has its own entry.
            Object name = names.get(key);
            if (name == null) {
                name = names.get(memberName);
            }
            return name != null ? name : memberName;
        }

        public boolean isCellEditable(int row, int column) {
            // Under a class only the COM name column can be edited; under the global node both
            // can, and column 0 renames the entry.
            return column == 1 || !current.isClass();
        }

        public void setValueAt(Object value, int row, int column) {
            String key = keyAt(row);
            String text = value.toString().trim();
            if (column == 1) {
                // Stores the trimmed text under the row's key, even when it is empty.
                names.put(key, text);
            } else if (text.length() != 0 && !text.equals(key) && names.get(text) == null) {
                current.updateFieldName(key, text);
                names.put(text, names.remove(key));
            }
        }
    }
}
