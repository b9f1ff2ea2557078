/*
 * Marshals an Advise call. The constructor turns the given object into an IUnknown reference,
 * writeBody sends the header, a fresh id and that reference, and readBody reads the response, the
 * cookie and then an error code. The reads must follow that order.
 */
package com.lantelio.jintegra;

/**
 * Marshalling for an Advise request; the reply carries the connection cookie.
 */
class Advise extends Rpc {
    StdObjRef objRef;
    /**
     * errorCode stays 0 until a reply is read, and cookie is set by readBody or setCookie.
     */
    long errorCode = 0, cookie;

    public StdObjRef getObjRef() {
	return objRef;
    }
    long getCookie() {
	return cookie;
    }
    public void setCookie(long value) {
	cookie = value;
    }
    Advise(Object x) throws java.io.IOException {
	// The reference is built when the object is constructed, so marshalling errors surface here as
	// IOException.
	objRef = ObjectRegistry.marshal(x, TypeInfo.IID_IUNKNOWN, null);
    }
    String getMethodName() { return unscramble(""); }
    void writeBody(MarshalStream out)
	throws java.io.IOException {
	out.beginSection(unscramble(""));
	writeHeader(out);
	out.writeUInt32(out.nextId(),
			    unscramble(""),
			    unscramble(""));
	objRef.marshal(out, TypeInfo.IID_IUNKNOWN, false);
	out.endSection();
    }
    void readBody(UnmarshalStream in)
	throws java.io.IOException {
	in.beginSection(unscramble(""));
	readResponse(in);
	cookie = in.readUnsignedInt(unscramble(""),
			       unscramble(""));
	errorCode = in.readUnsignedInt(unscramble(""),
			       unscramble(""));

	// A nonzero status ends the read with AutomationException carrying that code, after the cookie
	// has been stored.
	if (errorCode != 0)
	    throw new AutomationException(errorCode);

	in.endSection();
    }
    int getOpNum() { return 5; }

    /**
     * XORs each char with a key that repeats every five positions.
     */
    private static String unscramble(String input) {
	char[] chars = input.toCharArray();
	int length = chars.length;
	for (int i = 0; i < length; i++) {
	    int j = i % 5;
	    int k = 0;
	    switch (j) {
	    case 0: k = 75; break;
	    case 1: k = 57; break;
	    case 2: k = 25; break;
	    case 3: k = 55; break;
	    case 4: k = 100; break;
	    }
	    chars[i] ^= k;
	}
	return new String(chars);
    }
}
