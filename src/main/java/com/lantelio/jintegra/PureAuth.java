package com.lantelio.jintegra;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jcifs.smb.NtlmPasswordAuthentication;

/**
 * NTLM computed in Java from the password of an account: the NEGOTIATE message of the bind (in the
 * layout BindPdu reads), the server's CHALLENGE from the bind_ack, and the AUTHENTICATE message of
 * auth3 (in the layout RequestHeader reads) with the LM and NT responses to that challenge.
 */
final class PureAuth extends AuthVerifier
{
    /**
     * The messages' 8-byte signature, a field the server's readers skip (BindPdu, RequestHeader). Its
     * text is a blank hidden value in this code (RpcRequestPdu:138), so its bytes stay zero here.
     */
    private static final byte[] SIGNATURE = new byte[8];

    /** Unicode, OEM, request target, NTLM. */
    private static final long NEGOTIATE_FLAGS = 0x207L;

    private final AuthInfo info;
    /**
     * Zero until readChallenge fills it; the responses are computed over whatever it holds.
     */
    private byte[] challenge = new byte[8];
    /**
     * Replaced by the flags the server chose once the CHALLENGE is read.
     */
    private long flags = NEGOTIATE_FLAGS;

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

    /** Signature, type 1, the flags, and no domain or workstation supplied. */
    void writeNegotiateMessage(MarshalStream stream) throws IOException
    {
        stream.writeBytes(SIGNATURE, 0, 8, null);
        stream.writeUInt32(1L, null, null);
        stream.writeUInt32(NEGOTIATE_FLAGS, null, null);
        // Two empty 8-byte fields (length, length, offset): domain and workstation.
        stream.writeBytes(new byte[16], 0, 16, null);
    }

    /** Signature, type 2, the target name's fields, the flags the server chose, its 8-byte challenge. */
    void readChallenge(UnmarshalStream stream) throws IOException
    {
        // 8 signature bytes, 4 type bytes and 8 bytes of target name fields.
        stream.readFully(new byte[20], null);
        flags = stream.readUnsignedInt(null, null);
        // Exactly 8 bytes, overwriting the array in place.
        stream.readFully(challenge, null);
    }

    /**
     * Signature, type 3, the fields (length, length, offset) of the LM response, NT response, domain,
     * user, workstation and session key, the flags; then domain, user, workstation, LM and NT response.
     */
    void writeAuthenticateMessage(MarshalStream stream) throws IOException
    {
        // Flag bit 1, as chosen by the server, decides UTF-16LE strings over ASCII; a null string
        // gives an empty field.
        boolean unicode = (flags & 1L) != 0L;
        byte[][] payload = {text(info.domain, unicode), text(info.user, unicode), new byte[0],
            lmResponseForChallenge(challenge), ntResponseForChallenge(challenge), new byte[0]};
        int[] offsets = new int[payload.length];
        // Offsets are relative to the payload start. For example, a domain of 2 bytes, a user of 2
        // bytes, an empty workstation, a 24-byte LM and a 24-byte NT response give 0, 2, 4, 4, 28,
        // 52.
        for (int i = 1; i < payload.length; i++)
            offsets[i] = offsets[i - 1] + payload[i - 1].length;
        stream.writeBytes(SIGNATURE, 0, 8, null);
        stream.writeUInt32(3L, null, null);
        // The header lists LM, NT, domain, user, workstation, session key, while the payload is
        // written domain first; the offsets tie the two orders together.
        int[] order = {3, 4, 0, 1, 2, 5};
        for (int i = 0; i < order.length; i++)
        {
            byte[] field = payload[order[i]];
            stream.writeInt16(field.length, null, null);
            stream.writeInt16(field.length, null, null);
            // 64 is the header size: 8 signature + 4 type + 6 fields of 8 + 4 flags.
            stream.writeUInt32(64 + offsets[order[i]], null, null);
        }
        stream.writeUInt32(flags & ~0x2000000L, null, null); // no version field follows
        for (int i = 0; i < payload.length; i++)
            stream.writeBytes(payload[i], 0, payload[i].length, null);
    }

    private static byte[] text(String s, boolean unicode) throws UnsupportedEncodingException
    {
        return s == null ? new byte[0] : s.getBytes(unicode ? "UTF-16LE" : "US-ASCII");
    }
}
