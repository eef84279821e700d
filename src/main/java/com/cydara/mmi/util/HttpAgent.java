/*
 * Fetches http and https URLs for IURLHandler. execute opens the connection, records the status
 * and picks the body or the error stream. With output processing on, it reads that stream fully
 * into response and puts an in-memory copy in its place, so the content can still be read
 * afterwards. The getters only return what execute left, so they mean something only after it has
 * run.
 */
package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches an http(s) URL with a GET; the default cookie handler, if set, sends and keeps cookies.
 */
public class HttpAgent implements IURLHandler {
    private final String url;
    private final Logger logger;
    private boolean processOutput = true;
    private int status;
    private InputStream stream;
    private byte[] response;

    public HttpAgent(String url, Logger logger) {
        this.url = url;
        this.logger = logger;
    }

    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    @Override
    public void setProcessOutput(boolean processOutput) {
        this.processOutput = processOutput;
    }

    @Override
    public void execute() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            status = connection.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, which is null when the
            // server sent no body.
            stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (processOutput && stream != null) {
                response = FileUtils.readBytes(stream, logger);
                stream = new ByteArrayInputStream(response);
            }
        } catch (IOException e) {
            logger.error("HttpAgent : execute() : %s : %s", url, e);
            // A connection failure is reported as status 503, so callers get a status instead of
            // an exception; stream and response keep whatever they held before.
            status = 503;
        }
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public InputStream getResponseStream() {
        return stream;
    }

    @Override
    public byte[] getResponse() {
        return response;
    }

    /** The body of a successful answer as text, or null. */
    public String getResponseAsString() {
        // Integer division gives the class of the status: 204 / 100 is 2 and yields the text,
        // while 301 / 100 is 3 and yields null.
        return response == null || status / 100 != 2 ? null : new String(response, StandardCharsets.UTF_8);
    }
}
