/*
 * Holds a licensee's company, contact email and 32-hex-digit license code. It shows them in an AWT
 * form, checks the code against an MD5 digest built from the trimmed company and email, and prints
 * license lines to a PrintStream. Only the three strings are serialized; every AWT part is
 * transient and created lazily by buildComponents, which show and isValid call first. Each text
 * edit re-runs isValid to enable Save, and Save and Load write or read this object. A successful
 * isValid caches its digest in signature, which writeLicense chains into a second digest.
 */
package com.lantelio.java2com;

import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.io.Serializable;

class LicenseDialog implements Serializable, ActionListener, TextListener
{
  String company     = "";
  String contactEmail  = "";
  String licenseCode = "";

  /**
   * Last directory and file picked in a file dialog, reused as the next dialog's defaults;
   * transient, so they are not saved with the license.
   */
  transient String directory;
  transient String fileName;

  transient Button loadButton;
  transient Button saveButton;
  transient Button closeButton;
  transient Frame  frame;
  transient TextField  emailField;
  transient TextField  companyField;
  transient TextField  codeField;
  /**
   * Set only by a successful isValid, which writeLicense calls before reading it.
   */
  transient byte [] signature;

  public void textValueChanged(TextEvent event)
  {
    // Fired by edits in any of the three text fields, so Save follows the current contents.
    saveButton.setEnabled(isValid());
  }

  boolean isValid()
  {
	// Needed because the text fields are read next, and an object fresh from deserialization has
	// all transient fields null.
	buildComponents();
    String company1 = companyField.getText().trim();
    String contactEmail1 = emailField.getText().trim();
    String licenseCode1 = codeField.getText().trim();
    // Exactly 32 characters because the code is 16 digest bytes, two hex digits each.
    if (company1.length()==0 || contactEmail1.length()==0 || 
			licenseCode1.length()!=32) return false;
    // The five single-byte writes below overwrite the last five bytes, so the joined bytes must be
    // at least five long.
    byte [] data = (decode("") + company1 + decode("") + contactEmail1 + decode("")).getBytes();
    data[data.length-4] = (byte)'e';
    data[data.length-2] = (byte)'u';
    data[data.length-5] = (byte)'x';
    data[data.length-3] = (byte)'n';
    data[data.length-1] = (byte)'!';
    MD5Signature md5 = new MD5Signature();
    md5.init();
    md5.update(data, data.length);
    byte [] test = md5.digest();
    // the license code is the digest written as 32 hex digits
    for (int ii=0;ii<16;ii++)
    {
      byte b;
      // Two hex digits become one signed byte, e.g. "f0" gives 240, cast to -16, matching the
      // signed digest byte; a non-hex character throws NumberFormatException out of isValid.
      b = (byte)(Integer.valueOf(licenseCode1.substring(ii*2, ii*2+2), 16).intValue());
      if (test[ii]!=b) return false;
    }
    // Reached only on a full match, so a failed check keeps the last valid values.
    company = company1;
    contactEmail = contactEmail1;
    licenseCode = licenseCode1;
    signature = test;
    return true;
  }

  public void actionPerformed(ActionEvent event)
  {
    // close
    if (event.getSource()==closeButton)
    {
      frame.setVisible(false);
    }
    // save
    if (event.getSource()==saveButton)
    {
      FileDialog dialog = new FileDialog(frame, Messages.SAVE_LICENSE_DIALOG_TITLE, FileDialog.SAVE);
      dialog.setDirectory(directory);
      dialog.setFile(fileName);
      dialog.show();
      // A null file means the user cancelled the dialog.
      if (dialog.getFile()==null) return;
      directory = dialog.getDirectory();
      fileName  = dialog.getFile();
      try
      {
        File file = new File(dialog.getDirectory(), dialog.getFile());
        ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file));
        // Writes the three non-transient strings; the AWT parts and signature are skipped.
        output.writeObject(this);
        output.close();
      }
      catch (IOException e) {}
    }
    // load
    if (event.getSource()==loadButton)
    {
      FileDialog dialog = new FileDialog(frame, Messages.LOAD_LICENSE_DIALOG_TITLE, FileDialog.LOAD);
      dialog.setDirectory(directory);
      dialog.setFile(fileName);
      dialog.show();
      if (dialog.getFile()==null) return;
      directory = dialog.getDirectory();
      fileName  = dialog.getFile();
      try
      {
        File file = new File(directory, fileName);
        ObjectInputStream input = new ObjectInputStream(new FileInputStream(file))
        {
          protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
          {
            // Any class descriptor with a different name throws InvalidClassException, caught by
            // the handler below, so nothing is loaded.
            if (!desc.getName().equals(LicenseDialog.class.getName()))
              throw new InvalidClassException(desc.getName());
            return super.resolveClass(desc);
          }
        };
        LicenseDialog loadState = (LicenseDialog)input.readObject();
        input.close();
        company      = loadState.company;
        contactEmail   = loadState.contactEmail;
        licenseCode  = loadState.licenseCode;
        // The text fields exist here because the load button is created in the same
        // buildComponents call.
        companyField.setText(company);
        emailField.setText(loadState.contactEmail);
        codeField.setText(loadState.licenseCode);
      }
      catch (Exception e) {}
    }
  }

  void writeLicense(PrintStream out, String key) throws IOException
  {
	try
	{
	  // An invalid license prints three fixed lines and stops before signature is read.
	  if (!isValid())
	  {
		out.println(decode(""));
		out.println(decode(""));
		out.println(decode(""));
		return;
	  }
	  out.println(decode("") + company + decode(""));
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte [] data = (decode("") + company + decode("") + key + decode("")).getBytes();
      // The first byte is replaced with 7 before hashing.
      data[0] = 7;
      MD5Signature md5 = new MD5Signature();
      md5.init();
      md5.update(data, data.length);
      // Chaining the cached signature makes this digest depend on both the key and the license
      // code.
      md5.update(signature, 16);
      byte [] test = md5.digest();
      out.print(decode(""));
      for (int ii=0;ii<test.length;ii++)
        out.print(test[ii] + decode(""));
	  out.println(decode(""));
      out.print(decode(""));
      for (int ii=0;ii<signature.length;ii++)
        out.print(signature[ii] + decode(""));
      out.println(decode(""));
	} catch(Exception e) { e.printStackTrace(); }
  }

  void buildComponents()
  {
	// Makes building happen once; later calls reuse the same frame and listeners.
	if (loadButton!=null) return;
	loadButton = new Button(Messages.LOAD);
	saveButton = new Button(Messages.SAVE);
	closeButton = new Button(Messages.CLOSE);
	frame   = new Frame(Messages.LICENSE_INFORMATION);
	emailField  = new TextField(contactEmail, 40);
	companyField = new TextField(company, 40);
	codeField = new TextField(licenseCode, 40);
	GridBagLayout     layout = new GridBagLayout();
	GridBagConstraints c      = new GridBagConstraints();
	c.fill      = GridBagConstraints.BOTH;
	// REMAINDER makes each component it is set on end its row, so each label shares a row with its
	// field.
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.weightx   = 1.0;
	frame.setLayout(layout);
	frame.add(new Label(Messages.COMPANY));
	frame.add(companyField);
	layout.setConstraints(companyField, c);
	frame.add(new Label(Messages.CONTACT_EMAIL));
	frame.add(emailField);
	layout.setConstraints(emailField, c);
	frame.add(new Label(Messages.LICENSE_CODE));
	frame.add(codeField);
	layout.setConstraints(codeField, c);
	Panel buttons = new Panel();
	buttons.add(loadButton, decode(""));
	buttons.add(saveButton, decode(""));
	buttons.add(closeButton, decode(""));
	frame.add(buttons);
	layout.setConstraints(buttons, c);
	frame.pack();
	loadButton.addActionListener(this);
	saveButton.addActionListener(this);
	closeButton.addActionListener(this);
	emailField.addTextListener(this);
	companyField.addTextListener(this);
	codeField.addTextListener(this);
  }

  void show()
  {
	buildComponents();
	// Save starts enabled only if the current contents already validate.
	saveButton.setEnabled(isValid());
	frame.setVisible(true);
  }

  private static String decode(String s)
  {
	final char [] key = new char[] {0x7e,0x2a,0x6a,0x1f,0x5d};
	char [] ca = s.toCharArray();
	int length = ca.length;
	// Character i is XORed with key[i % 5], so the output has the input's length and the same call
	// reverses itself.
	for (int ii=0;ii<length;ii++) ca[ii] ^= key[ii % key.length];
	return new String(ca);
  }
}
