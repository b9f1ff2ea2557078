package com.lantelio.jintegra;

/**
 * Decides whether a Java object may be exported to COM callers (installed once with
 * ObjectRegistry.setExportChecker).
 */
interface ObjectExportChecker
{
    /**
     * True lets o be handed out to COM callers; false refuses it.
     */
    boolean exportAllowed(Object o);
}
