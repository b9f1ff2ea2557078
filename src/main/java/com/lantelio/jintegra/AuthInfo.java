package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

/**
 * The Windows account (domain, user, password) a connection authenticates with,
 * and the credentials of the caller whose request the current thread runs.
 */
public class AuthInfo
{
    /**
     * Per thread, so concurrent requests each see their own caller.
     */
    private static final ThreadLocal currentCredentials = new ThreadLocal();

    String domain;
    String user;
    String password;

    public AuthInfo(String domain, String user, String password)
    {
        this.domain = domain;
        this.user = user;
        this.password = password;
    }

    /** The name of the user this JVM runs as. */
    public static String defaultUser()
    {
        return System.getProperties().getProperty("user.name");
    }

    static void setCurrentCredentials(CallerCredentials credentials)
    {
        // The value stays with the thread until the next call replaces it.
        currentCredentials.set(credentials);
    }
}
