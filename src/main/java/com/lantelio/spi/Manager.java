package com.lantelio.spi;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

/**
 * Hands out the implementation of a service of the runtime.
 */
public final class Manager
{
    private Manager()
    {
    }

    /**
     * Returns a new instance of provider when it is a concrete class of the given
     * type, else null (no provider is installed for that type).
     */
    public static Object get(Class type, Class provider)
    {
        // Interfaces, abstract classes and classes not of type give null rather than failing;
        // get(Logger.class, PrintStreamLogger.class) gives a new PrintStreamLogger.
        if (provider.isInterface() || Modifier.isAbstract(provider.getModifiers()) || !type.isAssignableFrom(provider))
            return null;
        try
        {
            Constructor c = provider.getDeclaredConstructor(new Class[0]);
            // Lets a provider whose no-argument constructor is not public be created.
            c.setAccessible(true);
            return c.newInstance(new Object[0]);
        }
        catch (Exception e)
        {
            // A provider without a no-argument constructor, or one whose constructor throws, fails
            // with IllegalStateException.
            throw new IllegalStateException(e.toString());
        }
    }
}
