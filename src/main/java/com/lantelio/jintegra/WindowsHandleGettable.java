package com.lantelio.jintegra;

import java.awt.Canvas;

/**
 * Gives the native window handle (HWND) of an AWT Canvas, which controls hosted in it draw into.
 */
interface WindowsHandleGettable
{
    /**
     * A long, so that a 64-bit window handle fits.
     */
    long getHandleForCanvas(Canvas c);
}
