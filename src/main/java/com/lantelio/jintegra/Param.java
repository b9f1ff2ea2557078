package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * A parameter of a described member, or a field of a described structure: its COM type (vt),
 * direction flags and, for interfaces and records, the associated type.
 */
class Param
{
    /** flags: 1 ignored (the wire carries it, the Java method does not take it), 2 in, 4 out, 8 optional, 16 retval */
    String name;
    /**
     * The VT_ARRAY bit 0x2000 marks a SAFEARRAY.
     */
    int vt;
    int flags;
    /** The kind of the associated type (1 record; 3, 4, 5 interfaces; 8 none). */
    int assocKind;
    Uuid assocUuid;
    Class assocClass;
    int[] fixedArrayDimensions;
    /** The index of the parameter that gives this array's size, or -1. */
    int arraySizeParamIndex = -1;
    /** The Java field, when this describes a structure's field. */
    Field field;

    Param(String name, int vt, int flags, int assocKind, Uuid assocUuid, Class assocClass)
    {
        this.name = name;
        this.vt = vt;
        this.flags = flags;
        this.assocKind = assocKind;
        this.assocUuid = assocUuid;
        this.assocClass = assocClass;
    }

    boolean isIgnored()
    {
        return (flags & 1) != 0;
    }

    boolean isIn()
    {
        return (flags & 2) != 0;
    }

    boolean isOut()
    {
        return (flags & 4) != 0;
    }

    boolean isRetval()
    {
        return (flags & 16) != 0;
    }

    boolean isArray()
    {
        // An array when fixed dimensions are given or the VT_ARRAY bit is set.
        return fixedArrayDimensions != null || (vt & 0x2000) != 0;
    }

    /** The associated Java proxy class wrapped around a remote object's reference. */
    Object wrap(StdObjRef ref) throws IOException
    {
        try
        {
            // assocClass needs a public constructor taking one Object. Any failure, including one
            // thrown by that constructor, becomes an IOException carrying only its text.
            return assocClass.getConstructor(new Class[] {Object.class}).newInstance(new Object[] {ref});
        }
        catch (Exception e)
        {
            throw new IOException(e.toString());
        }
    }
}
