/*
 * Shows a modal box, centred over the given frame, with five centred lines of product text above a
 * single OK button; OK or the window's close box disposes it.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Version;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The "About" box of both windows: product, tool, version and copyright.
 */
class AboutDialog extends Dialog implements ActionListener {
    Button okButton = new Button(Messages.OK);

    AboutDialog(Frame frame) {
        // The true makes the dialog modal, so the frame gets no input until the dialog is
        // disposed.
        super(frame, Messages.ABOUT_DIALOG_TITLE, true);
        // GridLayout(0, 1) means one column with a row for each label added, five here.
        Panel text = new Panel(new GridLayout(0, 1));
        text.add(new Label(Messages.ABOUT_PRODUCT_NAME, Label.CENTER));
        text.add(new Label(Messages.ABOUT_TOOL_NAME, Label.CENTER));
        // Fills Version.getVersion() into the PRODUCT_VERSION template through Messages.translate.
        text.add(new Label(Messages.translate(Messages.PRODUCT_VERSION, Version.getVersion()), Label.CENTER));
        text.add(new Label(Messages.ABOUT_COPYRIGHT_1, Label.CENTER));
        text.add(new Label(Messages.ABOUT_COPYRIGHT_2, Label.CENTER));
        add(text, BorderLayout.CENTER);
        Panel buttons = new Panel(new FlowLayout());
        buttons.add(okButton);
        add(buttons, BorderLayout.SOUTH);
        okButton.addActionListener(this);
        // An AWT Dialog does not close by itself, so without this listener the close box would do
        // nothing.
        addWindowListener(new WindowCloser(this));
        setSize(360, 200);
        // Comes after setSize so that the centring uses the final 360 by 200 size.
        setLocationRelativeTo(frame);
    }

    /**
     * Only okButton registers this listener, so any action here closes the box.
     */
    public void actionPerformed(ActionEvent e) {
        dispose();
    }
}
