package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * Serves a Java collection as a VB Collection: the handlers _CollectionProxy tries on an
 * exported object.
 */
interface Collectionable
{
    Enumeration _NewEnum() throws AutomationException;

    /**
     * Whether this handler can serve value as a collection.
     */
    boolean canHandle(Object value);
}
