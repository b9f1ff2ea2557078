/*
 * Builds the request for remote operation number 6, which carries one unsigned 32-bit cookie, and
 * reads its reply. Rpc drives the exchange through writeBody, readBody and getOpNum, and the
 * cookie is fixed at construction.
 */
package com.lantelio.jintegra;

/**
* @exclude
*/
class UnAdvise extends Rpc {

    /**
     * Held as a long so that the full unsigned 32-bit range fits; writeBody sends it with
     * writeUInt32.
     */
    long cookie;

    UnAdvise(long cookie) {
        this.cookie = cookie;
    }

    public long getCookie() {
        return cookie;
    }

    String getMethodName() {
        return xorString("");
    }

    void writeBody(MarshalStream out) throws java.io.IOException {

        out.beginSection(xorString(""));
        // The shared header is written inside the section and ahead of the cookie.
        writeHeader(out);
        out.writeUInt32(cookie, xorString(""), xorString(""));
        out.endSection();
    }

    void readBody(UnmarshalStream in) throws java.io.IOException {

        in.beginSection(xorString(""));
        readResponse(in);
        // The unsigned 32-bit value after the response header is read only to advance the stream;
        // it is not kept.
        in.readUnsignedInt(xorString(""), xorString(""));
        in.endSection();

    }

    int getOpNum() {
        return 6;
    }

    // Decodes a string obfuscated with a rotating XOR key.
    private static String xorString(String str) {
        char[] chars = str.toCharArray();
        final int charCount = chars.length;
        for (int i = 0; i < charCount; i++) {
            char orkey = 0;
            switch (i % 5) {
                case 0:
                    orkey = 82;
                    break;
                case 1:
                    orkey = 81;
                    break;
                case 2:
                    orkey = 47;
                    break;
                case 3:
                    orkey = 15;
                    break;
                default:
                    orkey = 52;
                    break;

            }
            chars[i] ^= orkey;
        }
        return new String(chars);
    }
}
