/*
 * Reads the device's memory through ActivityManager and its storage through StatFs, with all
 * values in bytes. getDetails builds a JSON object of memory figures and logs it. The static
 * methods measure internal storage at the data directory, and the external ones measure the shared
 * external storage directory only while it is mounted.
 */
package com.cydara.mmi.devicecomponent.details;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.cydara.mmi.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's memory and storage, in bytes.
 */
public class DeviceDetails {
    private final Context context;
    private final Logger logger;

    public DeviceDetails(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    /** The memory: totalMemory, availableMemory, threshold (below it the system is low) and lowMemory. */
    public JSONObject getDetails() throws JSONException {
        // getMemoryInfo fills this object in place, so it must be created before the call.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        JSONObject details = new JSONObject();
        details.put("totalMemory", memory.totalMem);
        details.put("availableMemory", memory.availMem);
        details.put("threshold", memory.threshold);
        details.put("lowMemory", memory.lowMemory);
        logger.debug("DeviceDetails : getDetails() : %s", details);
        return details;
    }

    /**
     * A new StatFs is built on each call, so the figure reflects the data partition at that
     * moment.
     */
    public static long getInternalTotalStorage() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static long getInternalAvailableStorage() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Yields 0 whenever the external storage state is anything but mounted, including mounted
     * read-only, because StatFs is only queried for a mounted volume.
     */
    public long getExternalTotalStorage() {
        return isExternalStorageMounted() ? new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes() : 0;
    }

    public long getExternalAvailableStorage() {
        return isExternalStorageMounted()
                ? new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes() : 0;
    }
}
