package com.lantelio.spi;

/**
 * Who made the call that a worker thread is running.
 */
public interface CallerCredentials
{
    /**
     * The domain and user that came with the call the thread is running.
     */
    String getCallerDomain();

    String getCallerUser();

    boolean isCallerAuthenticated();
}
