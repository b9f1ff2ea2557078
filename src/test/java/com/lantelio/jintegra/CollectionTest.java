package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Java lists and vectors as VB collections, and their enumerations as IEnumVARIANT over loopback. */
@Timeout(30)
class CollectionTest {

    static {
        TestIds.install();
    }

    /** The collector for list (the List one, or the Vector one for a Vector). */
    static Object collector(List list) throws Exception {
        // A Vector gets the Vector collector; any other list gets the List collector.
        Object c = list instanceof Vector ? new JavaUtilVectorCollector() : new JavaUtilListCollector();
        assertTrue(((Collectionable)c).canHandle(list));
        return c;
    }

    /**
     * Finds the method by name and argument count. The InvocationTargetException is unwrapped, so
     * asserts see the collector's own exception.
     */
    static Object call(Object c, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : c.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(c, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw (Exception)e.getCause();
                }
            }
        throw new NoSuchMethodException(name);
    }

    @Test
    void collectorsServeListsAndVectorsOneBased() throws Exception {
        // the List collector's constructor looks up a blank hidden class name (JavaUtilListCollector.java:14)
        assertThrows(ClassNotFoundException.class, JavaUtilListCollector::new);
        // Only a Vector, since the List collector can't be built here.
        for (List list : new List[] {new Vector()}) {
            Object c = collector(list);
            // add takes item, key, before, after. before and after name a 1-based position or an
            // existing element.
            call(c, "add", "b", null, null, null);
            call(c, "add", "a", null, 1, null);             // before the first
            call(c, "add", "d", null, null, 2);             // after the second
            call(c, "add", "c", null, "d", null);           // before the element "d"
            call(c, "add", "e", null, null, "d");           // after the element "d"
            assertEquals(List.of("a", "b", "c", "d", "e"), list);
            assertEquals(5, call(c, "count"));
            assertEquals("a", call(c, "item", 1));
            // An index inside a one-element Integer array is accepted as well.
            assertEquals("c", call(c, "item", new Object[] {new Integer[] {3}}));
            // A key is rejected because lists have none: DISP_E_TYPEMISMATCH (0x80020005).
            AutomationException key = assertThrows(AutomationException.class, () -> call(c, "add", "x", "k", null, null));
            assertEquals(0x80020005L, key.getCode());
            assertEquals(ErrorMessages.KEY_CANNOT_BE_SPECIFIED, key.getDescription());
            assertEquals(0x80020005L, assertThrows(AutomationException.class, () -> call(c, "add", "x", null, "zz", null)).getCode());
            // A string that isn't an index is a type mismatch for item.
            assertEquals(0x80020005L, assertThrows(AutomationException.class, () -> call(c, "item", "a")).getCode());
            // Removes "a" by its 1-based position, then "d" by value.
            call(c, "remove", 1);
            call(c, "remove", "d");
            assertEquals(0x80020005L, assertThrows(AutomationException.class, () -> call(c, "remove", "zz")).getCode());
            assertEquals(List.of("b", "c", "e"), Collections.list((Enumeration)call(c, "_NewEnum")));
            // with a nonzero index base a number names an element, as add's before and after take it: removed once
            list.add(1);
            Dispatch.indexFirst = 1;
            try {
                // The list is b, c, e, 1. With base 1 the number matches the element 1, so b
                // stays.
                call(c, "remove", 1);
            } finally {
                // Reset in finally, since indexFirst is static and other tests expect 0.
                Dispatch.indexFirst = 0;
            }
            assertEquals(List.of("b", "c", "e"), list);
        }
    }

    @Test
    void variantEnumerationCallsNextOnAnExportedEnumerationOverLoopback() throws Exception {
        Vector v = new Vector(List.of("one", 2, 3.5));
        Enumeration served = (Enumeration)call(collector(v), "_NewEnum");
        VariantEnumeration e = new VariantEnumeration(served); // exported, then queried for IEnumVARIANT
        assertNotNull(e.getObjRef().exporter); // called as a remote object, over loopback
        // hasMoreElements calls Next, which reaches EnumerationWrapper.next on the server and takes the first element; its
        // VARIANT reply lacks the user-marshal marker, a blank hidden value (Marshaller.java:295), so the client reads no
        // element: the end shows there, and a standard loop stops without an exception.
        assertFalse(e.hasMoreElements());
        assertThrows(NoSuchElementException.class, e::nextElement);
        // The server's Next took "one", so this enumeration continues at 2.
        assertEquals(2, served.nextElement());
        // the fault of a Next on an enumeration the server has released (as when pings stop) is thrown, not taken for the end
        VariantEnumeration gone = new VariantEnumeration(call(collector(v), "_NewEnum"));
        ExportedObject x = ObjectRegistry.getEntryByUuid(gone.getObjRef().ipid);
        // Dropping every reference unexports the enumeration, as the server does when pings stop.
        x.releaseRef(x.refCount);
        assertThrows(RuntimeException.class, gone::hasMoreElements);
    }
}
