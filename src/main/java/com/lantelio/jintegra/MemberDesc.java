package com.lantelio.jintegra;

import java.lang.reflect.Method;

/**
 * A member of a described COM interface: its name, the Java parameter types of the method
 * that implements it, and its parameters as COM sees them (the last one is the return value).
 */
class MemberDesc
{
    String name;
    Class[] paramTypes;
    Param[] params;
    /** The Java method, when the interface's Java type has it. */
    Method method;

    /**
     * params includes the return value as its last entry, so it can be one longer than paramTypes,
     * e.g. 4 against 3 for Next.
     */
    MemberDesc(String name, Class[] paramTypes, Param[] params)
    {
        this.name = name;
        this.paramTypes = paramTypes;
        this.params = params;
    }
}
