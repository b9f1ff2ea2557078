package com.lantelio.spi;

/**
 * The PropertySource used when no other is installed: the JVM's system properties.
 */
public class SystemPropertySource implements PropertySource
{
    public String getStringProperty(String name)
    {
        // Reads the live properties, so a value set later is still seen.
        return System.getProperties().getProperty(name);
    }
}
