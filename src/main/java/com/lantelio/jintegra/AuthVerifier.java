package com.lantelio.jintegra;

import java.io.IOException;

/**
 * The NTLM side of a client connection: the NEGOTIATE message sent with the bind,
 * the server's CHALLENGE read from the bind_ack, and the AUTHENTICATE message sent with auth3.
 */
abstract class AuthVerifier
{
    /** Returns the verifier for the account: the native one when its library loads, else the Java one. */
    static AuthVerifier create(AuthInfo info)
    {
        // The native verifier is built without info, so the given account is not passed to it.
        if (NativeAuth.loadNativeLibrary())
            return new NativeAuth();
        return new PureAuth(info);
    }

    abstract void writeNegotiateMessage(MarshalStream stream) throws IOException;

    abstract void readChallenge(UnmarshalStream stream) throws IOException;

    abstract void writeAuthenticateMessage(MarshalStream stream) throws IOException;
}
