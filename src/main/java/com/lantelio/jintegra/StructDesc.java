package com.lantelio.jintegra;

import java.util.Hashtable;

/**
 * The descriptor of a COM record: the Java class that holds it and its fields in wire order.
 * Generated record classes register theirs in descsByClass.
 */
class StructDesc
{
    /**
     * Filled by each generated record class as it initializes, so a lookup is only complete once
     * that class has been loaded.
     */
    static Hashtable descsByClass = new Hashtable();

    Class targetClass;
    Param[] fields;

    StructDesc(Class targetClass, Param[] fields)
    {
        this.targetClass = targetClass;
        this.fields = fields;
        for (int i = 0; fields != null && i < fields.length; i++)
        {
            try
            {
                // A name with no public field of that name leaves field unset, and the descriptor
                // is still built.
                fields[i].field = targetClass.getField(fields[i].name);
            }
            catch (NoSuchFieldException e)
            {
            }
        }
    }

    /** The descriptor of a class; one without fields when the class registers none. */
    static StructDesc forClass(Class c)
    {
        try
        {
            // Runs c's static initializer so its registration lands in descsByClass before the
            // lookup; without it an unloaded record class would get an empty descriptor.
            Class.forName(c.getName(), true, c.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
        }
        StructDesc desc = (StructDesc)descsByClass.get(c);
        return desc == null ? new StructDesc(c, null) : desc;
    }

    /** The wire alignment of the record: that of its most aligned field. */
    int getAlignment()
    {
        // Starts at 1, so a record without fields aligns to single bytes.
        int alignment = 1;
        for (int i = 0; fields != null && i < fields.length; i++)
            alignment = Math.max(alignment, Marshaller.alignmentOf(fields[i]));
        return alignment;
    }

    static int alignmentOf(Class c)
    {
        return forClass(c).getAlignment();
    }
}
