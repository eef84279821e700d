package com.cydara.mmi.util;

import java.io.InputStream;

/**
 * Fetches one URL. After execute, getStatus gives an HTTP-style status (200 when the content was
 * found) and the content comes as a stream, or, when output processing is on, also as bytes.
 */
public interface IURLHandler {

    /** With processing on, the whole content is read at execute and kept for getResponse. */
    void setProcessOutput(boolean processOutput);

    void execute();

    /**
     * Meaningful only after execute.
     */
    int getStatus();

    /**
     * With processing off, this is the live stream, and the caller closes it.
     */
    InputStream getResponseStream();

    byte[] getResponse();
}
