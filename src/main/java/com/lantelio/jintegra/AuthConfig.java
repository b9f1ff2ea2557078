package com.lantelio.jintegra;

/**
 * How the server checks the NTLM responses of the clients that bind to it.
 */
final class AuthConfig
{
    /** The Windows domain server that checks them (NTLM pass-through), or null for none. */
    static String ntlmCredentials;

    static String getNtlmCredentials()
    {
        // Static: one setting for every server in this JVM.
        return ntlmCredentials;
    }
}
