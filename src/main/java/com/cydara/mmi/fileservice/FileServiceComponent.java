/*
 * Saves data sent by a page to a file in the public Downloads folder after asking for the
 * write-storage permission. IM events go through handleEvent into a message queue, which is
 * started in the constructor and stopped in unInit. processMessage takes events off the queue,
 * acts only on save, and hands the event data to a PermissionResultHandler along with this
 * component. saveFile decodes and writes the data, and sendEvent posts results through the IM
 * handler given to setIMHandler. init must run before any event is processed, because the logger
 * it sets is used by both processMessage and saveFile.
 */
package com.cydara.mmi.fileservice;

import android.Manifest;
import android.os.Environment;
import android.util.Base64;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * The file service IM component ("x-file"): a page's save event writes its data to a file in the
 * device's Downloads folder, once the storage permission is granted. The data is
 * {"fileName": name, "data": content, "base64": true when the content is Base64}; the page gets
 * saveSuccess with the file's path, or saveFail with the reason (the permission details when the
 * user refused).
 */
public class FileServiceComponent implements IIMComponent, MessageProcessor {
    static final String SOURCE_ID = "x-file";
    static final int SAVE_REQUEST_CODE = 4101;

    /**
     * This field is package-visible and set only in init, and saveFile reaches it through the
     * component passed in.
     */
    Logger logger;
    private IM im;
    private String base;
    private final MessageQueue queue = new MessageQueue(this);

    public FileServiceComponent() {
        queue.startRunning();
    }

    @Override
    public void init(Hashtable<String, Object> properties) {
        logger = ((IApplicationContext) properties.get("appContext")).getLogger("com.cydara.mmi.fileservice");
    }

    @Override
    public void unInit() {
        queue.stopQueue();
    }

    @Override
    public void setBase(String base) {
        this.base = base;
    }

    @Override
    public String getBase() {
        return base;
    }

    @Override
    public String getSourceId() {
        return SOURCE_ID;
    }

    @Override
    public void setIMHandler(IM handler) {
        im = handler;
    }

    @Override
    public void imReady() {
    }

    @Override
    public void onContainerBackground() {
    }

    @Override
    public void onContainerForeground() {
    }

    @Override
    public void onApplicationBackground() {
    }

    @Override
    public void onApplicationForeground() {
    }

    @Override
    public JSONObject onSaveState() {
        return null;
    }

    @Override
    public boolean onRestoreState(Hashtable<String, Object> persistanceData, JSONObject state) {
        return true;
    }

    @Override
    public void handleEvent(IMEvent event) {
        // Only queues the event, and the permission request is made later in processMessage.
        queue.addMessageToQueue(event);
    }

    @Override
    public int processMessage(Object message) {
        IMEvent event = (IMEvent) message;
        logger.debug("FileServiceComponent : processMessage() : %s", event);
        if ("save".equals(event.getTypeStr())) {
            HashMap<String, Object> request = new HashMap<>();
            // A null target becomes an empty string in the permission request, while the saveFail
            // below still passes the original, possibly null, target.
            request.put("target", event.getTarget() == null ? "" : event.getTarget());
            try {
                Application.requestPermissions(SAVE_REQUEST_CODE,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request,
                        new PermissionResultHandler(this, event.getData()), logger);
            } catch (Exception e) {
                // If the permission request itself throws, the page gets saveFail with the
                // exception message instead of waiting for a result.
                logger.error("FileServiceComponent : save : %s", e);
                sendEvent("saveFail", event.getTarget(), e.getMessage());
            }
        }
        // The same 0 is returned for save and for every other event type, and other types are
        // otherwise ignored.
        return 0;
    }

    void sendEvent(String eventName, String target, Object data) {
        im.addEvent(SOURCE_ID, eventName, target, data);
    }

    /** Writes the page's data to the Downloads folder; the file's path. */
    static String saveFile(FileServiceComponent component, String target, Object data) throws Exception {
        // The data is turned into text and then parsed. Null data becomes the text "null", which
        // is not a JSON object, so the parse throws JSONException.
        JSONObject request = new JSONObject(String.valueOf(data));
        String name = request.optString("fileName");
        String content = request.optString("data");
        // Missing keys fall back to an empty name, empty content and base64 false, so the content
        // is written as UTF-8 text unless base64 is true.
        byte[] bytes = request.optBoolean("base64") ? Base64.decode(content, Base64.DEFAULT)
                : content.getBytes(StandardCharsets.UTF_8);
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new Exception("Cannot create " + folder);
        }
        File file = new File(folder, name);
        FileUtils.writeToFile(file.getPath(), bytes, component.logger);
        // Returns null when the written file is missing or its length differs from the bytes, for
        // example 1024 decoded bytes but a 512-byte file.
        return file.isFile() && file.length() == bytes.length ? file.getAbsolutePath() : null;
    }

    @Override
    public boolean addEventListener(String event, String callback) {
        return false;
    }

    @Override
    public boolean removeEventListener(String event, String callback) {
        return false;
    }

    @Override
    public boolean removeEventListeners() {
        return false;
    }

    @Override
    public void clearStateInfo() {
    }
}
