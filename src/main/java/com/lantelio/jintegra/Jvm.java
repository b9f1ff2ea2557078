package com.lantelio.jintegra;

/**
 * This JVM as a COM object.
 */
class Jvm
{
    /** The object id (OID) that references to this JVM carry. */
    static long objectId;
}
