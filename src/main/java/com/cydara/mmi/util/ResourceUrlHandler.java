package com.cydara.mmi.util;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Serves a file of the app by the application context: resource:// (installed resources,
 * decrypted where they are kept encrypted), cuemedata:// (the app's data) and file: URLs.
 */
public class ResourceUrlHandler implements IURLHandler {
    private final String url;
    private final IApplicationContext context;
    private final Logger logger;
    private boolean processOutput = true;
    private int status;
    private InputStream stream;
    private byte[] response;

    public ResourceUrlHandler(String url, IApplicationContext context, Logger logger) {
        this.url = url;
        this.context = context;
        this.logger = logger;
    }

    /** True for a resource:// URL (a file of the installed resources). */
    public static boolean isResourceUrl(String url) {
        return url != null && url.startsWith("resource://");
    }

    @Override
    public void setProcessOutput(boolean processOutput) {
        this.processOutput = processOutput;
    }

    @Override
    public void execute() {
        try {
            stream = context.readFile(url, null, logger);
            if (processOutput) {
                response = FileUtils.readBytes(stream, logger);
                stream = new ByteArrayInputStream(response);
            }
            // 200 is set only after the content was read without an exception.
            status = 200;
        } catch (Exception e) {
            logger.error("ResourceUrlHandler : execute() : %s : %s", url, e);
            // Any failure, not only a missing file, is reported as 404.
            status = 404;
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
}
