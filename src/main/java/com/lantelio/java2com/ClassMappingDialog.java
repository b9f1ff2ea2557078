/*
 * Shows a modal dialog listing every ClassInfo from the given table in a ClassPropertyPanel,
 * sorted with ClassNameComparator, with a message label and Cancel and OK buttons along the
 * bottom. The caller's mappings table goes to the panel at construction and is rewritten only when
 * OK is pressed: it is cleared, refilled from the panel's getNameMappings(), and then the dialog
 * is disposed. Cancel disposes the dialog and leaves the table untouched. displayMessage and
 * clearMessage drive the bottom label, and the panel receives the same label so it can report to
 * the same place.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 The dialog box that allows the user to change the com names of 
 classes, members and resolve conflicts */
class ClassMappingDialog extends Dialog implements ActionListener {
    /**
     * The caller's table, kept as the same instance so entries written on OK are seen through the
     * caller's own reference.
     */
    private Hashtable mappings;
    private JButton okButton = new JButton(decode(""));
    private JButton cancelButton = new JButton(Messages.CANCEL);
    ClassPropertyPanel propertyPanel;
    JLabel messageLabel = null;
    /**
     * Loaded from a class-path resource relative to this class and shown beside a message only
     * while displayMessage has set one.
     */
    ImageIcon messageIcon = new ImageIcon(ClassMappingDialog.class.getResource(decode("")));
    static Class ownerClass;
    ClassMappingDialog(Frame frame,Hashtable classInfos,Hashtable mappings) {
        super(frame,true);
        setTitle(decode(""));
        this.mappings = mappings;

        this.setLayout(new BorderLayout());
        JPanel p = new JPanel();
        p.setBorder(BorderFactory.createTitledBorder(decode("")));
        // Starts with no text and no icon; the panel gets this same label, so messages from either
        // side appear in one spot.
        messageLabel = new JLabel("",null,JLabel.LEFT);
        messageLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        messageLabel.setFont(new Font(decode(""),Font.BOLD,10));
        propertyPanel = new ClassPropertyPanel(mappings,messageLabel);
        p.setLayout(new BorderLayout());        
        p.add(propertyPanel,BorderLayout.CENTER);
        this.add(p,BorderLayout.CENTER);



        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        Container panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.gridx=0;
        c.insets=new Insets(2,2,2,2);
        c.fill=GridBagConstraints.BOTH;
        // Replaces the insets set two lines above, giving the label extra left padding.
        c.insets=new Insets(2,10,2,2); //extra left 
        panel.add(messageLabel,c);     //fill up as much as possible
        c.gridx=1;                    
        // The label keeps weight 1 and the buttons weight 0, so all spare width goes to the label
        // and the buttons stay at their preferred size on the right.
        c.weightx = 0.0;   //dont fill up very much
        c.insets=new Insets(2,2,2,2); 
        c.anchor=GridBagConstraints.EAST;
        panel.add(cancelButton,c);
        c.gridx=2;
        panel.add(okButton,c);
        this.add(panel,BorderLayout.SOUTH);   
                

        this.setSize(600,400);        

        // Copies the values into a new Vector so sorting does not touch the caller's table, and
        // classes reach the panel in comparator order.
        Vector list = new Vector(classInfos.values());
        Collections.sort(list,new ClassNameComparator());
        int i=0;
        while (i<list.size()) {
            ClassInfo info = (ClassInfo)list.get(i);
            propertyPanel.addClass(info);
            i++;
        }

        
        //add listeners
        addWindowListener(new WindowCloser(this));  
    }
    public void displayMessage(String s) {
        messageLabel.setText(s);
        messageLabel.setIcon(messageIcon);
    }
    public void clearMessage(){       
        messageLabel.setText("");
        messageLabel.setIcon(null);
    }
    
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            // Clearing first means a mapping removed in the panel does not survive from the old
            // table contents.
            mappings.clear();
            mappings.putAll(propertyPanel.getNameMappings());   
            dispose();
        } else if (e.getSource() == cancelButton) {
            dispose();
        }
    }
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError carrying the same
     * message, so callers need no try block.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    //reverses the XOR encoding of the string constants
    private static String decode(String s) {
        // Each character is XORed with one of five keys chosen by its position mod 5, so the keys
        // repeat every five characters; running the method twice returns the input.
        char[] chars = s.toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int key;
            switch (j % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[j] = (char)(chars[j] ^ key);
        }
        return new String(chars);
    }

}
