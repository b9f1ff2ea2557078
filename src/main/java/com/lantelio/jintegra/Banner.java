package com.lantelio.jintegra;

/**
 * Prints the product banner to the error stream, as the licence checks show it.
 */
public class Banner
{
    public static void printBanner()
    {
        // Goes to standard error, leaving standard output untouched.
        System.err.println(BuildInfo.banner);
    }
}
