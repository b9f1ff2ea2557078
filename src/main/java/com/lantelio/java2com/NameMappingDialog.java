/*
 * Shows a modal AWT dialog for editing a table of name mappings: the user picks a class or the
 * blank entry, picks or types a member, enters a new name, and adds the pair as a line in a sorted
 * list. The constructor fills the class Choice in alphabetical order from the classInfos keys and
 * turns each existing nameMappings entry into a list line. itemStateChanged refills the member
 * Choice from the chosen class's methods and fields and keeps the members Vector index-aligned
 * with it. textValueChanged enables the add buttons only when the names pass validation. Close
 * parses every list line back into a key and value and rewrites the caller's table, while Cancel
 * disposes without writing.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 The dialog box that allows the user to change the com names of 
 classes, members and resolve conflicts */
class NameMappingDialog extends Dialog implements ItemListener,ActionListener,TextListener {
    /**
     * Method and Field objects in the same order as the memberChoice entries, so a selected index
     * picks the matching reflected member; null while no class is chosen.
     */
    private Vector members;
    private Hashtable classInfos;
    /**
     * The caller's table; it is rewritten in place only when Close is pressed.
     */
    private Hashtable nameMappings;

    //Component section
    private Choice classChoice = new Choice();
    private Choice memberChoice = new Choice();
    private TextField memberNameField = new TextField();
    /**
     * Uses a CardLayout with two cards, the free-text member field and the member Choice, which
     * itemStateChanged switches between depending on whether a class is selected.
     */
    Panel memberPanel = new Panel();
    private TextField comNameField = new TextField();
    /**
     * Holds the working copy of the mappings as text lines; nameMappings is only rebuilt from
     * these lines on Close.
     */
    private List mappingList = new List(15);
    private Button addClassButton = new Button(Messages.ADD_CLASS_NAME_MAP);
    private Button addMemberButton = new Button(Messages.ADD_MEMBER_NAME_MAP);
    private Button removeButton = new Button(Messages.REMOVE_SELECTED);
    private Button closeButton = new Button(Messages.CLOSE);
    private Button cancelButton = new Button(Messages.CANCEL);

    NameMappingDialog(Frame frame,Hashtable classInfos,Hashtable nameMappings) {
        super(frame,true);
        
        setTitle(Messages.NAMES_DIALOG_TITLE);
        
        this.classInfos = classInfos;
        this.nameMappings = nameMappings;
        
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        // REMAINDER puts each component on its own row, and weightx 1 with BOTH stretches it
        // across the full width.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;

        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        //JAVA CLASS INTF component
        Panel p = new Panel(new BorderLayout());
        p.add(new Label(Messages.JAVA_CLASS_INTERFACE),BorderLayout.WEST);
        p.add(classChoice,BorderLayout.CENTER);
        layout.setConstraints(p,c);
        add(p);

        //MEMBER component
        p = new Panel(new BorderLayout());
        p.add(new Label(Messages.MEMBER),BorderLayout.WEST);
        memberPanel.setLayout(new CardLayout()); 
        memberPanel.add(decode(""),memberNameField);
        memberPanel.add(decode(""),memberChoice);
        p.add(memberPanel,BorderLayout.CENTER);
        layout.setConstraints(p,c);
        add(p);

        //COM NAME component
        p = new Panel(new BorderLayout());
        p.add(new Label(Messages.COM_NAME),BorderLayout.WEST);
        p.add(comNameField,BorderLayout.CENTER);
        layout.setConstraints(p,c);
        add(p);

        //button panel
        p = new Panel(new FlowLayout());
        p.add(addClassButton);
        p.add(addMemberButton);
        layout.setConstraints(p,c);
        add(p);

        //MAPPING LIST component
        Label label = new Label(Messages.EXISTING_NAME_CHANGES);
        layout.setConstraints(label,c);
        add(label);
        layout.setConstraints(mappingList,c);
        add(mappingList);

        //button panel
        p = new Panel(new FlowLayout());
        p.add(removeButton);
        p.add(closeButton);
        p.add(cancelButton);
        layout.setConstraints(p,c);
        add(p);

        //ADD CLASS CHOICE component
        classChoice.add(""); //default class
        Enumeration keys = classInfos.keys();
        while (keys.hasMoreElements()) {
            // The classInfos keys are Class objects; only their names go into the Choice.
            Class clazz = (Class)keys.nextElement();
            insertClassChoice(clazz.getName());
        }

        
        //FOR EACH EXISTING MAPPING
        keys = nameMappings.keys();
        while (keys.hasMoreElements()) {
            // Concatenating with an empty string turns the key into a String through toString.
            String className = keys.nextElement()+""; //then get info
            String mappingName = className;
            // A key without a space is taken as a bare Java class name and gets a prefix. Keys
            // that contain a space, such as the "class com.x.Foo" form that Class.toString
            // produces in the add-class path, are kept as they are.
            if (className.indexOf(" ") == -1) {
                //is JavaClassName
                mappingName = decode("")+className;
            }
            // Builds each line as key, separator, value; Close later splits lines of this form at
            // the first separator.
            addMappingItem(mappingName+decode("")+nameMappings.get(className)+"");
        }

        //add listeners
        classChoice.addItemListener(this);
        memberChoice.addItemListener(this);
        mappingList.addItemListener(this);
        addClassButton.addActionListener(this);
        addMemberButton.addActionListener(this);
        removeButton.addActionListener(this);
        closeButton.addActionListener(this);
        cancelButton.addActionListener(this);
        comNameField.addTextListener(this);
        memberNameField.addTextListener(this);


        // All three start disabled because no class, member or selection exists yet; the listeners
        // enable them later.
        addClassButton.setEnabled(false);
        addMemberButton.setEnabled(false);
        removeButton.setEnabled(false);
        pack();
    }
    public void textValueChanged(TextEvent e) {
        // With the blank class selected, only add-member can be enabled, and it needs a valid
        // typed member name and a valid new name. With a class selected, add-class needs a valid
        // new name, and add-member also needs a selected member.
        boolean comNameIsValid = isComNameValid();
        if (classChoice.getSelectedItem().equals("")) {        
            addClassButton.setEnabled(false);    
            addMemberButton.setEnabled(isMemberNameValid() && comNameIsValid);
        } else {
            addClassButton.setEnabled(comNameIsValid);
            addMemberButton.setEnabled(comNameIsValid && memberChoice.getSelectedIndex() != -1);
        }
    }
    /**
     * Valid only for non-empty trimmed text in which every character is a Java identifier part;
     * for example "getX" passes, while "get X" and an empty field fail.
     */
    private boolean isMemberNameValid() {
        boolean valid;
        char[] chars = memberNameField.getText().trim().toCharArray();
        valid = chars.length!=0;
            
        int i=0;
        while (i<chars.length) {
            if (!Character.isJavaIdentifierPart(chars[i])) {
                valid=false;
                break;
            }
            i++;
        }
        return valid;
    }
    /**
     * Starts true, so empty or all-blank text passes; for example "" and "MyName" pass, while
     * "a-b" fails at the hyphen.
     */
    private boolean isComNameValid() {
        boolean valid=true;
        char[] chars = comNameField.getText().trim().toCharArray();
            
        int j=0;
        while (j<chars.length) {
            if (!Character.isJavaIdentifierPart(chars[j])) {
                valid=false;
                break;
            }
            j++;
        }
        return valid;
    }

    ///////////////////////////////////////////////////////////////////////
    ////////////Utility method to insert alphabetically into Choice
    void insertClassChoice(String item) {
        boolean added = false;
        //insert alphabetically
        int count = classChoice.getItemCount();
        int i=0;
        while (i<count) {
            if (item.compareTo(classChoice.getItem(i)) < 0) {
                classChoice.insert(item,i);
                added = true;
                break;
            }
            i++;
        }    
        if (!added) {
            classChoice.add(item);
        }                
    }

    //try to insert alphabetically into the list
    //otherwise, insert alphabetical if possible else append
    int addMappingItem(String item) {
        int pos = mappingList.getItemCount();
        boolean added = false;
        //insert alphabetically
        int count = mappingList.getItemCount();
        int i=0;
        while (i<count) {
            if (item.compareTo(mappingList.getItem(i)) < 0) {
                mappingList.add(item,i);
                pos=i;
                added = true;
                break;
            }
            i++;
        }        
        if (!added) {
            mappingList.add(item); //append at end
            pos = mappingList.getItemCount() - 1;
        }                
        return pos;
    }
    ///////////////////////////////////////////////////////////////

    //actionPerformed
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == closeButton) {
            // Rebuilds the whole table from the list lines, so any line removed with the remove
            // button drops its mapping.
            nameMappings.clear();
            String[] mappings = mappingList.getItems();
            int i=0;
            while (i<mappings.length) {
                // The key is the text before the first occurrence of the separator.
                String key = mappings[i].substring(0,mappings[i].indexOf(decode("")));
                // Keys that carry the prefix lose their first two characters.
                if (key.startsWith(decode(""))) {
                    key = key.substring(2);
                }
                // The value starts three characters after the separator's start, and the next line
                // drops its final character.
                String value = mappings[i].substring(mappings[i].indexOf(decode(""))+3);
                value = value.substring(0,value.length()-1);
                nameMappings.put(key,value);
                i++;
            }
            dispose();
        } else if (e.getSource() == cancelButton) {
            dispose();
        } else if (e.getSource() == addClassButton) {
            String className = classChoice.getSelectedItem();
            try {
                // Resolving the selected name to a Class makes the key take the Class.toString
                // form, such as "interface com.x.Bar", which matches the space-containing keys
                // kept by the constructor.
                Class clazz = GenNetClassLoader.getClassForName(className);
                className=clazz+"";
                //first delete existing
                String[] items = mappingList.getItems();
                int i=0;
                while (i<items.length) {
                    // Removes only the first line that starts with this key and separator, so
                    // re-adding a class replaces its earlier mapping instead of duplicating it.
                    if (items[i].startsWith(className+decode(""))) {
                        mappingList.remove(i);
                        break;
                    }
                    i++;
                }
                //then add new mapping item
                int pos = addMappingItem(className+decode("")+comNameField.getText().trim()+"");
                mappingList.select(pos);
                removeButton.setEnabled(true);
            } catch (ClassNotFoundException ex) {
                // If the class cannot be loaded, the list is left unchanged.
                return;
            }
        } else if (e.getSource() == addMemberButton) {
            String memberName;
            // With no class chosen, the member name is the free-typed text with a prefix.
            // Otherwise it is the toString of the Method or Field at the selected index, which
            // relies on members staying aligned with memberChoice.
            if (classChoice.getSelectedItem().equals("")) {
                memberName = decode("")+memberNameField.getText();
            } else {
                memberName = members.elementAt(memberChoice.getSelectedIndex())+"";
            }
            memberName += decode("");

            //first delete existing
            String[] items = mappingList.getItems();
            int j=0;
            while (j<items.length) {
                // Matching on the member text plus separator removes the earlier mapping of the
                // same member, so each member keeps one line.
                if (items[j].startsWith(memberName)) {
                    mappingList.remove(j);
                    break;
                }
                j++;
            }

            //then add new mapping item            
            int pos = addMappingItem(memberName+""+comNameField.getText().trim()+"");
            mappingList.select(pos);
            removeButton.setEnabled(true);

        } else if (e.getSource() == removeButton) {
            // After removal, the same index is selected so the next line takes the removed line's
            // place; if the last line was removed, the new last line is selected. For example,
            // removing index 2 of 3 lines leaves 2 lines and clamps pos to 1. When the list
            // becomes empty, pos is -1 and the remove button is disabled.
            int pos = mappingList.getSelectedIndex();
            mappingList.remove(pos);
            
            if (pos >= mappingList.getItemCount()) {
                pos = mappingList.getItemCount()-1;
            }
            if (pos >= 0) {
                mappingList.select(pos);
            } else {
                removeButton.setEnabled(false);
            }
        }

    }
    //item state changed
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == classChoice) {
            // Switching class discards the typed new name and the old member list; members stays
            // null until the reload below succeeds.
            comNameField.setText("");
            memberChoice.removeAll();
            members=null;

            String className = classChoice.getSelectedItem();
            if (className.equals("")) {
                ((CardLayout)memberPanel.getLayout()).show(memberPanel,decode(""));
                addClassButton.setEnabled(false);    
                return;
            } else {
                addClassButton.setEnabled(true);
                ((CardLayout)memberPanel.getLayout()).show(memberPanel,decode(""));
                
                try {
                    Class clazz = GenNetClassLoader.getClassForName(className);
                    ClassInfo info = (ClassInfo)classInfos.get(clazz);
                    // Methods are added before fields, so index i in memberChoice and in members
                    // always names the same member.
                    Vector methods = info.getMethods();
                    members = new Vector();
                    Enumeration methodEnum = methods.elements();
                    while (methodEnum.hasMoreElements()) {
                        Method method = (Method)methodEnum.nextElement();
                        String propString = method+"";
                        // Keeps only the parameter list from Method.toString; for example "public
                        // void setX(int)" becomes "(int)", so the entry reads "setX(int)" and
                        // overloads stay distinct.
                        propString = propString.substring(propString.indexOf("("));
                        propString = propString.substring(0,propString.indexOf(")")+1);
                        memberChoice.add(method.getName()+propString);
                        members.addElement(method);
                    }
                    Enumeration fieldEnum = info.getFields().elements();
                    while (fieldEnum.hasMoreElements()) {
                        Field field = (Field)fieldEnum.nextElement();
                        memberChoice.add(field.getName());
                        members.addElement(field);
                    }
                } catch (ClassNotFoundException ex) {
                }
                // Add-class is enabled even when the class could not be loaded; in that case the
                // add-class action simply returns.
                addClassButton.setEnabled(true);
                return;
            }
        } else if (e.getSource() == memberChoice) {
            // Choosing another member clears the new name, which also re-runs textValueChanged
            // through the text listener.
            comNameField.setText("");
            return;
        } else if (e.getSource() == mappingList) {
            // Keeps the remove button in step with whether any list line is selected.
            removeButton.setEnabled(mappingList.getSelectedIndex() != -1);
            return; 
        }
    }
    //reverses the XOR encoding of the string constants
    private static String decode(String s) {
        // Uses the same position-mod-5 XOR scheme as in the class-mapping dialog, but with its own
        // five keys.
        char[] chars = s.toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int key;
            switch (j % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[j] = (char)(chars[j] ^ key);
        }
        return new String(chars);
    }

}
