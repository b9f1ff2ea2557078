package com.lantelio.jintegra;

/**
 * The version and banner of this build, from the version texts of ErrorMessages.
 */
final class BuildInfo
{
    static final String version = ErrorMessages.CONFIG_VERSION;

    /**
     * Reads as the product name, one space, then the version.
     */
    static final String banner = ErrorMessages.PRODUCT_NAME + " " + version;
}
