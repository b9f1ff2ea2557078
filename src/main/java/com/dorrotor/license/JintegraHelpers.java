/*
 * Finds license-related files and resources and loads serialized license data into Container. The
 * static initializer sets the debug flag and reads the path and file separators from system
 * properties. findInPath, locateDirectory and locateFile use those separators to walk a delimited
 * search path. Each entry is trimmed by stripExtension and each candidate is tested by opening it.
 * loadLicenseData deserializes serializedData once, so serializedData must be set before the first
 * call. Embedded text is passed through decodeString before use.
 */
package com.dorrotor.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

class JintegraHelpers {
	protected static final String blankA = "";
	protected static final String blankB = "";

	protected static final String blankC = "";

	protected static String pathSeparator;

	protected static String fileSeparator;

	protected static byte[] serializedData;

	private static boolean firstLoad;
	private static boolean debugEnabled;
	private static final String blankI = "";
	private static Hashtable store;

	static {
		pathSeparator = blankA;
		fileSeparator = blankA;
		serializedData = null;
		firstLoad = true;
		debugEnabled = false;
		store = new Hashtable();

		// Any failure here leaves both separators at their blank defaults and debug logging off,
		// because the Throwable is swallowed.
		try {

			// Debug logging is turned on only when this property is present and equals the decoded
			// value.
			String property = System.getProperties().getProperty(decodeString(""));
			if (property != null) {
				if (property.equals(decodeString(""))) {
					debugEnabled = true;
				}
			}

			pathSeparator = System.getProperties().getProperty(decodeString(""));
			fileSeparator = System.getProperties().getProperty(decodeString(""));
		} catch (Throwable thr) {
		}
	}

	/**
	 * The name is stored under one decoded key in both the local store and Container, so lookup
	 * with that key returns the last registered name.
	 */
	protected static void register(String name) {
		store.put(decodeString(""), name);
		Container.put(decodeString(""), name);
	}

	protected static String lookup(String name) {
		return (String) store.get(name);
	}

	/**
	 * The check fails by throwing an unchecked RuntimeException; nothing is returned.
	 */
	protected static void doCheck(boolean pred) {
		boolean value = pred;
		if (!value) {
			throw new RuntimeException(decodeString(""));
		}
	}

	/*
	 * Cuts the text at its first blank (and at a second marker), joins at
	 * most its first two tokens and parses them as an int; 0 if that fails.
	 */
	protected static int parseLeadingInt(String str) {
		boolean flowFlag = LicenseException.flowFlag;
		String s = str;
		int oldPos = 0;
		int n = 0;
		int pos = s.indexOf(" ");
		if (!flowFlag) {
			if (pos > 0) {
				s = s.substring(0, s.indexOf(" "));
			}
			pos = s.indexOf(decodeString(""));
		}
		if (pos > 0) {
			s = s.substring(0, s.indexOf(decodeString("")));
		}

		String lead = "";
		StringTokenizer toks = new StringTokenizer(s, ".");
		boolean checkNext = !flowFlag;
		// For "12.34.5" the loop reads "12", then "34", and parses "1234" once two tokens are
		// joined, returning 1234. A single token such as "7" is parsed at once when no token
		// follows. Text with no tokens hits NumberFormatException and yields 0.
		while (true) {
			boolean parseNow;
			if (checkNext) {
				if (toks.hasMoreTokens()) {
					checkNext = false;
					continue;
				}
				parseNow = true;
			} else {
				parseNow = oldPos > 1;
			}
			if (parseNow) {
				try {
					// The Integer is unboxed into n, so n keeps its earlier value of 0 if parsing
					// throws.
					n = new Integer(lead);
				} catch (NumberFormatException e) {
					return n;
				}
				if (!flowFlag)
					return n;
			}
			s = toks.nextToken();
			lead += s;
			oldPos++;
			checkNext = true;
		}
	}

	protected static void doCheck(boolean pred, String message) {
		boolean value = pred;
		if (!value) {
			throw new RuntimeException(decodeString("") + message);
		}
	}

	/**
	 * A null or empty property, or any exception while reading it, makes this return null instead
	 * of searching.
	 */
	protected static String findPropertyPath() {
		String propertyPath;
		boolean useable;

		try {
			propertyPath = System.getProperties().getProperty(decodeString(""));
			useable = (null != propertyPath);
			useable &= (!propertyPath.equals(""));
			if (useable) {
				return findInPath(propertyPath);
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * helperClass is loaded once by name and cached in the static field, which openResourceStream
	 * shares.
	 */
	protected static String getResourceUrl() {
		if (helperClass == null) {
			helperClass = loadClassByName(decodeString(""));
		}
		return helperClass.getResource(decodeString("")).toString();
	}

	static Class helperClass;
	static Class ownerClass;

	/**
	 * Any failure returns null, including a class that cannot be loaded or a missing resource.
	 */
	protected static InputStream openResourceStream() {
		InputStream is;
		try {

			if (helperClass == null) {
				helperClass = loadClassByName(decodeString(""));
			}
			is = helperClass.getResource(decodeString("")).openStream();
		} catch (Exception e) {
			is = null;
		}
		return is;
	}

	/**
	 * Returns the first entry directory joined with the decoded file name that opens, or null when
	 * the entries run out.
	 */
	protected static String findInPath(String propertyPath) {

		String line, driveLetter;
		boolean timeTravel;
		FileInputStream fis;

		StringTokenizer tok = new StringTokenizer(propertyPath, pathSeparator);
		timeTravel = !LicenseException.flowFlag;
		while (true) {
			if (timeTravel && !tok.hasMoreTokens()) {
				return null;
			}
			driveLetter = tok.nextToken();
			driveLetter = stripExtension(driveLetter);
			line = driveLetter + fileSeparator + decodeString("");
			try {
				// The stream is opened and closed at once only to prove the file exists and is
				// readable. Failure moves on to the next entry.
				fis = new FileInputStream(line);
				fis.close();
				return new String("" + line);
			} catch (Exception e) {
				// Setting this flag makes the end-of-tokens test apply on every later pass.
				timeTravel = true;
			}
		}
	}

	/**
	 * The directory named by the first property is tried first. If that misses, the entries of a
	 * second property are searched, and the matching entry itself is returned rather than the full
	 * path.
	 */
	protected static String locateDirectory(String filename) {
		boolean flowFlag = LicenseException.flowFlag;
		String propertyPath = System.getProperties().getProperty(decodeString(""));
		File file = new File(propertyPath + fileSeparator + filename);
		if (!flowFlag) {
			if (file.exists())
				return propertyPath;
			propertyPath = System.getProperties().getProperty(decodeString(""));
		}

		StringTokenizer tok = new StringTokenizer(propertyPath, pathSeparator);
		boolean timeTravel = !flowFlag;
		while (true) {
			if (timeTravel && !tok.hasMoreTokens()) {
				return null;
			}
			String driveLetter = tok.nextToken();
			driveLetter = stripExtension(driveLetter);

			String line = driveLetter + fileSeparator + filename;
			try {
				FileInputStream fis = new FileInputStream(line);
				fis.close();
				return driveLetter;
			} catch (Exception e) {
				timeTravel = true;
			}
		}
	}

	/**
	 * Returns the full path of the file. If the second property is null, the first candidate path
	 * itself is split and searched.
	 */
	protected static String locateFile(String filename) {
		boolean flowFlag = LicenseException.flowFlag;
		String propertyPath = System.getProperties().getProperty(decodeString(""))
				+ fileSeparator + filename;
		File file = new File(propertyPath);
		if (!flowFlag) {
			if (file.exists())
				return propertyPath;
			String searchPath = System.getProperties().getProperty(decodeString(""));
			if (searchPath != null)
				propertyPath = searchPath;
		}

		StringTokenizer tok = new StringTokenizer(propertyPath, pathSeparator);
		boolean timeTravel = !flowFlag;
		while (true) {
			if (timeTravel && !tok.hasMoreTokens()) {
				return null;
			}
			String driveLetter = tok.nextToken();
			driveLetter = stripExtension(driveLetter);

			String line = driveLetter + fileSeparator + filename;
			try {
				FileInputStream fis = new FileInputStream(line);
				fis.close();
				return line;
			} catch (Exception e) {
				timeTravel = true;
			}
		}
	}

	/*
	 * Hashes the given text and returns the hash in text form.
	 */
	protected static String digest(String value) {
		com.dorrotor.license.Acme.Crypto.g digest = new com.dorrotor.license.Acme.Crypto.h();
		digest.d(value);
		return digest.toString();
	}

	/**
	 * The data is deserialized only on the first successful call and stored in Container under the
	 * owner class name.
	 */
	protected static void loadLicenseData(Object obj) {
		if (!(obj instanceof Checkable)) {
			throw new LicenseException(decodeString(""));
		}
		// Load the license data and put it into Container.
		try {
			if (firstLoad) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						serializedData);
				ObjectInputStream ois = new ObjectInputStream(bais);
				Object object = ois.readObject();
				Container.put((ownerClass == null ? (ownerClass = loadClassByName(decodeString(""))) : ownerClass).getName(), object);
				firstLoad = false;
				ois.close();
			}
		} catch (Throwable thr) {
			if (thr instanceof NoClassDefFoundError)
				throw new LicenseException();
		}

	}

	/**
	 * Output appears only when debug logging was enabled during static setup, and is framed by two
	 * decoded lines.
	 */
	protected static void logError(Throwable e) {
		if (debugEnabled) {
			System.err.println(decodeString(""));
			System.err.println(e.getMessage());
			e.printStackTrace();
			System.err.println(decodeString(""));
		}
	}

	/**
	 * Entries longer than four characters that end in the decoded four-character suffix lose it
	 * and are cut at the last fileSeparator. A separator at index 0 or 1 is not used as a cut
	 * point.
	 */
	private static String stripExtension(String string) {

		String line = string;
		if (!LicenseException.flowFlag) {
			if (string.length() > 4) {
				String ending = string.substring(string.length() - 4, string.length());
				if (ending.equals(decodeString(""))) // A file entry: reduce it to its directory
				{

					String firstPass = string.substring(0, string.length() - 4);
					String thirdPass = firstPass;

					int limit = firstPass.length() - 1;
					boolean timeTravel = limit > 1;
					// With fileSeparator "/", "/opt/lib/app" plus the suffix scans back to the '/'
					// at index 8 and returns "/opt/lib". If no separator is found, the suffix-free
					// text is returned.
					while (timeTravel) {

						String delimiter = "" + firstPass.charAt(limit);

						if (delimiter.equals(fileSeparator)) {
							thirdPass = firstPass.substring(0, limit);
							break;
						}
						limit--;
						timeTravel = limit > 1;
					}
					return thirdPass;
				}
			}
		}
		return line;
	}

	/**
	 * A ClassNotFoundException is rethrown as NoClassDefFoundError, which loadLicenseData turns
	 * into a LicenseException.
	 */
	static Class loadClassByName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Decodes an embedded string with a repeating five-value XOR key.
	private static String decodeString(String input) {
		char[] characters = input.toCharArray();
		final int length = characters.length;
		for (int i = 0; i < length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 83;
				break;
			case 1:
				key = 24;
				break;
			case 2:
				key = 43;
				break;
			case 3:
				key = 4;
				break;
			default:
				key = 98;
				break;
			}
			// XOR is its own inverse, so the same routine also encodes, and the output is the same
			// length as the input.
			characters[i] ^= key;
		}
		return new String(characters);
	}
}
