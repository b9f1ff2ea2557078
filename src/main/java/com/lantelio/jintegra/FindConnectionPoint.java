/*
 * Performs a remote call that asks for a connection point, given the UUID of a source interface.
 * writeBody writes the Rpc header and then the UUID. readBody reads the response header and then
 * an unsigned int. Zero means no object reference follows: the code tries to read an error code,
 * logs it and throws. Otherwise it builds the StdObjRef from the stream, and getConnectionPoint
 * returns it.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Request the IPPP given the IID of a source interface.
 */
class FindConnectionPoint extends Rpc {

    /**
     * Set only by the constructor and written unchanged by writeBody.
     */
    Uuid interfaceId;
    /**
     * Null until readBody succeeds or setConnectionPoint is called.
     */
    StdObjRef connectionPoint;

    public String getRIIDString() {
        return interfaceId + "";
    }

    StdObjRef getConnectionPoint() {
        return connectionPoint;
    }

    public void setConnectionPoint(StdObjRef connectionPoint) {
        this.connectionPoint = connectionPoint;
    }

    FindConnectionPoint(Uuid interfaceId) {
        this.interfaceId = interfaceId;
    }

    String getMethodName() {
        return decode("");
    }

    void writeBody(MarshalStream stream) throws IOException {
        // write interface parent stuff
        stream.beginSection(decode(""));
        // The header is written inside the section just opened, which endSection closes after the
        // UUID.
        writeHeader(stream);

        stream.writeUuid(interfaceId, decode(""));
        stream.endSection();
    }

    void readBody(UnmarshalStream stream) throws IOException {
        // read in interface parent stuff.
        stream.beginSection(decode(""));
        readResponse(stream);

        stream.beginSection(decode(""));
        // A zero value here means the response carries no object reference.
        if (stream.readUnsignedInt(decode(""), decode("")) == 0l) {
            long errorCode = 0;
            try {
                // Read on a best-effort basis; if the read fails, the logged error code stays 0.
                errorCode = stream.readUnsignedInt(decode(""), decode(""));
                // may fail, but dont care...
            } catch (IOException ex) {
            }
            Log.logError(ErrorMessages.translate(ErrorMessages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT, Long.toString(errorCode)));
            // Thrown after logging; connectionPoint keeps its earlier value and the two open
            // sections are never closed.
            throw new RuntimeException(ErrorMessages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT);
        }

        // Reads the rest of the object reference; the two endSection calls close the inner and
        // outer sections, in that order.
        connectionPoint = new StdObjRef(false, stream);

        stream.endSection();
        stream.endSection();
    }

    int getOpNum() {
        // Operation number used for this call.
        return 4;
    }

    /**
     * Same per-char XOR scheme as elsewhere, but with its own five values cycled by index mod 5.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int n = chars.length;
        for (int i = 0; i < n; i++) {
            int j = i;
            char c = chars[j];
            int key = 0;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 'h';

            }
            chars[j] = (char) (c ^ key);
        }
        return new String(chars);
    }

} // FindConnectionPoint
