package com.lantelio.spi;

import java.io.PrintStream;

/**
 * The Logger used when no other is installed: writes to the stream last suggested,
 * and discards messages until one is.
 */
public class PrintStreamLogger implements Logger
{
    private PrintStream out;

    /**
     * All three methods lock this object, so changing the stream cannot interleave with a println
     * or flush.
     */
    public synchronized void suggestOutput(PrintStream out)
    {
        this.out = out;
    }

    public synchronized void println(int level, String message)
    {
        // level is not used, so every message is printed.
        if (out != null)
            out.println(message);
    }

    public synchronized void flush()
    {
        if (out != null)
            out.flush();
    }
}
