package com.lantelio.java2com;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Disposes a window when the user closes it.
 */
class WindowCloser extends WindowAdapter {
    private Window window;

    WindowCloser(Window window) {
        this.window = window;
    }

    public void windowClosing(WindowEvent e) {
        // Disposes rather than exits, so only this window closes.
        window.dispose();
    }
}
