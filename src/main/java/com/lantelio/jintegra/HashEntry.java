package com.lantelio.jintegra;

/**
 * An entry of a JHashtable bucket chain.
 */
class HashEntry
{
    Object key;
    Object value;
    /**
     * The next entry in the same bucket; null ends the chain.
     */
    HashEntry next;
}
