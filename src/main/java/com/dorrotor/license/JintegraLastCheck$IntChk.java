/*
 * Sends a report to a decoded URL as a Runnable. It opens an HTTP connection and sets a decoded
 * method and two request properties. It then writes a body that joins reportData with the local
 * host address and name between decoded pieces. Finally it opens and closes the response stream.
 * Any failure, from host lookup to network errors, is swallowed and the thread ends quietly.
 * reportData starts empty and must be set before run.
 */
package com.dorrotor.license;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

class JintegraLastCheck$IntChk implements Runnable {

	String reportData;

	JintegraLastCheck$IntChk(LicenseVerifier lv) {
		this.owner = lv;
		reportData = "";

	}

	private final LicenseVerifier owner;

	@Override
	public void run() {
		try {

			URL url = new URL(decodeString(""));
			URLConnection urlc = url.openConnection();

			HttpURLConnection httpConnection = (HttpURLConnection) urlc;
			InetAddress ia = InetAddress.getLocalHost();
			String hostname = ia.getHostName();
			String address = ia.getHostAddress();

			urlc.setDoOutput(true);
			urlc.setDoInput(true);

			httpConnection.setRequestMethod(decodeString(""));
			httpConnection.setRequestProperty(decodeString(""),
					decodeString(""));

			httpConnection.setRequestProperty(decodeString(""),
					decodeString(""));

			OutputStream out = urlc.getOutputStream();
			OutputStreamWriter wr = new OutputStreamWriter(out);
			String line = decodeString("")
					+ reportData
					+ decodeString("")
					+ decodeString("")
					+ address
					+ decodeString("")
					+ decodeString("")
					+ hostname
					+ decodeString("")
					+ decodeString("")
					+ decodeString("")
					+ decodeString("");
			wr.write(line);
			wr.flush();
			wr.close();

			// Opening the response stream makes the request complete and the server reply. The
			// body is discarded unread.
			InputStream instreamFromServer = httpConnection.getInputStream();
			instreamFromServer.close();
		} catch (Throwable th) {
			return;
		}
	}

	// Decodes an embedded string with a repeating five-value XOR key.
	private static String decodeString(String input) {
		char[] characters = input.toCharArray();
		final int length = characters.length;
		for (int i = 0; i < length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 37;
				break;
			case 1:
				key = 115;
				break;
			case 2:
				key = 9;
				break;
			case 3:
				key = 73;
				break;
			default:
				key = 78;
				break;
			}
			characters[i] ^= key;
		}
		return new String(characters);
	}
}
