package com.cydara.mmi.gui;

import java.util.HashMap;

/**
 * Receives the answer to Application.requestPermissions, with the data given to the request.
 */
public interface IRuntimePermissionsResult {
    /**
     * Called at most once per request; data is the map given with it.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
            HashMap<String, Object> data);
}
