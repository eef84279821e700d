/*
 * Holds one app's name and FileStore and serves the IApplicationContext calls. Loggers come from
 * CuemeLogger, screens are built and then started on the UI thread, and readFile picks its source
 * by the URI's prefix.
 */
package com.cydara.cueme.launcher;

import com.cydara.cueme.workbench.FileStore;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.gui.ICuemeStartActivityForResultCallback;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * A running app's context: its loggers, its screens on the host, and its files. cuemedata://
 * names a file in the app's data folder, resource:// one of the installed resources (read
 * through the FileStore, which decrypts those kept encrypted).
 */
public class ApplicationContext implements IApplicationContext {
    private final String appName;
    private final FileStore fileStore;

    public ApplicationContext(String appName, FileStore fileStore) {
        this.appName = appName;
        this.fileStore = fileStore;
    }

    public FileStore getFileStore() {
        return fileStore;
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public Logger getLogger(String category) {
        return CuemeLogger.getLogger(category);
    }

    @Override
    public void startActivity(String sourceId, Class<?> activityClass, ICuemeStartActivityForResultCallback callback,
            final HashMap<String, Object> params) {
        try {
            // The screen is built here, on the calling thread, through the class's no-argument
            // constructor. A class without one, or one that is not a CuemeActivity, is logged and
            // not thrown.
            final CuemeActivity screen = (CuemeActivity) activityClass.newInstance();
            Application.runOnUiThread(new Runnable() {
                public void run() {
                    Application.startCuemeActivity(appName, screen, params);
                }
            });
        } catch (Exception e) {
            getLogger("com.cydara").error("ApplicationContext : startActivity() : %s : %s", activityClass, e);
        }
    }

    /** The app's data folder, which cuemedata:// URIs name files in. */
    public File getDataFolder() {
        // For the app "forms", this is the user base path with "/forms" appended.
        return new File(PathUtils.getUserBasePath() + File.separator + appName);
    }

    @Override
    public InputStream readFile(String uri, byte[] key, Logger logger) throws Exception {
        logger.debug("ApplicationContext : readFile() : %s", uri);
        if (uri.startsWith("cuemedata://")) {
            return new FileInputStream(new File(getDataFolder(), uri.substring("cuemedata://".length())));
        }
        if (uri.startsWith("resource://")) {
            // The key goes on to the FileStore unchanged.
            return fileStore.readFile(uri, key, logger);
        }
        if (uri.startsWith("file:")) {
            return new FileInputStream(uri.replaceFirst("^file:(//)?", ""));
        }
        // Any other text goes to java.net.URL, which throws for a protocol it has no handler for.
        // The prefix checks above are case-sensitive.
        return new URL(uri).openStream();
    }
}
