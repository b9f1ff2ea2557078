package com.lantelio.jintegra;

import java.io.IOException;

/**
 * This class is used to map method or parameter names of the IDispatch interface to integer ids.
 */
class GetIdsOfNames extends Rpc {

    public String name;
    public int id;
    public boolean failed = false;

    boolean isFailed() {
        return failed;
    }

    int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    String getName() {
        return name;
    }

    GetIdsOfNames(String name) {
        this.name = name;
    }

    String getMethodName() {
        return decode("");
    }

    void writeBody(MarshalStream stream) throws IOException {
        // write interface parent stuff
        stream.beginSection(decode(""));
        writeHeader(stream);

        stream.writeUuid(TypeInfo.NULL_UUID, decode(""));

        stream.writeUInt32(1l, decode(""), decode(""));
        stream.writeUInt32(stream.nextId(), decode(""), decode("")); // reference to name[0]

        // make sure the name is null terminated
        String s = name;

        if (name.charAt(name.length() - 1) != '\u0000')
        {
            s = name + '\u0000';
        }
        stream.writeUInt32(s.length(), decode(""), decode(""));
        stream.writeUInt32(0, decode(""), decode(""));
        stream.writeUInt32(s.length(), decode(""), decode(""));
        stream.writeUnicodeChars(s, decode(""));

        stream.writeUInt32(1l, decode(""), decode(""));
        stream.writeUInt32(1033L, decode(""), decode(""));
        stream.endSection();
    }

    void readBody(UnmarshalStream stream) throws IOException {
        // read in interface parent stuff.
        stream.beginSection(decode(""));
        readResponse(stream);

        // read buffer length
        long len = stream.readUnsignedInt(decode(""), decode(""));
        if (len != 1) {
            Log.logError(ErrorMessages.translate(ErrorMessages.RESPONSE_LENGTH_WAS_NOT_ONE, name, Long.toString(len)));
            failed = true;
            return;
        }

        // read returned method id
        id = stream.readInt(decode(""), decode(""));

        // read returned status
        long status = stream.readUnsignedInt(decode(""), decode(""));
        if (status != 0) {
            Log.logError(ErrorMessages.translate(ErrorMessages.RESPONSE_STATUS_NOT_OK, name, Long.toString(status)));
            failed = true;
            return;
        }

    }

    int getOpNum() {
        return 5;
    }

    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int n = chars.length;
        for (int i = 0; i < n; i++) {
            int j = i;
            char c = chars[j];
            int key = 0;
            switch (i % 5) {
                case 0:
                    key = 's';
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 'x';
                    break;
                default:
                    key = '{';

            }
            chars[j] = (char) (c ^ key);
        }
        return new String(chars);
    }

} // GetIdsOfNames
