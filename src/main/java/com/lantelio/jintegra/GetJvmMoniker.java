/*
 * Builds a reference string for this JVM's activator object. The string binding is host[port],
 * followed by two security bindings. That data is marshalled as an IDispatch StdObjRef with the
 * resolver OXID and the JVM object id, then Base64-encoded, given a text prefix and ended with a
 * colon. main prints a longer moniker built around that text, copies text to the system clipboard
 * unless the environment is restricted, and exits. get repeats the same steps and returns only the
 * Base64 text.
 */
package com.lantelio.jintegra;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;

// Builds a Base64 encoded moniker for a JVM running on another machine.
public class GetJvmMoniker {

    public static void main(String[] args) throws Exception {
        // Exactly two arguments are required, host then port; any other count prints a message and
        // returns.
        if (args.length != 2) {
            System.out.println(ErrorMessages.HOST_NAME_AND_PORT_NUMBER_MISSING);
            return;
        }
        String host = args[0];

        // The port is parsed as a decimal integer; text that is not a number throws
        // NumberFormatException.
        int port = new Integer(args[1]);

        // string binding for host and port
        Connection bindings = new Connection();
        // For example, host srv and port 7050 give the binding srv[7050].
        bindings.addStringBinding(Connection.NETWORK_ADDRESS_TAG, host + "[" + port + "]");

        bindings.addSecurityBinding(10, 65535, "");
        bindings.addSecurityBinding(0, 0, "");

        MarshalStream stream = new MarshalStream(true, null);

        // The marshalled reference points at the activator IPID and embeds the bindings built
        // above.
        StdObjRef.marshal(stream, TypeInfo.IID_IDISPATCH, 0x1000, 0x0L, PduHandlers.resolverOxid, Jvm.objectId, TypeInfo.ACTIVATOR_IPID, bindings);

        byte[] content = stream.snapshotBytes();

        // Uses the standard Base64 encoder, which pads its output, and appends a colon.
        String base64 = decode("") + java.util.Base64.getEncoder().encodeToString(content) + ":";

        String jvmMoniker = decode("");

        // The moniker is put together piece by piece around the host, the port and the Base64
        // text.
        jvmMoniker = jvmMoniker + decode("") + host + decode("");

        jvmMoniker = jvmMoniker + decode("") + port + decode("");
        jvmMoniker = jvmMoniker + decode("");
        jvmMoniker = jvmMoniker + decode("") + base64 + decode("");

        jvmMoniker = jvmMoniker + decode("");
        jvmMoniker = jvmMoniker + decode("");

        System.out.println(jvmMoniker);

        String clipboardText = decode("") + base64 + decode("");
        clipboardText = clipboardText + decode("");

        // In a restricted environment the clipboard is skipped and only a message is printed.
        if (Environment.isRestrictedEnvironment()) {
            System.out.println(decode(""));
        }
        else {
            // The system clipboard needs a display; a headless JVM throws HeadlessException here.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(clipboardText), null);

            System.out.println(decode(""));
            // An extra line is printed only when Dispatch.controlFlag is non-zero.
            if (Dispatch.controlFlag != 0)
                System.out
                                .println(decode(""));
        }
        // Exits explicitly, so the JVM stops even if AWT threads started by the clipboard call are
        // still running.
        System.exit(0);
    }


    /**
     * Same bindings and marshalling as main, without printing or touching the clipboard, so the
     * same server and port give the same text.
     */
    public static String get(String server, int port) throws IOException {
        Connection bindings = new Connection();
        bindings.addStringBinding(Connection.NETWORK_ADDRESS_TAG, server + "[" + port + "]");

        bindings.addSecurityBinding(10, 65535, "");
        bindings.addSecurityBinding(0, 0, "");

        MarshalStream stream = new MarshalStream(true, null);

        StdObjRef.marshal(stream, TypeInfo.IID_IDISPATCH, 0x1000, 0x0, PduHandlers.resolverOxid, Jvm.objectId, TypeInfo.ACTIVATOR_IPID, bindings);

        byte[] content = stream.snapshotBytes();

        String base64 = decode("") + java.util.Base64.getEncoder().encodeToString(content) + ":";
        return base64;
    }


    /**
     * Same per-char XOR scheme with five values cycled by index mod 5; the length is kept.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int ctr = 0; ctr < length; ctr++) {
            int ctrc = ctr;
            char c = chars[ctrc];
            int new_char = 0;
            switch (ctr % 5) {
                case 0:
                    new_char = '=';
                    break;
                case 1:
                    new_char = 'e';
                    break;
                case 2:
                    new_char = '3';
                    break;
                case 3:
                    new_char = '{';
                    break;
                default:
                    new_char = 'F';

            }
            chars[ctrc] = (char) (c ^ new_char);
        }
        return new String(chars);
    }

} // GetJvmMoniker
