package com.lantelio.spi;

import java.io.PrintStream;

/**
 * Receives the runtime's log messages.
 */
public interface Logger
{
    void suggestOutput(PrintStream out);

    /**
     * PrintStreamLogger ignores level and prints every message.
     */
    void println(int level, String message);

    void flush();
}
