/*
 * Forwards hasMoreElements and nextElement straight to the wrapped Iterator, sharing its position,
 * so an exhausted iterator's NoSuchElementException passes through.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * A java.util.Iterator seen as an Enumeration.
 */
class IteratorAdapter implements Enumeration
{
    private Iterator iterator;

    IteratorAdapter(Iterator iterator)
    {
        this.iterator = iterator;
    }

    public boolean hasMoreElements()
    {
        return iterator.hasNext();
    }

    public Object nextElement()
    {
        return iterator.next();
    }
}
