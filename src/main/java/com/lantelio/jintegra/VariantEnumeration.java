/*
 * Adapts a COM enumerator object to java.util.Enumeration by calling its Next method through the
 * vtable, one element at a time. A fetched element waits in pending so that hasMoreElements can
 * report the end before nextElement is called. In cached mode, chosen once from the trace setting,
 * the constructor prefetches and each nextElement returns the held element while fetching the next
 * one; otherwise fetching happens lazily in hasMoreElements. Once a fetch returns nothing, hasMore
 * stays false.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
* An Enumeration based on the Visual Basic-style method of enumeration

    <pre>&#xA0; Dim empObj, enumObj, obj&#xA;   Set empObj = myClass.CreateObject("<ProgID of enumerable COM component>")&#xA; Set enumObj = empObj._NewEnum&#xA; for each obj In enumObj&#xA;     MsgBox  obj&#xA; Next&#xA;</pre>
*/
public class VariantEnumeration extends Dispatch implements Enumeration {

    static boolean cachedMode = false;

    static {
        // Any failure loading the named class is swallowed, so class initialisation still
        // completes and sets cachedMode.
        try {
            Class.forName(xorString(""));
        }
        catch (Throwable t) {
        }
        cachedMode = Environment.isTraceEnabled();
    }

	protected String getJintegraVersion() {
	    return ErrorMessages.INTERNAL_VERSION;
	}

    public VariantEnumeration(Object opaqueEnum) throws java.io.IOException {
        super(opaqueEnum, TypeInfo.IID_IENUM_VARIANT.toString());
        queryInterface(); // bound to IEnumVARIANT, as DispatchRegistry binds the proxies it makes
        // The field initialisers for hasMore and pending run before this body even though they
        // appear later, so the prefetched values are not overwritten.
        if (cachedMode) {
            pending = fetchNext();
        	this.hasMore = pending != null;

        }
    }

    private boolean hasMore = true;
    private Object pending = null;

    public boolean hasMoreElements() {
        if (!cachedMode && hasMore && pending == null) {
            // fetched here, so that the end shows before nextElement is called
            pending = fetchNext();
            hasMore = pending != null;
        }
        return hasMore;
    }

    public Object nextElement() throws NoSuchElementException {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }

        Object result = cachedMode ? fetchNext() : pending;

        // Cached mode stays one element ahead: it hands out the held element and keeps the new
        // one, and a null fetch ends the enumeration after this return.
        if (cachedMode) {

            Object temp = this.pending;
            this.pending = result;
            if (result == null)
                this.hasMore = false;
            return temp;
        }
        else {
            // Clearing pending makes the next hasMoreElements call fetch again.
            this.pending = null;
            if (result == null) {
                this.hasMore = false;
                throw new NoSuchElementException();
            }
        }
        return result;
    }

    private Object fetchNext() {

        Object[] nextObj = {null};
        Object[] celtFetched = {null};
        int[] maxFetched = {0};

        // Asks for one element; the arrays act as out-parameters that vtblInvoke fills.
        Object[] next = {new Integer(1), celtFetched, maxFetched, nextObj};
        try {
            // Slot 3 follows the three IUnknown slots, which is Next in the IEnumVARIANT layout.
            vtblInvoke(xorString(""), 3, next);

            // A fetched count of zero means the enumerator is exhausted, and null signals that to
            // the callers.
            if (maxFetched[0] == 0) {
                return null;
            }
            else if (celtFetched[0] instanceof Object[]) {
                // An array result is unwrapped to its first entry, since only one element was
                // requested.
                return ((Object[])celtFetched[0])[0];
            }
            else {
                return  celtFetched[0];
            }
        }
        catch (java.io.IOException e) {
            // Enumeration methods cannot throw checked exceptions, so I/O failures surface
            // unchecked, keeping only the message text.
            throw new RuntimeException(e.toString());
        }
    }

    // Decodes a string obfuscated with a rotating XOR key.
    private static String xorString(String str) {
        char[] chars = str.toCharArray();
        final int charCount = chars.length;
        for (int i = 0; i < charCount; i++) {
            char orkey = 0;
            switch (i % 5) {
                case 0:
                    orkey = 18;
                    break;
                case 1:
                    orkey = 3;
                    break;
                case 2:
                    orkey = 46;
                    break;
                case 3:
                    orkey = 108;
                    break;
                default:
                    orkey = 116;
                    break;

            }
            chars[i] ^= orkey;
        }
        return new String(chars);
    }
}
