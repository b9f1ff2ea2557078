/*
 * Gives a java.util.Vector the same Collectionable operations, using Vector's element methods.
 * canHandle stores the Vector that the other methods work on, so it must succeed first. Numeric
 * positions are one-based. add and remove honour them only when Dispatch.indexFirst is zero;
 * otherwise the argument is matched by equals. Unlike the List adapter, a non-numeric item
 * argument is rejected without logging, and enumeration uses Vector.elements directly.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

public class JavaUtilVectorCollector implements Collectionable {

    /**
     * Assigned by canHandle; required by every other method.
     */
    Vector vector;

    /**
     * A one-element array is unwrapped to its first entry. A Number n then reads elementAt(n-1),
     * so 1 gives the first element. A null element counts as an error.
     */
    public Object item(Object item)
    throws AutomationException {
        if (item != null && item.getClass().isArray()) {
            item = Array.get(item, 0);
        }
        if (item != null && item instanceof Number)  {
            int i = ((Number)item).intValue() - 1;
            Object obj = vector.elementAt(i);
            if (obj == null) {
                throw new AutomationException(2147614725L);
            }
            return obj;
        }
        throw new AutomationException(2147614725L);
    }

    /**
     * key is rejected, and before and after are mutually exclusive. With indexFirst zero, before=n
     * inserts at n-1. after=n computes n-1 and inserts one further on, so after=2 inserts at index
     * 2. Otherwise the argument is located with indexOf.
     */
    public void add(Object item, Object key, Object before, Object after)
    throws AutomationException {
        int indexFirst = Dispatch.indexFirst;
        if (key != null) {
            throw new AutomationException(2147614725L,
                ErrorMessages.KEY_CANNOT_BE_SPECIFIED);
        }
        if (before != null) {
            if (after != null) {
                throw new AutomationException(2147614725L,
                    ErrorMessages.BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED);
            }
            int index = -1;
            if (before instanceof Number) {
                index = ((Number)before).intValue() - 1;
                if (indexFirst == 0) {
                    vector.insertElementAt(item, index);
                    return;
                }
            }
            index = vector.indexOf(before);
            if (index == -1) {
                throw new AutomationException(2147614725L,
                    ErrorMessages.BEFORE_OBJECT_NOT_FOUND);
            }
            vector.insertElementAt(item, index);
            return;
        }
        if (after != null) {
            if (before != null) {
                throw new AutomationException(2147614725L,
                    ErrorMessages.BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED);
            }
            int index = -1;
            if (after instanceof Number) {
                index = ((Number)after).intValue() - 1;
                if (indexFirst == 0) {
                    vector.insertElementAt(item, index + 1);
                    return;
                }
            }
            index = vector.indexOf(after);
            if (index == -1) {
                throw new AutomationException(2147614725L,
                    ErrorMessages.AFTER_OBJECT_NOT_FOUND);
            }
            // Inserting at the match plus one places the item directly behind the matched element.
            vector.insertElementAt(item, index + 1);
            return;
        }
        // Without before or after, the item is appended.
        vector.addElement(item);
    }

    public int count()
    throws AutomationException {
        return vector.size();
    }

    public Enumeration _NewEnum()
    throws AutomationException {
        // The enumeration comes straight from the Vector and reflects later changes only as
        // Vector.elements allows.
        return new EnumerationWrapper(vector.elements());
    }

    /**
     * Null is rejected. A Number n with indexFirst zero removes the element at n-1. Otherwise
     * removeElement drops the first equal element and returns false when none exists, which is
     * turned into an exception.
     */
    public void remove(Object item)
    throws AutomationException {
        if (item == null) {
            throw new AutomationException(2147614725L);
        }
        int index = -1;
        if (item instanceof Number) {
            index = ((Number)item).intValue() - 1;
            if (Dispatch.indexFirst == 0) {
                vector.removeElementAt(index);
                return;
            }
        }
        if (!vector.removeElement(item)) {
            throw new AutomationException(2147614725L,
                ErrorMessages.OBJECT_NOT_FOUND);
        }
    }

    /**
     * Accepting the collection also stores it for later calls.
     */
    public boolean canHandle(Object collection) {
        if (collection instanceof Vector) {
            vector = (Vector) collection;
            return true;
        }
        return false;
    }
}
