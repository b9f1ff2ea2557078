package com.lantelio.jintegra;

import jcifs.smb.NtlmPasswordAuthentication;

/**
 * NTLM computed in Java from the password of an account.
 */
final class PureAuth extends AuthVerifier
{
    private final AuthInfo info;

    PureAuth(AuthInfo info)
    {
        this.info = info;
    }

    /** The 24-byte NT response to an 8-byte server challenge. */
    byte[] ntResponseForChallenge(byte[] challenge)
    {
        return NtlmPasswordAuthentication.getNTLMResponse(info.password, challenge);
    }

    /** The 24-byte LM response to an 8-byte server challenge. */
    byte[] lmResponseForChallenge(byte[] challenge)
    {
        return NtlmPasswordAuthentication.getPreNTLMResponse(info.password, challenge);
    }

    void writeNegotiateMessage(MarshalStream stream)
    {
        throw new UnsupportedOperationException();
    }

    void readChallenge(UnmarshalStream stream)
    {
        throw new UnsupportedOperationException();
    }

    void writeAuthenticateMessage(MarshalStream stream)
    {
        throw new UnsupportedOperationException();
    }
}
