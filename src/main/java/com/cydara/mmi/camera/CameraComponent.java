/*
 * Handles camera requests that arrive as IM events, which are queued and then run one at a time in
 * processMessage. Each request first checks the CAMERA runtime permission, then validates its
 * config against the cached device list, takes the camera lock (plus the audio lock for video) and
 * runs the capture on a new thread. Results go back through sendEvent as "x-camera" events.
 * captureState records the capture in progress so that going to the background aborts it and
 * coming back restarts it, and saveStateInProgress keeps the capture thread from reporting or
 * clearing state meanwhile. init must run before events are processed and setIMHandler before any
 * event is sent, because logger, providers and imHandler are only set there.
 */
package com.cydara.mmi.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.platform.audio.AudioRecorder;
import com.cydara.cueme.platform.audio.IRecorderCallback;
import com.cydara.cueme.platform.camera.CameraProvider;
import com.cydara.cueme.platform.camera.ICameraCallback;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraComponent implements IIMComponent, IRecorderCallback, ICameraCallback, MessageProcessor {

    /**
     * Request codes tell the permission callback which operation to resume or fail: 1001 picture,
     * 1002 device list, 1003 video.
     */
    static int pictureRequestCode = 1001;
    static int cameraDevicesRequestCode = 1002;
    static int videoRequestCode = 1003;
    public static final String S_EventPermissionsGranted = "permissionsGranted";
    public static final String S_EventPermissionsDenied = "permissionsDenied";

    private IApplicationContext appContext;
    private IM imHandler = null;
    Logger logger = null;
    CameraProvider cameraProvider = null;
    /**
     * Holds the lock from cameraProvider while the camera is in use; acquireLocks refuses to start
     * anything while it is non-null, and releaseCameraLock sets it back to null.
     */
    Object cameraLock = null;
    private AudioRecorder audioRecorder = null;
    private Object audioLock = null;
    /**
     * Set by the capture threads to {"mode": "picture" or "video", "configData": config} before
     * the blocking capture call, and cleared after it finishes unless a pause or save is in
     * progress, so pause and resume know what to abort and restart.
     */
    JSONObject captureState = null;
    /**
     * True from pauseCapture until resumeCapture, and during onSaveState; while set, a finishing
     * capture thread keeps captureState and sends no complete or fail event.
     */
    boolean saveStateInProgress = false;
    /**
     * Device list loaded once by getCameraDevices under the camera lock and reused by every later
     * lookup and filter.
     */
    private JSONArray cameraDevices = null;
    /**
     * Uses this component as the processor, so every event given to handleEvent reaches
     * processMessage through the queue.
     */
    private MessageQueue messageQueue = new MessageQueue(this);

    public CameraComponent() {
        messageQueue.startRunning();
    }

    @Override
    public void init(Hashtable initParams) {
        initialize(initParams);
    }

    /**
     * Shared by init and onRestoreState: reads "appContext" from the params and builds the camera
     * provider, which uses this object as its callback and "x-camera" as its source id, and the
     * audio recorder.
     */
    private void initialize(Hashtable initParams) {
        appContext = (IApplicationContext) initParams.get("appContext");
        logger = appContext.getLogger("com.cydara.mmi.camera");
        cameraProvider = new CameraProvider(this, appContext, getSourceId(), logger);
        audioRecorder = new AudioRecorder(this, logger);
    }

    @Override
    public void onApplicationForeground() {
        logger.debug("CameraComp : onApplicationForeground :: start");
        // Restarts the capture saved by pauseCapture; when captureState is null nothing is
        // restarted and only the flag is cleared.
        resumeCapture(captureState);
        logger.debug("CameraComp : onApplicationForeground :: end");
    }

    @Override
    public void onApplicationBackground() throws InvalidLockException {
        logger.debug("CameraComp : onApplicationBackground :: start");
        pauseCapture(captureState);
        logger.debug("CameraComp : onApplicationBackground :: end");
    }

    @Override
    public void onContainerForeground() {
        logger.debug("CameraComp : onContainerForeground :: start");
        // Resumes only when the current application matches this handler's app context, whereas
        // onContainerBackground pauses unconditionally.
        if (Application.getCurrentAppName().equalsIgnoreCase(imHandler.getAppContext())) {
            logger.debug("onResumed called only for current application");
            resumeCapture(captureState);
        }
        logger.debug("CameraComp : onContainerForeground :: end");
    }

    @Override
    public void onContainerBackground() throws InvalidLockException {
        logger.debug("CameraComp : onContainerBackground :: start");
        pauseCapture(captureState);
        logger.debug("CameraComp : onContainerBackground :: end");
    }

    @Override
    public void handleEvent(IMEvent event) {
        // Only enqueues the event; the switch on its type runs later in processMessage.
        messageQueue.addMessageToQueue(event);
    }

    @Override
    public int processMessage(Object message) {
        try {
            IMEvent event = (IMEvent) message;
            logger.debug("Camera ProcessEvent : %s", event);
            String target = event.getTarget();
            switch (InEventName.get(event.getTypeStr())) {
                case startPictureCapture:
                    logger.debug("CameraComponent : doProcessEvent()#startPictureCapture :   capturing photo...");
                    String permissions[] = new String[1];
                    permissions[0] = "android.permission.CAMERA";
                    // Without the CAMERA grant, the request is handed to the permission flow and
                    // this event ends; the permission callback later replays the capture using
                    // pictureRequestCode and the same target and data.
                    if (shouldAskPermission(permissions)) {
                        logger.error("CameraComponent : doProcessEvent()#startPictureCapture : requires camera permissions : " + permissions);
                        requestRuntimePermissions(pictureRequestCode,permissions, event.getTarget(), event.getData());
                        break;
                    }
                    // The target is passed through so that the outcome events go back to the
                    // requester.
                    capturePicture(target, (String) event.getData());
                    logger.debug("CameraComponent : doProcessEvent()#startPictureCapture() :   capturing photo...done");
                    break;
                case getCameraDevices:
                    logger.debug("CameraComponent : doProcessEvent()#getCameraDevices :   getCameraList event : %s", (String) event.getData());
                    String permission[] = new String[1];
                    permission[0] = "android.permission.CAMERA";
                    if (shouldAskPermission(permission)) {
                        logger.error("CameraComponent : doProcessEvent()#startPictureCapture : requires camera permissions : " + permission);
                        requestRuntimePermissions(cameraDevicesRequestCode,permission, event.getTarget(), event.getData());
                        break;
                    }
                    // sendEvent is true, so the filtered list is emitted as a "cameraDevices"
                    // event.
                    getCameraDevices((String) event.getData(), true);
                    break;
                case startVideoCapture:
                    logger.debug("CameraComponent : doProcessEvent()#startVideoCapture :   capture video...");
                    String perm[] = new String[1];
                    perm[0] = "android.permission.CAMERA";
                    if (shouldAskPermission(perm)) {
                        logger.error("CameraComponent : doProcessEvent()#startPictureCapture : requires camera permissions : " + perm);
                        requestRuntimePermissions(videoRequestCode,perm, event.getTarget(), event.getData());
                        break;
                    }
                    // Video carries no target, so all of its outcome events are sent with a null
                    // target.
                    captureVideo((String) event.getData());
                    logger.debug("CameraComponent : doProcessEvent()#startVideoCapture :   capture video...done");
                    break;

                default:
                    logger.debug("CameraComponent Unknown Event :: %s", event.getTypeStr());
                    break;
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return 0;
    }

    /**
     * Sets the flag first so that a capture thread finishing in the meantime neither clears
     * captureState nor reports an outcome. It cancels any recording made with the held lock,
     * clears the camera lock reference, releases the audio lock, and sends an Aborted event
     * matching the saved mode.
     */
    private void pauseCapture(JSONObject capturingState) throws InvalidLockException {
        logger.debug("CameraComp : onPauseAction :: start: %s", capturingState);
        saveStateInProgress = true;
        if (cameraLock != null) {
            cameraProvider.cancelRecording(cameraLock);
        }
        cameraLock = null;
        releaseAudioLock();
        if (capturingState != null) {
            String mode = capturingState.optString("mode");
            if (StringUtil.equals("picture", mode)) {
                sendEvent("onPictureCaptureAborted", null, null);
            } else if (StringUtil.equals("video", mode)) {
                sendEvent("onVideoCaptureAborted", null, null);
            }
        }
        logger.debug("CameraComp : onPauseAction :: end");
    }

    /**
     * Clears the flag and restarts the saved capture. optString turns the stored configData
     * JSONObject back into JSON text, which the capture methods parse again. A restarted picture
     * has a null target.
     */
    private void resumeCapture(JSONObject capturingState) {
        logger.debug("CameraComp : onResumeAction :: start: %s", capturingState);
        saveStateInProgress = false;

        if (capturingState != null) {
            String mode = capturingState.optString("mode");
            if (StringUtil.equals("picture", mode)) {
                capturePicture(null, capturingState.optString("configData"));
            } else if (StringUtil.equals("video", mode)) {
                captureVideo(capturingState.optString("configData"));
            }
        }
        logger.debug("CameraComp : onResumeAction :: end");
    }

    /**
     * Runs the whole capture on a new thread so the message queue is not blocked while recording.
     * The steps are: validate the config, take both the camera and audio locks, record
     * captureState, record, release the locks, report the result.
     */
    private void captureVideo(final String config) {
        logger.debug("CameraComponenet : captureVideo() : begin : cameraConfig=%s", config);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject cameraConfig = JSONUtils.getJsonObject(config, logger);
                // When validation fails, isCameraValid has already sent onVideoCaptureFail with
                // the reason, so the thread simply ends.
                if (isCameraValid(cameraConfig, "onVideoCaptureFail")) {
                    if (acquireLocks(true)) {
                        String fileName = null;
                        try {
                            // Recorded before the blocking capture call so that a pause during
                            // recording can abort it as video and resume it with the same config.
                            captureState = new JSONObject();
                            captureState.put("mode", "video");
                            captureState.put("configData", cameraConfig);

                            // fileName stays null if the provider throws, which leads to
                            // onVideoCaptureFail "Not recorded" below.
                            fileName = cameraProvider.captureVideo(cameraLock, cameraConfig);
                            logger.debug("Saved Video as : %s", fileName);
                        } catch (Exception e) {
                            logger.error("CameraComponent: Exception : ", e);
                        } finally {
                            // Releasing in finally frees both locks even when the capture throws,
                            // so the next capture can acquire them.
                            unlockAll();
                            // Skipped while pausing or saving: pauseCapture has already sent the
                            // Aborted event, and captureState must survive so that resumeCapture
                            // can restart the capture.
                            if (!saveStateInProgress) {
                                captureState = null;
                                if (fileName != null) {
                                    sendEvent("onVideoCaptureComplete", null, null);
                                    // On success two events go out: completion with no payload,
                                    // then "VideoFile" carrying the file name.
                                    sendEvent("VideoFile", null, fileName);
                                } else {
                                    sendEvent("onVideoCaptureFail", null, "Not recorded");
                                }
                            }
                        }
                    } else {
                        // The locks were unavailable (the camera was busy or acquisition failed),
                        // so the failure is reported without a message.
                        sendEvent("onVideoCaptureFail", null, null);
                    }
                }
            }
        }).start();
        logger.debug("CameraComponenet : captureVideo ended");
    }

    /**
     * Only logs the flag; nothing is stored.
     */
    private synchronized void setCuemeReady(boolean readyFlag) {
        logger.debug("CameraComponent : setCuemeReady() : isCuemeReady flag=%b", readyFlag);

    }

    /**
     * Returns true for a null config or a blank cameraId, skipping every check. Otherwise the
     * camera must exist in the device list, and quality, pictureSize and flashMode are checked in
     * that order. The first mismatch sends eventName with a reason and returns false; for example
     * pictureSize {width 640, height 480} passes only if some "supportedsizes" entry has exactly
     * 640 and 480.
     */
    private boolean isCameraValid(JSONObject cameraConfig, String eventName) {
        logger.debug("CameraComponent :: isCameraValid start: %s", cameraConfig);

        boolean valid = false;

        if (cameraConfig == null) {
            valid = true;
        } else {
            String cameraId = cameraConfig.optString("cameraId");
            if (StringUtil.isNotBlank(cameraId)) {
                // Looking up the device may load the device list, which needs the camera lock; if
                // another capture holds it, the list stays unloaded, this returns null and the
                // request fails as "Invalid Camera Id.".
                JSONObject cameraObject = findCameraById(cameraId);

                if (cameraObject == null) {
                    sendEvent(eventName, null, "Invalid Camera Id.");
                    return valid;
                }

                String quality = cameraConfig.optString("quality");

                // optString yields "" rather than null. The check passes when the device has no
                // key named by the quality value (e.g. no "high" key for quality "high"), or when
                // that value equals the device's "quality"; otherwise it fails.
                if (!(cameraObject.has(quality)) || quality == null || StringUtil.equals(quality, cameraObject.optString("quality"))) {
                    ;
                } else {
                    sendEvent(eventName, null, "Invalid quality for choosen Camera.");
                    return valid;
                }

                JSONObject cameraSize = cameraConfig.optJSONObject("pictureSize");
                if (cameraSize != null) {
                    // Missing width or height read as 0 through optInt, so they match only sizes
                    // that also report 0.
                    int size_width = cameraSize.optInt("width");
                    int size_height = cameraSize.optInt("height");
                    boolean isSizeValid = false;
                    // A device without a "supportedsizes" array rejects any requested pictureSize.
                    JSONArray supportedSizes = cameraObject.optJSONArray("supportedsizes");
                    if (supportedSizes != null) {
                        for (int i = 0; i < supportedSizes.length(); i++) {
                            JSONObject supportedSize = supportedSizes.optJSONObject(i);
                            int supportedSizeWidth = supportedSize.optInt("width");
                            int supportedSizeHeight = supportedSize.optInt("height");
                            if ((supportedSizeWidth == size_width) && (supportedSizeHeight == size_height)) {
                                isSizeValid = true;
                                break;
                            }
                        }
                    }
                    if (!isSizeValid) {
                        sendEvent(eventName, null, "Invalid Picture Size for choosen Camera.");
                        return valid;
                    }
                }

                String flashMode = cameraConfig.optString("flashMode");
                if (StringUtil.isNotBlank(flashMode)) {
                    boolean isFlashModeValid = false;
                    // A device without a "flash" array rejects any non-blank flashMode.
                    JSONArray flashModes = cameraObject.optJSONArray("flash");
                    if (flashModes != null) {
                        for (int i = 0; i < flashModes.length(); i++) {
                            String supportedFlashMode = flashModes.optString(i);
                            if (StringUtil.equals(flashMode, supportedFlashMode)) {
                                isFlashModeValid = true;
                                break;
                            }
                        }
                    }

                    if (!isFlashModeValid) {
                        sendEvent(eventName, null, "Invalid Flash Mode for choosen Camera.");
                        return valid;
                    }
                }
            }

            logger.debug("CameraComponent :: isCameraValid end");

            // Reached only when no check failed, or when no cameraId was given.
            valid = true;
        }
        return valid;
    }

    /**
     * Loads the cache without emitting an event, then scans it for the first device whose
     * "cameraId" equals id. Returns null when the list cannot be loaded or no device matches.
     */
    private JSONObject findCameraById(String id) {
        logger.debug("CameraComponent :: isCameraIdValid start : id=%s", id);
        JSONObject foundCameraDevice = null;
        try {
            /* Load Camera Devices First.. */
            getCameraDevices(null, false);
            if (cameraDevices != null) {
                for (int i = 0; i < cameraDevices.length(); i++) {
                    JSONObject cameraDevice = cameraDevices.getJSONObject(i);
                    if (StringUtil.equals(cameraDevice.optString("cameraId"), id)) {
                        foundCameraDevice = cameraDevice;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            logger.error(e);
        }

        logger.debug("CameraComponent :: isCameraIdValid end : %b", foundCameraDevice);
        return foundCameraDevice;
    }

    /**
     * Same flow as captureVideo, but takes only the camera lock, keeps the requester's target for
     * every outcome event, and reports the provider's result as "ImageData".
     */
    private void capturePicture(final String target, final String cameraConfig) {
        logger.debug("CameraComponenet : capturePicture() : begin : config=%s", cameraConfig);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject cameraConfigObj = JSONUtils.getJsonObject(cameraConfig, logger);
                if (isCameraValid(cameraConfigObj, "onPictureCaptureFail")) {
                    if (acquireLocks(false)) {
                        Object fileName = null;
                        try {
                            captureState = new JSONObject();
                            captureState.put("mode", "picture");
                            captureState.put("configData", cameraConfigObj);

                            // The provider returns the picture result as an Object, and it is
                            // forwarded as the event payload unchanged.
                            fileName = cameraProvider.capturePicture(cameraLock, cameraConfigObj);
                        } catch (Exception e) {
                            logger.error("CameraComponent: Exception : ", e);
                        } finally {
                            unlockAll();
                            logger.debug("CameraComponent : capturePicture :: msaveStateInProgress_ : %s", saveStateInProgress);
                            // As with video: during a pause or save, captureState is kept for
                            // resumeCapture and no outcome is sent.
                            if (!saveStateInProgress) {
                                captureState = null;
                                if (fileName != null) {
                                    sendEvent("onPictureCaptureComplete", target, null);
                                    sendEvent("ImageData", target, fileName);
                                } else {
                                    sendEvent("onPictureCaptureFail", target, null);
                                }
                            }
                        }
                    } else {
                        // This failure goes out with a null target, unlike the outcome events in
                        // the finally block.
                        sendEvent("onPictureCaptureFail", null, null);
                    }
                }
            }
        }).start();
        logger.debug("CameraComponenet : capturePicture ended");
    }

    /**
     * Fills the device cache on first use under the camera lock, then filters it by config as a
     * "facing" value compared without case; for example "front" keeps devices whose facing is
     * "FRONT". A blank config returns the whole list. With sendEvent false the call only loads the
     * cache, as findCameraById uses it.
     */
    private void getCameraDevices(String config, boolean sendEvent) {
        logger.debug("CameraComponent : getCameraDevices() : begin : cameraConfig=%s", config);
        if (this.cameraDevices == null) {
            if (acquireLocks(false)) {
                try {
                    // The provider is always asked for every device; filtering happens locally
                    // below.
                    this.cameraDevices = cameraProvider.getCameraDevices(cameraLock, null);
                } catch (InvalidLockException e) {
                    logger.error(e);
                } finally {
                    unlockAll();
                }
            } else {
                // If the camera is busy, nothing is cached, so the next call retries the load.
                if (sendEvent) {
                    sendEvent("getCameraDevicesFail", null, "Cannot retreive camera Details");
                }
                return;
            }
        }
        try {
            JSONArray filteredCameraDevices = new JSONArray();
            // If the load threw, the cache is still null and an empty array is sent as
            // "cameraDevices" rather than a failure.
            if (this.cameraDevices != null) {
                if (StringUtil.isBlankOrNull(config)) {
                    filteredCameraDevices = this.cameraDevices;
                } else {
                    for (int i = 0; i < cameraDevices.length(); i++) {
                        JSONObject cameraDevice = cameraDevices.getJSONObject(i);
                        if (StringUtil.equalsIgnoreCase(config, cameraDevice.optString("facing"))) {
                            filteredCameraDevices.put(cameraDevice);
                        }
                    }
                }
            }
            if (sendEvent) {
                sendEvent("cameraDevices", null, filteredCameraDevices);
            }
        } catch (Exception e) {
            logger.error(e);
            if (sendEvent) {
                sendEvent("getCameraDevicesFail", null, "Cannot retreive camera Details");
            }
        }
        logger.debug("Camera Component :: getCameraDevices end");
    }

    /**
     * Every outgoing event uses the "x-camera" source; imHandler must already be set.
     */
    final void sendEvent(String type, String target, Object message) {
        imHandler.addEvent("x-camera", type, target, message);
    }

    /**
     * A lock still held belongs to an operation in progress on another thread, so the camera is
     * taken and this fails. Success needs the camera lock, and also the audio lock when
     * recordAudio is true. On failure both are released, so no half-acquired state survives.
     */
    private synchronized boolean acquireLocks(boolean recordAudio) {
        logger.debug("CameraComponenet : getCameraLock started");
        boolean allLocksAcquired = false;
        if (cameraLock != null) {
            return false;
        }
        /* Acquire Camera */
        try {
            // Failures here are logged and leave cameraLock null, which makes the result false.
            cameraLock = cameraProvider.acquireLock();
            logger.debug("acquired Camera Lock:: Camera:=%s", cameraLock);
        } catch (Exception e) {
            logger.error(e);
        }

        // The audio lock is attempted only after the camera lock is held.
        if ((cameraLock != null) && (recordAudio)) {
            try {
                audioLock = audioRecorder.acquireLock();
                logger.debug("acquired Audio Lock:: Audio:=%s", audioLock);
            } catch (Exception e) {
                logger.error(e);
            }
        }

        // Example: camera held, recordAudio true, audioLock null gives false. Camera held with
        // recordAudio false gives true, whatever audioLock holds.
        allLocksAcquired = (cameraLock != null) ? ((recordAudio && (audioLock == null)) ? false : true) : false;

        if (!allLocksAcquired) {
            logger.debug("Failed to acquire Lock:: Camera:=%s, Audio:%s", cameraLock, audioLock);
            unlockAll();
        }
        logger.debug("CameraComponenet : getCameraLock ended");
        return allLocksAcquired;
    }

    /**
     * Releases the camera lock, then the audio lock; each field ends up null even if its release
     * throws.
     */
    final void unlockAll() {
        logger.debug("CameraComponenet : cameraUnlock started");
        releaseCameraLock();
        releaseAudioLock();
        logger.debug("CameraComponenet : cameraUnlock ended");
    }

    private void releaseCameraLock() {
        logger.debug("CameraComponenet : releaseCameraLock started");
        try {
            if (cameraLock != null) {
                cameraProvider.releaseLock(cameraLock);
            }
        } catch (Exception e) {
            logger.error(e);
        } finally {
            // Cleared in finally so a throwing releaseLock still leaves the field null, and
            // acquireLocks can try again.
            cameraLock = null;
        }

        logger.debug("CameraComponenet : releaseCameraLock ended");
    }

    private void releaseAudioLock() {
        logger.debug("CameraComponenet : releaseAudioLock started");
        try {
            if (audioLock != null) {
                audioRecorder.releaseLock(audioLock);
            }
        } catch (Exception e) {
            logger.error(e);
        } finally {
            audioLock = null;
        }

        logger.debug("CameraComponenet : releaseAudioLock ended");
    }

    /**
     * Used by unInit and onSaveState: it stops the queue, forgets any saved capture and releases
     * both locks.
     */
    private void cleanup() {
        logger.debug("cleanup :: CameraComponent");
        messageQueue.stopQueue();
        captureState = null;
        saveStateInProgress = false;
        unlockAll();
    }

    /**
     * The listener methods accept every call without storing anything.
     */
    @Override
    public boolean addEventListener(String event, String eventListener) {
        return true;
    }

    @Override
    public String getBase() {
        // No base is kept; setBase ignores its argument.
        return null;
    }

    @Override
    public String getSourceId() {
        return "x-camera";
    }

    @Override
    public boolean onRestoreState(Hashtable initParam,JSONObject oldState) {
       initialize(initParam);
        logger.debug("CameraComp : onRestoreState :: start %s", oldState);
        logger.debug("CameraComp : onRestoreState :: end");
        return true;
    }

    @Override
    public JSONObject onSaveState() throws JSONException {
        logger.debug("CameraComp : onSaveState :: start");
        // Set before cleanup so that a capture thread ending meanwhile does not report an outcome
        // or clear state.
        saveStateInProgress = true;
        JSONObject retVal = new JSONObject();

        if (captureState != null) {
            retVal.put("captureState", captureState);
        }
        cleanup();

        saveStateInProgress = false;
        logger.debug("CameraComp : onSaveState :: end :: %s ", retVal);
        return retVal;
    }

    @Override
    public void clearStateInfo() {
    }

    @Override
    public boolean removeEventListener(String event, String eventListener) {
        return true;
    }

    @Override
    public boolean removeEventListeners() {
        return true;
    }

    @Override
    public void setBase(String base) {
    }

    @Override
    public void setIMHandler(IM imHandler) {
        this.imHandler = imHandler;
    }

    @Override
    public void imReady() {
        logger.debug("CameraComponent : imReady() : arrived");
        setCuemeReady(true);
        logger.debug("CameraComponent : imReady() : setCuemeReady() raised.");
    }

    @Override
    public void unInit() {
        cleanup();
    }

    /**
     * Names must match event type strings exactly. startScreenShot and NONE have no case in
     * processMessage, so they take the default branch.
     */
    private enum InEventName {
        startPictureCapture,
        startVideoCapture,
        startScreenShot,
        getCameraDevices,
        NONE;

        /**
         * Returns NONE for unknown names and for null, because the exception from valueOf is
         * swallowed.
         */
        public static InEventName get(String value) {
            InEventName retVal = InEventName.NONE;
            try {
                retVal = InEventName.valueOf(value);
            } catch (Exception e) {
            }
            return retVal;
        }
    }


    /**
     * A recorder lock handed back is stored only long enough to be released.
     */
    @Override
    public void recorderLockReacquired(Object lock) {
        this.audioLock = lock;
        releaseAudioLock();
    }

    /**
     * Likewise, a camera lock handed back is released at once.
     */
    @Override
    public void cameraLockReacquired(Object lock) {
        this.cameraLock = lock;
        releaseCameraLock();
    }

    @Override
    public void cameraLockRelinquished() {
    }

    @Override
    public void recorderLockRelinquished() {
    }

    /**
     * Refuses to give up a held camera lock when asked; relinquishRecorderLock does the same for
     * the recorder.
     */
    @Override
    public boolean relinquishCameraLock() {
        return false;
    }

    @Override
    public boolean relinquishRecorderLock() {
        return false;
    }

    @Override
    public void recordStarted() {
    }

    @Override
    public void recordStopped() {
    }

    @Override
    public void errorInRecording(String error) {
    }

    /**
     * When the provider reports that the camera was released, both lock references are dropped.
     */
    @Override
    public void cameraReleased() {
        logger.debug("CameraComponenet : cameraReleased start");
        unlockAll();
        logger.debug("CameraComponenet : cameraReleased end");
    }

    /**
     * Below API 23 this always returns false. Otherwise it returns true as soon as any listed
     * permission is not granted. A null context or an empty array also gives false.
     */
    public boolean shouldAskPermission(String[] permissions) {
        boolean shouldAsk = false;
        if (Build.VERSION.SDK_INT >= 23) {
            Context context = Application.getContext();
            if (context != null && permissions != null && permissions.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if(context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
                        shouldAsk = true;
                        break;
                    }
                }

            }
        }
        return shouldAsk;
    }


    /**
     * Target and data travel in the request's map; data is stored as ""+data, so null becomes the
     * text "null". The callback resumes the operation chosen by requestCode on a new thread if
     * every permission was granted. Otherwise it sends that operation's fail event with a
     * PERMISSIONS_ERROR payload listing each permission's state.
     */
    private void requestRuntimePermissions(final int requestCode,String permissions[], String target, Object data) {
        try {
            final String desiredTarget = target;
            final Object desiredData = data;
            HashMap hashMap = new HashMap();
            hashMap.put("target", desiredTarget);
            hashMap.put("data", ""+desiredData);
            Application.requestPermissions(requestCode,permissions, hashMap, new IRuntimePermissionsResult() {

                public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults, HashMap data) {
                    // If the permission or grant arrays are null or empty, nothing is resumed and
                    // no event is sent.
                    if (permissions != null && permissions.length > 0) {
                        if (grantResults != null && grantResults.length > 0) {
                            boolean isPermissionsGranted = true;
                            for (int i = 0; i < permissions.length; i++) {
                                String permission = permissions[i];
                                // Any single denial fails the whole request; the loop still runs
                                // to the end to log each permission.
                                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                    isPermissionsGranted = false;
                                }
                                logger.debug("CameraComponent : requestRuntimePermissions#onRequestPermissionsResult : permission [%s] : %b", permission, isPermissionsGranted);
                            }

                            // The data is read back from the map returned with the result, not
                            // from the outer parameter.
                            final String requestData = (String) data.get("data");
                            if (isPermissionsGranted) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        logger.debug("CameraComponent : activate()#onRequestPermissionsResult() : User granted requested permissions.");

                                        // Waits a second, on this new thread, before replaying the
                                        // request.
                                        try {
                                            // short pause before resuming the request
                                            Thread.sleep(1000);
                                        } catch (Exception e) {

                                        }

                                        if (requestCode == pictureRequestCode) {
                                            logger.debug("CameraComponent : activate()#onRequestPermissionsResult() : resuming picture capture...");
                                            capturePicture(target, requestData);
                                        } else if (requestCode == cameraDevicesRequestCode) {
                                            logger.debug("CameraComponent : activate()#onRequestPermissionsResult() : resuming getDevices...");
                                            getCameraDevices(requestData, true);
                                        } else if (requestCode == videoRequestCode) {
                                            logger.debug("CameraComponent : activate()#onRequestPermissionsResult() : resuming video capture...");
                                            captureVideo(requestData);
                                        }


                                    }
                                }).start();
                            } else {
                                logger.error("CameraComponent : activate()#onRequestPermissionsResult() : User denied permission.");
                                // Uses the shared PERMISSIONS_ERROR (code 8888) and adds
                                // requiredPermissions, one object per result entry.
                                JSONObject errorObject = CameraComponentExceptionGeneral.PERMISSIONS_ERROR.toJson();

                                JSONArray requiredPermissions = new JSONArray();
                                if (permissions != null && permissions.length > 0) {
                                    if (grantResults != null && grantResults.length > 0) {
                                        for (int i = 0; i < grantResults.length; i++) {
                                            try {
                                                JSONObject currentObject = new JSONObject();

                                                String permission = permissions[i];
                                                boolean isPermissionGranted = false;
                                                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                                    isPermissionGranted = true;
                                                }

                                                currentObject.putOpt("permission", permission);
                                                currentObject.putOpt("isPermissionGranted", isPermissionGranted);

                                                if (!isPermissionGranted) {
                                                    try {
                                                        // A false rationale answer after a denial is taken
                                                        // to mean the user chose not to be asked again, and
                                                        // is recorded as its negation.
                                                        boolean state = Application.getContext()
                                                                .shouldShowRequestPermissionRationale(permission);
                                                        currentObject.putOpt("shouldShowRequestPermissionRationale", state);
                                                        currentObject.putOpt("isDoNotAskAgainCheckedByUser", !state);
                                                    } catch (Exception e) {

                                                    }
                                                }

                                                // The entry is added even if the rationale lookup
                                                // threw; it then has no rationale fields.
                                                requiredPermissions.put(currentObject);
                                            } catch (Exception e) {

                                            }
                                        }
                                    }
                                }
                                try {
                                    errorObject.putOpt("requiredPermissions", requiredPermissions);
                                } catch (JSONException e1) {

                                }

                                // Each request code sends its own fail event with the original
                                // target; any other code sends nothing.
                                if (requestCode == pictureRequestCode) {
                                    sendEvent("onPictureCaptureFail", target, errorObject);
                                } else if (requestCode == cameraDevicesRequestCode) {
                                    sendEvent("getCameraDevicesFail", target, errorObject);
                                } else if (requestCode == videoRequestCode) {
                                    sendEvent("onVideoCaptureFail", target, errorObject);
                                }
                            }
                        }
                    }
                }
            }, logger);


        } catch (Exception e) {
            // If the request itself throws, the matching fail event carries PERMISSIONS_ERROR with
            // the exception text as its description.
            logger.error("CameraComponent : requestRuntimePermissions() : requesting permission failed : exception : %s", e);
            logger.error(e);
            if (requestCode == pictureRequestCode) {
                sendEvent("onPictureCaptureFail", target, CameraComponentExceptionGeneral.PERMISSIONS_ERROR.toJson(""+e));
            } else if (requestCode == cameraDevicesRequestCode) {
                sendEvent("getCameraDevicesFail", target, CameraComponentExceptionGeneral.PERMISSIONS_ERROR.toJson(""+e));
            } else if (requestCode == videoRequestCode) {
                sendEvent("onVideoCaptureFail", target, CameraComponentExceptionGeneral.PERMISSIONS_ERROR.toJson(""+e));
            }
        }
    }
}
