/*
 * Reports build and runtime details. main prints the build banner, a blank line and then five
 * lines, each built from a label and one or more JVM system properties. If reading the properties
 * fails, the lines already printed stay and a single fallback message replaces the rest.
 * getVersion and getRootVersion return the build and root version strings.
 */
package com.lantelio.jintegra;

/**
* Utility class used to get the version of Jintegra.  Its main method prints the version
and information about the running JVM.
*/
public final class Version {

	public static void main(String[] args) throws Exception {

		System.out.println(BuildInfo.banner);
		System.out.println("");

		try {
			System.out.println(xorString("") + ErrorMessages.IS + " " + 
				System.getProperty(xorString("")));
			System.out.println(xorString("") + ErrorMessages.IS + " " + 
				System.getProperty(xorString("")));
			System.out.println(xorString("") + ErrorMessages.IS + " " + 
				System.getProperty(xorString("")));
			System.out.println(xorString("") + System.getProperty(xorString("")));
			// The fifth line joins three property values into one line after its label.
			System.out.println(xorString("") + ErrorMessages.IS + " " + 
				System.getProperty(xorString("")) + "" +
				System.getProperty(xorString("")) + "" +
				System.getProperty(xorString("")));
		}
		catch (Throwable t) {
			// Catching Throwable covers security exceptions from getProperty as well as any other
			// error.
			System.out.println(ErrorMessages.CANNOT_GET_JVM_VERSION_INFO);
		}
	}

    /**
    * @return the Jintegra distribution version.
    */
	public static String getVersion() {
	    return BuildInfo.version;
	}
	
	public static String getRootVersion() {
	    return ErrorMessages.ROOT_VERSION;
	}

    // Decodes a string obfuscated with a rotating XOR key.
    private static String xorString(String str) {
        // XORs each character with one of five keys chosen by its index modulo 5, so applying it
        // twice gives back the input.
        char[] chars = str.toCharArray();
        final int charCount = chars.length;
        for (int i = 0; i < charCount; i++) {
            char orkey = 0;
            switch (i % 5) {
                case 0:
                    orkey = 94;
                    break;
                case 1:
                    orkey = 94;
                    break;
                case 2:
                    orkey = 112;
                    break;
                case 3:
                    orkey = 43;
                    break;
                default:
                    orkey = 8;
                    break;

            }
            chars[i] ^= orkey;
        }
        return new String(chars);
    }

}
