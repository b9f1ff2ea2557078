package com.lantelio.jintegra;

/**
 * The runtime's entry point for COM objects and its global settings.
 */
public class Dispatch
{
    /** Control-flow flags of the runtime's code; 0 on every real path. */
    static int flowFlag, controlFlag, indexFirst, mode;

    /** The name this runtime reports in its log. */
    static String name;
}
