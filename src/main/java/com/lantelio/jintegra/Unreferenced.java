package com.lantelio.jintegra;

/**
 * Told when an exported Java object has lost its last COM reference (registered with
 * Cleaner.addUnreferencedListener).
 */
interface Unreferenced
{
    /**
     * target is the exported object whose last COM reference went away.
     */
    void objectUnreferenced(Object target);
}
