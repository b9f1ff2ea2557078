package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * A Java Enumeration exported to COM as an IEnumVARIANT.
 */
class EnumerationWrapper implements Enumeration
{
    private Enumeration enumeration;

    EnumerationWrapper(Enumeration enumeration)
    {
        this.enumeration = enumeration;
    }

    public boolean hasMoreElements()
    {
        return enumeration.hasMoreElements();
    }

    public Object nextElement()
    {
        return enumeration.nextElement();
    }
}
