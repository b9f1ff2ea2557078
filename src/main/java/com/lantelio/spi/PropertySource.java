package com.lantelio.spi;

/**
 * Supplies the runtime's settings by name.
 */
public interface PropertySource
{
    /**
     * SystemPropertySource returns null for a name that is not set.
     */
    String getStringProperty(String name);
}
