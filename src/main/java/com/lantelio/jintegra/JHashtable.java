/*
 * Maps keys to values by reference equality, using identity hash codes to pick one of a
 * power-of-two array of singly linked buckets; every access holds the table's lock, and put
 * doubles the array once entries reach its length.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * A hash table keyed by object identity: an exported Java object stays the same key even when
 * its equals and hashCode change (a List, say).
 */
class JHashtable
{
    private HashEntry[] table = new HashEntry[64];
    private int count;

    private int indexOf(Object key)
    {
        // Masking the sign bit keeps the index non-negative: a hash of -5 (0xFFFFFFFB) becomes
        // 0x7FFFFFFB, and modulo 64 gives 59.
        return (System.identityHashCode(key) & 0x7FFFFFFF) % table.length;
    }

    synchronized Object get(Object key)
    {
        for (HashEntry e = table[indexOf(key)]; e != null; e = e.next)
            if (e.key == key)
                return e.value;
        return null;
    }

    synchronized Object put(Object key, Object value)
    {
        int i = indexOf(key);
        for (HashEntry e = table[i]; e != null; e = e.next)
        {
            if (e.key == key)
            {
                Object old = e.value;
                e.value = value;
                return old;
            }
        }
        // Growth happens before inserting and only for a new key; every entry is rehashed into the
        // doubled array, and i is recomputed because the key's bucket may change.
        if (count >= table.length)
        {
            HashEntry[] old = table;
            table = new HashEntry[old.length * 2];
            for (int j = 0; j < old.length; j++)
            {
                for (HashEntry e = old[j], next; e != null; e = next)
                {
                    next = e.next;
                    int k = indexOf(e.key);
                    e.next = table[k];
                    table[k] = e;
                }
            }
            i = indexOf(key);
        }
        HashEntry e = new HashEntry();
        e.key = key;
        e.value = value;
        e.next = table[i];
        table[i] = e;
        count++;
        return null;
    }

    synchronized Object remove(Object key)
    {
        int i = indexOf(key);
        for (HashEntry e = table[i], prev = null; e != null; prev = e, e = e.next)
        {
            if (e.key == key)
            {
                // Unlinking the head must update the array slot; a later entry is unlinked through
                // its predecessor instead.
                if (prev == null)
                    table[i] = e.next;
                else
                    prev.next = e.next;
                count--;
                return e.value;
            }
        }
        return null;
    }

    /** The values; an entry removed while enumerating does not stop the walk. */
    synchronized Enumeration elements()
    {
        return new HashEnumerator(table, false);
    }
}
