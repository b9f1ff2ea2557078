/*
 * Shows a modal AWT dialog listing the classes from a caller's comma separated StringBuffer, where
 * names from the text field can be added and the selected one removed. Only OK touches the
 * caller's buffer, rewriting it from the list; Cancel and the close box leave it as it was.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

/**
 * Edits the comma separated list of classes and interfaces held in a StringBuffer;
 * OK writes the list back into the buffer.
 */
class NameEditorDialog extends Dialog implements ActionListener {
    private StringBuffer classes;
    List classList = new List(12);
    TextField newNameField = new TextField(40);
    Button addButton = new Button(Messages.ADD);
    Button removeButton = new Button(Messages.REMOVE);
    Button okButton = new Button(Messages.OK);
    Button cancelButton = new Button(Messages.CANCEL);

    NameEditorDialog(Frame frame, StringBuffer classes) {
        super(frame, Messages.CLASS_DIALOG_TITLE, true);
        this.classes = classes;
        // Tokens are trimmed and empty ones dropped, so " A, ,B" lists A and B.
        StringTokenizer st = new StringTokenizer(classes.toString(), ",");
        while (st.hasMoreTokens()) {
            String name = st.nextToken().trim();
            if (name.length() != 0) {
                classList.add(name);
            }
        }
        Panel top = new Panel(new BorderLayout());
        top.add(new Label(Messages.EXISTING_CLASSES_INTERFACES), BorderLayout.NORTH);
        top.add(classList, BorderLayout.CENTER);
        Panel newName = new Panel(new BorderLayout());
        newName.add(new Label(Messages.NEW_NAME), BorderLayout.WEST);
        newName.add(newNameField, BorderLayout.CENTER);
        newName.add(addButton, BorderLayout.EAST);
        top.add(newName, BorderLayout.SOUTH);
        add(top, BorderLayout.CENTER);
        Panel buttons = new Panel(new FlowLayout());
        buttons.add(removeButton);
        buttons.add(okButton);
        buttons.add(cancelButton);
        add(buttons, BorderLayout.SOUTH);
        addButton.addActionListener(this);
        // Pressing Enter in the text field fires an action that is handled like the Add button.
        newNameField.addActionListener(this);
        removeButton.addActionListener(this);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        addWindowListener(new WindowCloser(this));
        pack();
        setLocationRelativeTo(frame);
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == addButton || source == newNameField) {
            String name = newNameField.getText().trim();
            // Empty text is ignored; a name already in the list is added again.
            if (name.length() != 0) {
                classList.add(name);
                newNameField.setText("");
            }
        } else if (source == removeButton) {
            // getSelectedIndex returns -1 when no single item is selected, and Remove then does
            // nothing.
            int index = classList.getSelectedIndex();
            if (index != -1) {
                classList.remove(index);
            }
        } else if (source == okButton) {
            // Clearing the buffer first makes OK replace its content rather than append to it; a
            // list of A and B writes "A,B", with no spaces.
            classes.setLength(0);
            for (int i = 0; i < classList.getItemCount(); i++) {
                classes.append(i == 0 ? "" : ",").append(classList.getItem(i));
            }
            dispose();
        } else if (source == cancelButton) {
            dispose();
        }
    }
}
