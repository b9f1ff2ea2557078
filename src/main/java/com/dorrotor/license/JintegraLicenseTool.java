/*
 * A command-line tool that lists, adds or strips a license entry in a jar library. main builds the
 * tool, and runCommand picks a command by comparing args[0] against decoded command names. Listing
 * loads licenses through JintegraLicenseManager and reads them back from Container. Adding goes
 * checkAndRepack → addEntry → copyFile, and stripping goes repackJar → copyFile; both write a
 * temporary jar beside the target, which copyFile copies back over it and then deletes. Every
 * message, property, file and entry name passes through decode at runtime, and most methods branch
 * on LicenseException.flowFlag, read once into a local.
 */
package com.dorrotor.license;

import com.lantelio.jintegra.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

/**
 * The instance itself is passed to SecureVector.size and elementAt while licenses are listed in
 * runCommand.
 */
public class JintegraLicenseTool implements Checkable {

	protected static final String textA = 
        "";
	protected static final String textB = 
        "";
	protected static final String textC = 
        "";
	protected static final String textD = 
        "";
	protected static final String textE = 
        "";
	protected static final String textF = 
        "";
	protected static final String textG = 
        "";
	protected static final String textH = 
        "";
	protected static final String textI = 
        "";
	protected static final String textJ = 
        "";
	protected static final String textK = 
        "";
	protected static final String textL = 
        "";
	protected static final String textM = 
        "";
	protected static final String textN = 
        "";
	protected static final String textO = 
        "";
	protected static final String textP = 
        "";
	protected static final String textQ = 
        "";
	protected static final String textR = 
        "";
	protected static final String textS = 
        "";
	protected static final String textT = 
        "";
	protected static final String textU = 
        "";
	protected static final String textV =
        "";
	protected static final String textW =
        "";
	protected static final String textX = 
        "";

	/* Private internal class used as a single token for parsing the library file */
	private class ProdSnippetInfo {
		/**
		 * One product block of the library text file, filled line by line in updateLicenseFile;
		 * each field holds the source line with a decoded prefix put in front, and endLine closes
		 * the block.
		 */
		String keyLine, secondLine, thirdLine, fourthLine, endLine;
		/**
		 * Set once the block has been written in place of a matching block during the rewrite
		 * pass, so the append pass at an end marker skips it.
		 */
		boolean written;
	}
	
	/* Directory taken from a system property; the license file is extracted there */
	protected String baseDir;

	protected JintegraLicenseTool() {
		// The property name is decoded at runtime; if the property is unset, baseDir is null and
		// extractEntry builds its output path from that null.
		baseDir = System.getProperties().getProperty(decode(""));
	}

	/* Run command :: holds all commands */
	protected void run(String[] args) {

		runCommand(args);
	}

	private void runCommand(String[] args) {
		// Read once, so the whole method follows one path; each branch guarded by !test is the
		// path taken while the flag is clear.
		boolean test = LicenseException.flowFlag;

		// Print usage if no arguments were given
		int len = args.length;
		
    if (!test) {
        if (len == 0) {
            System.err.println(decode(""));
            return;
        }
        // len is reused as a match flag: 1 when args[0] equals the decoded command name, 0
        // otherwise, so each block below tests the next command in turn.
        len = args[0].equals(decode("")) ? 1 : 0;
    }
		
    if (!test) {
        if (len != 0) {
            // First command: after the version banner, confirm that a library jar carries the
            // license entry, then list the loaded licenses.
            printVersion();

            // Check that the library holds a license entry before listing licenses
            boolean valid = args.length != 0;
            checked: {
                if (!test) {
                    // With exactly two arguments args[1] names the jar; if it has the entry, the
                    // labeled break skips the default-jar checks and goes straight to listing,
                    // otherwise an error is printed and the method returns.
                    if (args.length == 2) { 
                        System.err.println(decode("") + args[1] + decode(""));
                        if (!test) {
                            if (hasLicenseEntry(args[1])) {
                                break checked;
                            }
                            System.err.println(decode("") + args[1] + "");
                            System.err.println(decode(""));
                        }
                        return;
                    }
                    // Without an explicit jar, a default decoded jar name is checked first; if it
                    // lacks the entry the errors below are printed.
                    System.err.println(decode(""));
                    valid = hasLicenseEntry(decode(""));
                }
                if (!test) {
                    if (!valid) {
                        // Display error messages and leave
                        System.err.println(decode(""));
                        System.err.println(decode(""));
                        return;
                    }
                    System.err.println(decode(""));
                    if (test) {
                        return;
                    }
                    // A second decoded jar name is checked next; only if this one also lacks the
                    // entry does the method print errors and return.
                    valid = hasLicenseEntry(decode(""));
                }
                if (!valid) {
                    System.err.println(decode(""));
                    System.err.println(decode(""));
                    return;
                }
            }
            // Load and list the licenses
            try {
                // loadLicense must run first so the SecureVector can be read from Container under
                // the decoded key; a missing value or a wrong type throws and lands in the catch,
                // which exits.
                new JintegraLicenseManager().loadLicense();
                SecureVector temp = (SecureVector) Container.getValue(decode(""));
                System.err.println();
                System.err.println(decode(""));
                System.err.println(decode(""));

                // Display licenses
                int x = 0;
                boolean checkBound = !test;
                // The loop alternates between a bound check and a print step, toggled by
                // checkBound; with two licenses it checks 0, prints 0, checks 1, prints 1, then
                // checks 2 and returns.
                while (true) {
                    if (checkBound) {
                        if (x >= temp.size(this)) {
                            return;
                        }
                        checkBound = false;
                    } else {
                        printLicense((JintegraProductSpecificLicenseImpl) temp.elementAt(this, x));
                        System.err.println(decode(""));
                        x++;
                        checkBound = true;
                    }
                }
            } catch (Exception e1) {
                System.err.println(decode(""));
                System.err.println(decode(""));
                System.exit(0);
                if (!test) {
                    return;
                }
            }
        }
        // Test for the next command name.
        len = args[0].equals(decode("")) ? 1 : 0;
    }
    
    if (!test) {
        if (len != 0) {
            // Second command: it only prints two decoded messages and returns.
            System.err.println(decode(""));
            System.err.println(decode(""));
            if (!test) {
                return;
            }
        }
        len = args[0].equals(decode("")) ? 1 : 0;
    }

    // Nested labeled blocks stand in for a jump table: breaking reportFailure with failure set
    // prints that exception at the end, and breaking knownCommand reaches the unknown-command
    // message.
    knownCommand: {
        Exception failure;
        reportFailure: {
            repackDefault: {
                repackArgs: {
                    checkCommand: {
                        if (!test) {
                            // Third command: prints two decoded messages and returns.
                            if (len != 0) {
                                System.err.println(decode(""));
                                System.err.println(decode(""));
                                if (!test) {
                                    return;
                                }
                            }
                            // Fourth command, checked next: add the license entry to a jar.
                            len = args[0].equals(decode("")) ? 1 : 0;
                            if (test) {
                                break checkCommand;
                            }
                        }

                        /*
                         * Re-pack jar file with the license entry
                         */
                        if (len != 0) {
                            try {
                                printVersion();
                                System.err.println(decode(""));

                                // Process a string argument
                                if (!test) {
                                    // With two arguments only args[1] is repacked, the extracted
                                    // temporary file is deleted and the method returns.
                                    if (args.length == 2) {
                                        System.err.println(decode("") + args[1] + decode(""));
                                        checkAndRepack(args[1]);  // Check and repack
                                        if (!test) {
                                            deleteTempFile();
                                            System.err.println(decode(""));
                                            return;
                                        }
                                    }
                                    System.err.println(decode(""));
                                    checkAndRepack(decode(""));
                                    System.err.println(decode(""));
                                }

                                // Check and repack with default parameter
                                checkAndRepack(decode(""));
                                deleteTempFile();
                                System.err.println(decode(""));
                                return;
                            } catch (Exception e1) {
                                // Any failure while adding the entry is reported with its stack
                                // trace; the method then returns without an exit status.
                                System.err.println(decode("") + e1.getMessage());
                                e1.printStackTrace();
                                if (!test) {
                                    return;
                                }
                            }
                        }
                        // Fifth command: strip the license entry from a jar.
                        len = args[0].equals(decode("")) ? 1 : 0;
                        if (test) {
                            break repackArgs;
                        }
                    }
                    // No command name matched, so control skips to the unknown-command message.
                    if (len == 0) {
                        break knownCommand;
                    }
                    try {
                        printVersion();
                        System.err.println(decode(""));
                        if (test) {
                            break repackDefault;
                        }
                        // len now holds the argument count for the two-argument test below, no
                        // longer a match flag.
                        len = args.length;
                    } catch (Exception e1) {
                        failure = e1;
                        break reportFailure;
                    }
                }
                try {
                    // Process string argument
                    if (len == 2) {
                        System.err.println(decode("") + args[1] + decode(""));
                        repackJar(args[1]);
                        if (!test) {
                            return;
                        }
                    }
                    System.err.println(decode(""));
                    repackJar(decode(""));
                    System.err.println(decode(""));
                } catch (Exception e1) {
                    failure = e1;
                    break reportFailure;
                }
            }
            try {
                repackJar(decode(""));
                return;
            } catch (Exception e1) {
                failure = e1;
            }
        }
        // Every path that breaks out to reportFailure assigns failure first, so it is definitely
        // set here.
        System.err.println(decode("") + failure.getMessage());
        failure.printStackTrace();
        if (!test) {
            return;
        }
    }
    // Reached only when args[0] equals none of the decoded command names.
    System.err.println(decode("") + args[0]);
    System.err.println(decode("")); 	}


	/* Helper methods */
	private void printLicense(JintegraProductSpecificLicenseImpl license) {
		// Prints each field of one license, reading the nested licenseData for term, type and
		// expiry.
		System.err.println(decode("") + license.productName);
		System.err.println(decode("") + license.licenseData.licenseTerm);
		System.err.println(decode("") + Version.getVersion());
		System.err.println(decode("") + license.productVersion);
		System.err.println(decode("") + license.licenseDate);
		System.err.println(decode("") + license.licenseData.licenseType);
		// Only for one decoded license type are the count and the expiry test printed.
		if (license.licenseData.licenseType.equals(decode(""))) {
			System.err.println(decode("") + license.count + decode(""));
			if (isExpired(license.licenseData.expirationDate, license.count)) {
				System.err.println(decode(""));
			}
		}
		// Display date in long format
		Date date = new Date(Long.parseLong(license.licenseData.expirationDate));
		System.err.println(decode("") + DateFormat.getDateInstance(DateFormat.LONG).format(date));
	}

	private void printVersion() {
		System.err.println(decode("") + Version.getVersion() + decode(""));
	}

	/**
	 * Compares the seconds elapsed since the given epoch-millisecond string with count days; an
	 * unparseable string counts as expired.
	 */
	private boolean isExpired(String timeInserted, int count) {
		try {
			Date date = new Date(Long.parseLong(timeInserted));
			long time = new Date().getTime() - date.getTime();
			// Example: count 30 gives 2,592,000 seconds, so a timestamp 31 days old (2,678,400
			// seconds) is expired; the day product is computed in int, so it stays exact only up
			// to 24,855 days.
			if ( ( time/1000L) > (count * 24*60*60)) {
				return true;
			}
		} catch (NumberFormatException e) {
			return true;
		}
		return false;
	}

	public static void main(String[] args) {

		// Any exception escaping run is printed with its stack trace; main itself sets no exit
		// status.
		try {
			JintegraLicenseTool tool = new JintegraLicenseTool();

			/* Run method */
			tool.run(args);
			tool = null;
		} catch (Exception e) {
			System.err.println(decode(""));
			System.err.println(decode("") + e.getMessage());
			e.printStackTrace();
		}
	}
	
	private void removeLicense(String student) throws FileNotFoundException, IOException {
		// Deletes one named block from the library text file by copying every other line into a
		// temporary file and swapping the files.
		boolean test = LicenseException.flowFlag;

		// Find directory where library file is located
	   	String libDirectory = JintegraHelpers.locateDirectory(decode(""));
    	if (!test) {
    		if (null == libDirectory) {
    		    System.err.println(decode(""));
    		    System.err.println(decode(""));
    		    System.exit(0);
    		}
    	} else {
    		System.exit(0);
    	}
    	
    	// The line that opens the block is built from the student argument wrapped in decoded text
    	// and must match a whole line exactly.
    	String studentName = decode("") + student + "" + decode("");
    	File libFile = new File(libDirectory + JintegraHelpers.fileSeparator + decode(""));
    	FileInputStream fis = new FileInputStream(libFile);
    	BufferedInputStream bis = new BufferedInputStream(fis);
    	BufferedReader br = new BufferedReader(new InputStreamReader(bis));

    	File tempFile = new File(libDirectory + JintegraHelpers.fileSeparator + decode(""));
    	boolean bFileExists = tempFile.exists();
    	if (!test) {
    		if (bFileExists) {
    			tempFile.delete();
    		}
    		// The temporary file is always recreated empty while the flag is clear, so leftovers
    		// from an earlier run never reach the output.
    		tempFile.createNewFile();	
    	}
    	FileOutputStream fos = new FileOutputStream(tempFile);
    	BufferedOutputStream bos = new BufferedOutputStream(fos);
    	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(bos));
    	
    	boolean keepLine, removed;
    	keepLine = true;
    	removed = false; 
    	String line = null;
    	// Lines from a matching opening line through the next decoded end-marker line, both
    	// inclusive, are dropped; every match is removed, and without an end marker all lines
    	// after the match are dropped.
    	while(null != (line = br.readLine())) {
    		boolean studentFound = line.equals(studentName);
    		if (!test) {
        		if (studentFound) {
        			removed = true;
        			keepLine = false;
        		}
        		// From here on the flag tells whether the line is copied
        		studentFound = keepLine;
    		}
    		// studentFound now means keep this line: it takes keepLine's value before the
    		// end-marker test, so the marker line itself is still skipped.
    		if (studentFound) {
    			line += "\n";
    			bw.write(line, 0, line.length());
    		}
    		if (keepLine) {
    			continue;
    		}
    		// Skip lines until the end marker of the removed block
    		if (line.equals(decode(""))) {
    			keepLine = true;
    		}
    	} 

    	bw.flush();
    	br.close();  bis.close();  fis.close(); 
    	fos.close(); bos.close();  bw.close();
    	br=null; bis=null; fis=null; 
    	fos=null; bos=null; bw=null;
    	System.gc();
    	
    	libFile.delete();
    	tempFile.renameTo(libFile);
    	// With the flag clear, a removal prints a message and returns normally, while a name that
    	// was not found prints errors and exits with status 0.
    	int err = removed ? 1 : 0;
    	if (!test) {
    		if (removed) {
    			System.err.println(decode("") + student + decode(""));
    			return;
    		}
    		System.err.println(decode("") + student + decode(""));
    		System.err.println(decode(""));
    		err = 0;
    	}
    	System.exit(err);
	}
	
	private void updateLicenseFile() throws FileNotFoundException, IOException {
		// Rewrites the library text file in two passes: the first collects product blocks into
		// checkVector, and the second copies the file to a temporary one, putting collected blocks
		// in place of matching ones.
		boolean test = LicenseException.flowFlag;
		String libDirectory = null;
		String checkLineR = null;
		
    	/*
    	 *  Find directory where library file is located
    	 */
	   	libDirectory = JintegraHelpers.locateDirectory(decode(""));
    	if (!test) {
    		if (null == libDirectory) {
    		    System.err.println(decode(""));
    		    System.err.println(decode(""));
    		    System.exit(0);
    		}
    	} else {
    		System.exit(0);
    	}
    	
    	Vector checkVector = new Vector();
    	
    	// The file is required; if it is missing the method prints three messages and exits with
    	// status 0.
    	File libFile = new File(libDirectory + JintegraHelpers.fileSeparator + decode(""));
    	boolean bFileExists = libFile.exists();
    	if (!test) {
    		if (!bFileExists) {
    		    System.err.println(decode(""));
    		    System.err.println(decode(""));
     		    System.err.println(decode(""));
      		    System.exit(0);
    		}
    	} else {
    		System.exit(bFileExists ? 1 : 0);
    	}
    	FileInputStream fis = new FileInputStream(libFile);
    	BufferedInputStream bis = new BufferedInputStream(fis);
    	BufferedReader br = new BufferedReader(new InputStreamReader(bis));

    	// Collect the product blocks of the library file into the vector
    	int countLine = 1;
    	String line = null;
    	boolean noEntries = true;
    	// The block in progress; it is added to checkVector at the end-marker line and replaced
    	// with a fresh one, so lines after the last marker are never collected.
    	ProdSnippetInfo blocks = new ProdSnippetInfo();

    	do {
    		line = br.readLine();
    		if (null == line) {
    			break;
    		}
    		boolean matches = true;
    		if (!test) {
    			// countLine starts at 1, so this keeps the third line of the file for the check in
    			// the second pass.
    			if (3 == countLine) {
        			checkLineR = line;
    			}
    			// Each field is filled when the line starts with its decoded prefix, as tested by
    			// hasPrefix; one line can fill several fields if prefixes overlap, and any key
    			// line clears noEntries.
    			matches = hasPrefix(decode(""), line);
    			if (matches) {
        			blocks.keyLine = decode("") + line;
        			noEntries = false;
    			}
    			matches = hasPrefix(decode(""), line);
    		}
    		if (matches) {
    			blocks.secondLine = decode("") + line;
    		}
    		matches = hasPrefix(decode(""), line);
    		if (!test) {
    			if (matches) {
        			blocks.thirdLine = decode("") + line;
    			}
    			matches = hasPrefix(decode(""), line);
    			if (matches) {
        			blocks.fourthLine = decode("") + line;
    			}
    			matches = line.equals(decode(""));
    		}
    		// The end marker must equal the line exactly; only then is the block stored, even if
    		// some of its fields are still null.
    		if (matches) {
    			blocks.endLine = decode("") + line;
    			checkVector.addElement(blocks);
    			blocks = new ProdSnippetInfo();
    		}
    		countLine++;
    	} while (!test);
    	
    	// Leave if no product block was found
    	if (!test) {
    		if (noEntries) {
    		    System.err.println(decode(""));
    		    System.err.println(decode(""));
     		    System.err.println(decode(""));
      		    System.exit(0);
    		}
    	} else {
    		System.exit(noEntries ? 1 : 0);
    	}
    	
    	/*
    	 * Rewrite the library file with the collected blocks
    	 */
	   	libDirectory = JintegraHelpers.locateDirectory(decode(""));
    	if (!test) {
    		if (null == libDirectory) {
    		    System.err.println(decode("")); 
    		    System.err.println(decode(""));
     		    System.exit(0);
    		}
    	} else {
    		System.exit(0);
    	}
    	libFile = new File(libDirectory + JintegraHelpers.fileSeparator + decode(""));
    	
    	FileInputStream srcFis = new FileInputStream(libFile);
    	BufferedInputStream srcBis = new BufferedInputStream(srcFis);
    	BufferedReader srcBr = new BufferedReader(new InputStreamReader(srcBis));

    	File tempFile = new File(libDirectory + JintegraHelpers.fileSeparator + decode(""));
    	bFileExists = tempFile.exists();
    	if (!test) {
    		if (bFileExists) {
    			tempFile.delete();
    		}
    		tempFile.createNewFile();	
    	}
    	FileOutputStream fos = new FileOutputStream(tempFile);
    	BufferedOutputStream bos = new BufferedOutputStream(fos);
    	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(bos));
    	
    	boolean copyLine = true;
    	boolean rewriteComplete = false;
    	countLine = 1;
    	
    	// Second pass over the file: each line is copied unless it belongs to a block being
    	// replaced.
    	do {
    		line = srcBr.readLine();
    		if (null == line) {
    			break;
    		}
    		boolean matches = true;
    		copyCheck: {
    			markerCheck: {
    				prefixCheck: {
    					if (!test) {
    						// The ninth line must equal the third line saved in the first pass; on
    						// a mismatch the temporary file is closed and deleted and the process
    						// exits with status 0 before the library file is touched.
    						if (9 == countLine) {
    							// Line 9 has to equal line 3 of the file read before
    							matches = line.equals(checkLineR);
    							if (!test) {
    								if (!matches) {
    									System.err.println(decode(""));
    									System.err.println(decode(""));
    									System.err.println(decode(""));
    									System.err.println(decode(""));
    									System.err.println(decode(""));
    									bw.flush();
    									fos.close();  bos.close();  bw.close();
    									bw=null; bos=null; fos=null;
    									System.gc();
    									tempFile.delete();
    									System.exit(0);
    								}
    								matches = hasPrefix(decode(""), line);
    							}
    						} else {
    							matches = hasPrefix(decode(""), line);
    						}
    						if (test) {
    							break prefixCheck;
    						}
    					}
    					// For a key-prefixed line, every collected block whose keyLine equals it
    					// is written out in full, and copyLine turns false so the original lines
    					// are skipped until their end marker.
    					if (matches) {
    						// Replace the old block by the collected one with the same first line
    						int offsetLoc = 0;
    						boolean checkBound = !test;
    						while (true) {
    							if (checkBound) {
    								if (offsetLoc >= checkVector.size()) {
    									break;
    								}
    								checkBound = false;
    							} else {
    								ProdSnippetInfo found = (ProdSnippetInfo) checkVector.elementAt(offsetLoc);
    								// keyLine holds a decoded prefix plus the collected line, so a
    								// replacement needs the current line to equal that whole
    								// string.
    								boolean expStartCompare = found.keyLine.equals(line);
    								writeBlock: {
    									if (!test) {
    										if (!expStartCompare) {
    											break writeBlock;
    										}
    										rewriteComplete = true;
    										expStartCompare = false;
    									}
    									copyLine = expStartCompare;
    									found.keyLine += "\n";
    									found.secondLine += "\n";
    									found.thirdLine += "\n";
    									found.fourthLine += "\n";
    									found.endLine += "\n";
    									bw.write(found.keyLine, 0, found.keyLine.length());
    									bw.write(found.secondLine, 0, found.secondLine.length());
    									bw.write(found.thirdLine, 0, found.thirdLine.length());
    									bw.write(found.fourthLine, 0, found.fourthLine.length());
    									bw.write(found.endLine, 0, found.endLine.length());

    									// Flag that entire section was added
    									found.written = true;
    								}
    								offsetLoc++;
    								checkBound = true;
    							}
    						}
    					}
    					// At the end-marker line, if no block has been replaced yet, all collected
    					// blocks not yet written are appended before the marker is copied.
    					matches = line.equals(decode(""));
    					if (test) {
    						break markerCheck;
    					}
    				}
    				if (matches) {
    					// rewriteComplete stays false until the first replacement, so every end
    					// marker met before then triggers the append pass, and that pass does not
    					// set written.
    					matches = rewriteComplete;
    					if (test) {
    						break markerCheck;
    					}
    					if (!matches) {
    						// No block was replaced: append all blocks not yet written
    						int findList = 0;
    						boolean checkBound = !test;
    						while (true) {
    							if (checkBound) {
    								if (findList >= checkVector.size()) {
    									break;
    								}
    								checkBound = false;
    							} else {
    								ProdSnippetInfo pending = (ProdSnippetInfo) checkVector.elementAt(findList);
    								if (!test) {
    									if (!pending.written) {
    										pending.keyLine += "\n";
    										pending.secondLine += "\n";
    										pending.thirdLine += "\n";
    										pending.fourthLine += "\n";
    										pending.endLine += "\n";
    										bw.write(pending.keyLine, 0, pending.keyLine.length());
    										bw.write(pending.secondLine, 0, pending.secondLine.length());
    										bw.write(pending.thirdLine, 0, pending.thirdLine.length());
    										bw.write(pending.fourthLine, 0, pending.fourthLine.length());
    										bw.write(pending.endLine, 0, pending.endLine.length());
    									}
    								} else {
    									bw.write(pending.endLine, 0, pending.endLine.length());
    								}
    								findList++;
    								checkBound = true;
    							}
    						}
    					}
    				}
    				// Lines of a block being replaced are skipped here because copyLine is false.
    				matches = copyLine;
    				if (test) {
    					break copyCheck;
    				}
    			}
    			if (matches) {
    				line += "\n";
    				bw.write(line, 0, line.length());
    			}
    			matches = copyLine;
    		}
    		// Resume copying after the end marker of a replaced block
    		resumeCheck: {
    			// When copying was off, reaching the end marker turns it back on, so the marker of
    			// a replaced block is dropped and the next line is copied.
    			if (!test) {
    				if (matches) {
    					break resumeCheck;
    				}
    				matches = line.equals(decode(""));
    			}
    			if (!test) {
    				if (matches) {
    					copyLine = true;
    				}
    			} else {
    				copyLine = matches;
    			}
    		}
    		countLine++;
    	} while (!test);

    	// All three stream stacks are closed before the swap, including the reader from the first
    	// pass.
    	bw.flush();
    	srcBr.close();  srcBis.close();  srcFis.close(); 
    	fos.close(); bos.close();  bw.close();
    	br.close();  bis.close();  fis.close(); 
    	srcBr=null; srcBis=null; srcFis=null; 
    	fos=null; bos=null; bw=null;
    	br=null; bis=null; fis=null; 
    	System.gc();
    	
    	// The original file is deleted and the temporary file renamed to its name; neither boolean
    	// result is checked.
    	libFile.delete();
    	tempFile.renameTo(libFile);
	}

	private boolean hasPrefix(String truncAt, String shortBuf) {
		// True only when shortBuf is strictly longer than the prefix and starts with it: with
		// prefix "ab", "ab" gives false and "abc" gives true.
		if(truncAt.length() >= shortBuf.length()) {
			return false;
		}
		shortBuf.substring(0,truncAt.length());
		if(shortBuf.substring(0,truncAt.length()).equals(truncAt)) {
			return true;
		}
		return false;	   	
	}
	
    private void extractEntry(String source) throws Exception {

       try {
	    	// A jar that cannot be found prints messages and exits with status 0 instead of
	    	// throwing.
	    	String rootDirectory = JintegraHelpers.locateFile(source);
	    	if (rootDirectory == null) {
	    		System.err.println(decode("") + source + decode(""));
	    		System.err.println(decode("") + source + decode(""));
	    		System.err.println(decode(""));
	    		System.err.println(decode(""));
	    		System.exit(0);
	    	}
       		File sourcejar = new File(rootDirectory);  // Create source jar file

	     	JarFile jf_old = new JarFile(sourcejar); 
            JarEntry je = jf_old.getJarEntry(decode(""));  
            if (je == null) {
       			System.err.println(decode("") + source);
           		System.err.println(decode(""));
           		System.err.println(decode(""));
          		System.exit(0);
            }
            
            // The entry's bytes are copied in 1024-byte chunks to a decoded file name under
            // baseDir, overwriting any file of that name.
            File fileToOpen = new File(baseDir + JintegraHelpers.fileSeparator + decode(""));  
    		FileOutputStream stream = new FileOutputStream(fileToOpen);

			InputStream source2 = jf_old.getInputStream(je);	        
	        byte[] buffer = new byte[1024];
	        int res;
	        while ((res = source2.read(buffer)) != -1)
	            stream.write(buffer, 0, res);
	        jf_old.close();  jf_old=null;
	        source2.close(); source2=null;
	        stream.flush();  stream.close(); stream = null;
        } catch (Exception e) {
             // Exceptions are rethrown unchanged; the streams opened above are closed only on the
             // success path.
             throw e;
        }
    }	

    private void cleanup() {

    	// Each of two decoded file names is located and deleted if present; a null location means
    	// there is nothing to delete.
    	String libExists = JintegraHelpers.locateFile(decode(""));
    	if(libExists != null) {
    		File fileToDelete = new File(libExists);
    		if(fileToDelete.exists()) {
    			fileToDelete.delete();
    		}
    	}
    	libExists = JintegraHelpers.locateFile(decode("")); 
    	if(libExists != null) {
    		File fileToDelete = new File(libExists);
    		if(fileToDelete.exists()) {
    			fileToDelete.delete();
    		}
    	}
    }
       
    private void deleteTempFile() {
     	// Deletes the one temporary file the repack commands leave behind, if it can be located.
     	String libExists = JintegraHelpers.locateFile(decode(""));
    	if(libExists != null) {
    		File fileToDelete = new File(libExists);
    		if(fileToDelete.exists()) {
    			fileToDelete.delete();
    		}
    	}
    }
    
    private void checkAndRepack(String target) throws Exception {

    	try {
	    	// A jar that already has the license entry is refused with a message and exit status
	    	// 0, so the entry is never added twice.
	    	if(hasLicenseEntry(target)) {
				System.err.println(decode("") + target);
	   			System.err.println(decode(""));
	   			System.exit(0);
	   		}
    		addEntry(target);
     	} catch (ZipException e) {
    		// A ZipException, for example from a file that is not a valid jar, gets an extra
    		// message naming the target before it is rethrown.
    		System.err.print(decode("") + target + decode(""));
   			System.err.println(decode(""));
   			throw e;   	       
   	    } catch (Exception e) {
   	    	throw e; 
    	}
    }

    private boolean hasLicenseEntry(String target) {
    	try {
	    	// Returns true only when the jar can be opened and holds the decoded entry; any
	    	// exception gives false, while a jar that cannot be located exits with status 0.
	    	String rootDirectory = JintegraHelpers.locateFile(target);
	    	if (rootDirectory == null) {
	    		System.err.println(decode("") + target + decode(""));
	    		System.err.println(decode("") + target + decode(""));
	    		System.exit(0);
	    	}
       		File sourcejar = new File(rootDirectory);  // Create source file

	     	JarFile jf_old = new JarFile(sourcejar); 
            JarEntry je = jf_old.getJarEntry(decode(""));  
            if (je == null) {
            	return false;
            }
	    	return true;
		} catch (Exception e) {
			return false;
		}
    }
    private void addEntry(String target) throws Exception {
		boolean test = LicenseException.flowFlag;

		try {
        		System.gc();

        		// With the flag set the method exits at once; otherwise the target jar and the
        		// license file must both be located, or it exits with status 0.
        		String rootDirectory = JintegraHelpers.locateFile(target);    	
            	if(!test) {
            		if (rootDirectory==null) {
                		System.err.println(decode("") + target + decode(""));
                   		System.err.println(decode("") + target + decode(""));
                   		System.exit(0);
                	}
            	} else {
               		System.exit(0);
               	}
               	File sourceFile = new File(rootDirectory);
                // The new jar goes beside the target under its path plus a decoded suffix;
                // copyFile later locates it by the same suffix.
                File destFile = new File(rootDirectory + decode(""));

                String libDirectory = JintegraHelpers.locateFile(decode(""));
            	if(!test) {
            		if (null == libDirectory) {
            		    System.err.println(decode(""));
             		    System.err.println(decode(""));
              		    System.exit(0);
            		}
            	} else {
               		System.exit(0);
               	}
            	File licenseFile = new File(libDirectory);
                JarFile jf = new JarFile(sourceFile);

                jf.getManifest();

                JarOutputStream jos = new JarOutputStream(new FileOutputStream(destFile));

                byte[] buffer = new byte[1024];

                // Write the license file as the first entry of the new library file
				InputStream lis = new FileInputStream(licenseFile);
                JarEntry license = new JarEntry(decode(""));
                jos.putNextEntry(license);
                int ires2;
                while ((ires2 = lis.read(buffer)) != -1) {
				   jos.write(buffer, 0, ires2);
                  }
                lis.close();

                // Add the rest of the files in the original library file
                Enumeration enum1 = jf.entries();
                while (enum1.hasMoreElements()) {
                	ZipEntry ze = (JarEntry)enum1.nextElement();
                	// An existing entry with this decoded name is skipped so the new license entry
                	// is not duplicated; each other entry keeps its original metadata.
                	if (!ze.getName().equals(decode(""))) {
                		InputStream instream  = jf.getInputStream(ze);
                		jos.putNextEntry(ze);
                		while ((ires2 = instream.read(buffer)) != -1) {
                			jos.write(buffer, 0, ires2);
                		}
                	}
                }
                // Closing the JarOutputStream finishes the new jar; only then can it be copied
                // over the target.
                jos.close();
				if(!test) {
                    jf.close();						
					jf=null;
					jos=null;
					buffer=null;
					enum1=null;
				
	                copyFile(target);  // Copy new lib over the old
                    return;
                }
		} catch (Exception e) {
			throw e;
		}
    }

    private void copyFile(String target) throws Exception {
		try {
        		System.gc();

				// Both paths must be locatable: the target and the temporary jar named by the
				// target plus the decoded suffix.
				String filename = JintegraHelpers.locateFile(target);
	  		 	String tmpFile = JintegraHelpers.locateFile(target + decode(""));
				
				FileInputStream inFile = new FileInputStream(tmpFile);
				FileOutputStream outFile = new FileOutputStream(filename);
				byte[] buffer = new byte[1024];
				int res;
				// The target is overwritten in place by a byte copy rather than a rename, then the
				// temporary jar is deleted.
				while ((res = inFile.read(buffer)) != -1)
		            outFile.write(buffer, 0, res);
		        inFile.close();
		        inFile=null; outFile.close(); outFile=null;
		        System.gc();
			
	    		File fileToDelete = new File(tmpFile);	
	    		fileToDelete.delete();
				
		} catch(Exception e) {
			throw e;
		}
    }
    
    private void repackJar(String target) throws Exception {
		boolean test = LicenseException.flowFlag;

		try {
			System.gc();

			// Follows the same steps as addEntry but writes no license entry: only the entry with
			// the decoded name is left out.
			String rootDirectory = JintegraHelpers.locateFile(target);
	     	if(!test) {
	    		if (rootDirectory==null) {
		    		System.err.println(decode("") + target + decode(""));
		    		System.err.println(decode("") + target + decode(""));
		    		System.exit(0);
	    		}
	     	} else {
	    		System.exit(0);
	    	}
	    	
	    	File sourceFile = new File(rootDirectory);

	        JarFile jf = new JarFile(sourceFile);
		 	File destFile = new File(rootDirectory + decode(""));

	    	jf.getManifest();

	    	JarOutputStream jos = new JarOutputStream(new FileOutputStream(destFile));

	    	byte[] buffer = new byte[1024];

	    	// Copy every entry except the one named below
	    	Enumeration enum1 = jf.entries();
	    	while (enum1.hasMoreElements()) {
	    		ZipEntry ze = (JarEntry)enum1.nextElement();
	    		// Every other entry is copied in order with its original metadata in 1024-byte
	    		// chunks.
	    		if (!ze.getName().equals(decode(""))) {
	    			InputStream instream  = jf.getInputStream(ze);
	    			jos.putNextEntry(ze);
	    			int ires2;
	    			while ((ires2 = instream.read(buffer)) != -1) {
	    				jos.write(buffer, 0, ires2);
	    			}
	    		}
	    	}
	        // The stream is closed to complete the jar; while the flag is clear the source jar is
	        // closed and copyFile replaces it.
	        jos.close();
	     	if(!test) {
		        jf.close();
				jf=null;
				jos=null;
				buffer=null;
				enum1=null;
			
		        copyFile(target);  // Copy new lib over the old
		        return;
	        }
			
		} catch (Exception e) {
			throw e;
		}
    }
    
    /**
     * Turns a stored string into its runtime text by applying XOR to each character with one of
     * five constants, chosen by the character's index modulo 5.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++)
        {
            // The five constants repeat in a cycle: index 7 gives 7 % 5 = 2 and uses the third;
            // applying the same XOR twice restores the input.
            chars[i] ^= (char) (int) (i % 5 == 0 ? 78 : i % 5 == 1 ? 62 : i % 5 == 2 ? 60 : i % 5 == 3 ? 62 : 87);
        }
        return new String(chars);
    }

}
