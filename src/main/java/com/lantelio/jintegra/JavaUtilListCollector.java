/*
 * Adapts a java.util.List to the Collectionable operations: fetching by position, adding,
 * counting, enumerating and removing. canHandle must accept a List first, because it stores that
 * list in the field that every other method reads and changes. item treats a numeric argument as a
 * one-based position. add and remove use a numeric argument as a position only when
 * Dispatch.indexFirst is zero; otherwise they look the argument up as an element value. Each
 * failure raises AutomationException with the same numeric code.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.List;

public class JavaUtilListCollector implements Collectionable {

    /**
     * Set only by canHandle; the other methods expect it to be set before they are called.
     */
    List list;

    /**
     * The class name passed to Class.forName comes from decodeString when the object is built, so
     * construction fails before any list is attached.
     */
    JavaUtilListCollector()
    throws ClassNotFoundException {
        // Fails when the collection class is not available
        Class.forName(decodeString(""));
    }

    /**
     * Unwraps a one-element array argument by taking element 0, then converts a Number to a
     * zero-based index. For example, 3 returns list.get(2). A stored null element is reported as
     * an error. A non-number is logged and then rejected.
     */
    public Object item(Object item)
    throws AutomationException {
        if (item != null && item.getClass().isArray()) {
            item = Array.get(item, 0);
        }
        if (item != null && item instanceof Number)  {
            int i = ((Number)item).intValue() - 1;
            Object obj = list.get(i);
            if (obj == null) {
                throw new AutomationException(2147614725L);
            }
            return obj;
        }
        Log.logError(ErrorMessages.translate(
            ErrorMessages.PARAMETER_NOT_A_NUMBER, item));
        throw new AutomationException(2147614725L);
    }

    /**
     * key is always rejected, and before and after cannot both be given. With indexFirst zero,
     * before=2 runs list.add(1, item), so the new item becomes second. after=2 runs list.add(2,
     * item), so it lands just after the second element. Otherwise the argument, even a Number, is
     * found by equals through indexOf.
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
                    list.add(index, item);
                    return;
                }
            }
            index = list.indexOf(before);
            if (index == -1) {
                throw new AutomationException(2147614725L,
                    ErrorMessages.BEFORE_OBJECT_NOT_FOUND);
            }
            list.add(index, item);
            return;
        }
        if (after != null) {
            if (before != null) {
                throw new AutomationException(2147614725L,
                    ErrorMessages.BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED);
            }
            int index = -1;
            if (after instanceof Number) {
                index = ((Number)after).intValue();
                if (indexFirst == 0) {
                    list.add(index, item);
                    return;
                }
            }
            index = list.indexOf(after);
            if (index == -1) {
                throw new AutomationException(2147614725L,
                    ErrorMessages.AFTER_OBJECT_NOT_FOUND);
            }
            // Moves one past the matched element so the new item follows it. For example, a match
            // at index 0 inserts at index 1.
            ++index;
            list.add(index, item);
            return;
        }
        // With no position given, the item is appended at the end.
        list.add(item);
    }

    public int count()
    throws AutomationException {
        return list.size();
    }

    /**
     * The enumeration walks a fresh listIterator over the list as it is at this call.
     */
    public Enumeration _NewEnum()
    throws AutomationException {
        return new EnumerationWrapper(new IteratorAdapter(list.listIterator()));
    }

    /**
     * A null argument is rejected before any lookup. With indexFirst zero, a Number n removes the
     * element at n-1. Otherwise List.remove(Object) drops the first element equal to the argument
     * and returns false when none matches.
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
                list.remove(index);
                return;
            }
        }
        if (!list.remove(item)) {
            throw new AutomationException(2147614725L,
                ErrorMessages.OBJECT_NOT_FOUND);
        }
    }

    /**
     * The match has a side effect: an accepted collection becomes the target of all later calls.
     */
    public boolean canHandle(Object collection) {
        if (collection instanceof List) {
            list = (List) collection;
            return true;
        }
        return false;
    }

    /**
     * XORs each character with a mask chosen by its position modulo five, so characters 0 and 5
     * share a mask. Running the result through again restores the input.
     */
    private static String decodeString(final String s) {
        char[] chars = s.toCharArray();
        for (int mask = 0, j = 0, len = chars.length; j < len; j++) {
            switch (j % 5) {
                case 0: mask =  0x6f; break;
                case 1: mask =  0x35; break;
                case 2: mask =  0x23; break;
                case 3: mask =  0x42; break;
                default: mask =  0x6c; break;
            }
            chars[j] ^=  mask;
        }
        return new String(chars);
    }
}
