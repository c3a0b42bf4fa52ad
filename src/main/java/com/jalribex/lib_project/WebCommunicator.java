/*
 * Sends one form-encoded POST and returns the reply body as text. The body is built from
 * alternating name/value arguments, and the request uses fixed timeouts. Any non-2xx status
 * becomes an IOException. The connection is disconnected on every path, whether the call returns
 * or throws.
 */
package com.jalribex.lib_project;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Plain HTTP calls to the app's server. */
public class WebCommunicator {

    /**
     * Values are in milliseconds: 15 s to connect, and 30 s without data on each read.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * POSTs the alternating name/value pairs form-encoded (UTF-8) and returns the reply body.
     * Throws on a network failure or an HTTP error status.
     */
    public static String setHttpPOSTCall(String url, String... namesAndValues) throws IOException {
        // A null varargs array is treated as no fields, which sends an empty body.
        if (namesAndValues == null) {
            namesAndValues = new String[0];
        }
        // An odd count is rejected before any connection is opened.
        if (namesAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("names and values must come in pairs");
        }
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Example: ("a", "1", "b", null) builds "a=1&b=".
            if (i > 0) {
                form.append('&');
            }
            // A null value is sent as an empty string.
            String value = namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1];
            // URLEncoder form-encodes the text, so for example a space becomes "+".
            form.append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        byte[] body = form.toString().getBytes("UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body length is known in advance, so Content-Length is fixed and the body is
            // streamed without buffering. This must be set before getOutputStream().
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int code = conn.getResponseCode();
            // On an error status the reply body is not read; the code and URL go into the
            // exception message.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    reply.write(buffer, 0, n);
                }
                // All bytes are collected before decoding, so a multibyte UTF-8 character split
                // across two reads still decodes correctly.
                return reply.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
