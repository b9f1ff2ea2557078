package com.lantelio.jintegra;

/**
 * The verifier of a connection that does not authenticate: its PDUs carry no auth trailer.
 */
final class NullAuth extends AuthVerifier
{
    /**
     * All three steps are empty: nothing is sent or read in the bind, bind_ack or auth3.
     */
    void writeNegotiateMessage(MarshalStream stream)
    {
    }

    void readChallenge(UnmarshalStream stream)
    {
    }

    void writeAuthenticateMessage(MarshalStream stream)
    {
    }
}
