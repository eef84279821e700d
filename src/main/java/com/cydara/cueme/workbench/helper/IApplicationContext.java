package com.cydara.cueme.workbench.helper;

import com.cydara.mmi.gui.ICuemeStartActivityForResultCallback;
import com.cydara.mmi.log.Logger;

import java.io.InputStream;
import java.util.HashMap;

/**
 * What a running app's components get from the container.
 */
public interface IApplicationContext {

    /**
     * A logger for the given category.
     */
    Logger getLogger(String category);

    /** Hosts a screen (a CuemeActivity subclass) of the app, created with the params. */
    void startActivity(String sourceId, Class<?> activityClass, ICuemeStartActivityForResultCallback callback,
            HashMap<String, Object> params);

    /** Opens the app's data (cuemedata://), resource (resource://), file or web URI. */
    InputStream readFile(String uri, byte[] key, Logger logger) throws Exception;
}
