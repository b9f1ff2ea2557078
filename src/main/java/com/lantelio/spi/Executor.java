package com.lantelio.spi;

/**
 * Runs the runtime's units of work on threads.
 */
public interface Executor
{
    /**
     * Runs the executable once, on a thread chosen by key (a new or idle thread when key is
     * null); false when no thread can take it.
     */
    boolean executeOnce(Executable executable, Object key, CallerCredentials credentials);

    /** Runs the executable again and again, repeatInterval milliseconds apart. */
    void executeRepeatedly(Executable executable, long repeatInterval);

    /** The key of the work the current thread runs, or null. */
    Object getCurrentThreadContext();

    /** Tests whether a thread can be created and started. */
    boolean isThreadingAvailable();

    /** Milliseconds an idle thread waits for work before it ends. */
    void setIdleThreadTimeout(long idleThreadTimeout);
}
