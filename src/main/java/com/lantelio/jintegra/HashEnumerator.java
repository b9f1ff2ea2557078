/*
 * Enumerates either the keys or the values of a chained hash table, walking buckets from the
 * highest index down and following each entry's next link inside a bucket. hasMoreElements and
 * nextElement share index and next, so a hasMoreElements call may move to the next non-empty
 * bucket, and nextElement then continues from that entry.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class HashEnumerator implements Enumeration
{
    /**
     * Chooses whether nextElement returns keys or values.
     */
    boolean returnKeys;
    HashEntry[] table;
    int index;
    HashEntry next;
    
    HashEnumerator(HashEntry[] table, boolean returnKeys)
    {
        this.table = table;
        this.returnKeys = returnKeys;
        // Starting one past the end works because index is decremented before every read, so the
        // first bucket examined is table.length - 1.
        this.index = table.length;
    }
    
    public boolean hasMoreElements()
    {
		if (next != null)
		    return true;

		// Post-decrement leaves index on the bucket whose head was just stored in next.
		while (index-- > 0)
			if ((next = table[index]) != null)
			    return true;

		return false;
    }

    public Object nextElement()
    {
        // Finds the next non-empty bucket itself when hasMoreElements was not called first.
        if (next == null)
            while (index-- > 0 && (next = table[index]) == null);
        
        if (next != null)
        {
            HashEntry current = next;
            
            // Moves along the chain; once it is null, the next call searches lower buckets.
            next = current.next;
            
            return returnKeys ? current.key : current.value;
        }
        
        // Reached only after every bucket has been passed.
        throw new NoSuchElementException(decodeString(""));
    }
    
    /**
     * Same XOR scheme as elsewhere, with its own five-value key cycling by index modulo 5.
     */
    private static String decodeString(String input)
    {
        char[] a = input.toCharArray();
        int key[] = new int[5];
        for (int i = 0; i < key.length; i++)
        {
            switch (i % 5) 
            {
                case 0:
                    key[i] = 37;
                    break;
                case 1:
                    key[i] = 6;
                    break;
                case 2:
                    key[i] = 43;
                    break;
                case 3:
                    key[i] = 18;
                    break;
                default:
                    key[i] = 13;
                    break;
            }
        }
        for (int i = 0; i < a.length; i++)
            a[i] = (char)((int)a[i] ^ key[i % key.length]);
        return new String(a);
    }
}
