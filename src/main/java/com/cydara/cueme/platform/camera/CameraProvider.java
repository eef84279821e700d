/*
 * Controls one camera lock shared by all CameraProvider instances and runs blocking picture and
 * video captures for whoever holds it. The lock state lives in static fields guarded by the
 * CameraProvider.class monitor. acquireLock asks the current holder to give the camera up, parks
 * that holder in a wait queue and hands the caller a fresh token object. releaseCamera passes a
 * new token to the first queued holder or, with none queued, tells registered listeners the camera
 * is free. Each capture call checks the token, starts a preview activity with this provider in its
 * parameters, then waits on captureMonitor until a result is stored or previewClosed or
 * cancelRecording clears captureInProgress.
 */
package com.cydara.cueme.platform.camera;

import com.cydara.cueme.platform.IResourceAvailableCallback;
import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.platform.util.ReferenceUtils;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraProvider implements IProviderCallback
{
    /**
     * Keys and values of the JSON objects used for camera configs, picture sizes and the device
     * descriptions CameraUtils builds; FACING holds CAMERA_FACING_FRONT or CAMERA_FACING_BACK.
     */
    public static final String FACING = "facing";

    public static final String CAMERA_ID = "cameraId";

    public static final String HEIGHT = "height";

    public static final String WIDTH = "width";

    public static final String PICTURE_SIZE = "pictureSize";

    public static final String FLASH_MODE = "flashMode";

    public static final String CAMERA_FACING_FRONT = "front";

    public static final String CAMERA_FACING_BACK = "back";

    public static final String SUPPORTED_SIZES = "supportedsizes";

    public static final String QUALITY = "quality";

    public static final String FLASH = "flash";

    public static final String SUPPORTED_FOCUS_MODES = "supportedFocusModes";

    private IApplicationContext appContext = null;

    private ICameraCallback callback = null;

    private Logger logger = null;

    /**
     * Written by capturedImage and read by the thread blocked in getImage; reset to null at the
     * start of each capturePicture.
     */
    private Object imageResult;

    private String videoResult = null;

    /**
     * True from just before a capture activity starts until previewClosed or cancelRecording
     * clears it; while it is true, getImage and getVideoFile keep waiting.
     */
    private boolean captureInProgress = false;

    /**
     * getImage and getVideoFile wait on this monitor, and previewClosed and cancelRecording notify
     * it; captureCancelled makes capturedImage and capturedVideoFile store null instead of the
     * result.
     */
    private Object captureMonitor = new Object();
    private boolean captureCancelled = false;
    private String packageName = null;

    /**
     * Token given to the current holder; null means the camera is free. It and the other static
     * lock fields are shared by all instances and changed only under the CameraProvider.class
     * monitor.
     */
    private static Object lockOwner = null;

    /**
     * Time the lock was granted, used only in debug logging.
     */
    private static Date lockTime = null;

    /**
     * Callbacks told when the camera becomes free or taken; grantLock empties the list, so a
     * listener hears of at most one grant before it must register again.
     */
    private static List resourceListeners = new ArrayList();

    /**
     * Holders that gave the lock up under acquireLock, in order; releaseCamera hands the lock back
     * to the head of this list before telling any listener.
     */
    private static List lockWaitQueue = new ArrayList();

    /**
     * Callback of the current holder; acquireLock asks it through relinquishCameraLock whether
     * another caller may take the lock.
     */
    private static ICameraCallback lockHolder = null;

    /**
     * Preview activity reported through setActivity; releaseCamera finishes it before freeing the
     * lock.
     */
    private CuemeActivity previewActivity = null;

    /**
     * The given callback is this instance's identity in the lock: acquireLock grants the lock to
     * it, and it receives cameraReleased when the preview closes.
     */
    public CameraProvider(ICameraCallback cb, IApplicationContext ac, String packageName, Logger l)
    {
        callback = cb;
        appContext = ac;
        logger = l;
        this.packageName = packageName;
        logger.debug("CameraProvider created.");
    }

    /**
     * Nulls the token, holder and grant time but leaves the wait queue and listeners alone; both
     * callers hold the class monitor. Returns 0, or -1 only if logging or clearing throws.
     */
    private int clearLockState()
    {
        logger.debug("CameraProvider :: release : start");
        int status = -1;
        try
        {
            logger.debug("CameraProvider :: Lock was held from %s to %s", lockTime, new Date());
            lockOwner = null;
            lockHolder = null;
            lockTime = null;
            status = 0;
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        logger.debug("CameraProvider :: release : end : status=%d", status);
        return status;
    }

    /**
     * Issues a new token object for cb and records cb as holder. Removing cb from the queue and
     * listeners first keeps the new holder from being told it lost the camera it just got. Called
     * only from acquireLock and releaseCamera while they hold the class monitor.
     */
    private static Object grantLock(ICameraCallback cb)
    {
        lockOwner = new Object();
        lockTime = new Date();
        lockHolder = cb;
        if (lockWaitQueue.contains(cb))
        {
            lockWaitQueue.remove(cb);
        }
        if (resourceListeners.contains(cb))
        {
            resourceListeners.remove(cb);
        }
        // Every other listener is told the camera is taken, then the list is emptied.
        for (int i = 0; i < resourceListeners.size(); i++)
        {
            ((IResourceAvailableCallback) resourceListeners.get(i)).resourceNotAvailable();
        }
        resourceListeners.clear();
        return lockOwner;
    }

    /**
     * Builds the activity extras under the keys "logger", "provider" and "cameraConfig"; passing
     * this provider gives the activity an object whose IProviderCallback methods accept its
     * results and close event.
     */
    private HashMap buildActivityParams(JSONObject config)
    {
        HashMap previewActivityParams = new HashMap();
        previewActivityParams.put("logger", logger);
        previewActivityParams.put("provider", this);
        previewActivityParams.put("cameraConfig", config);
        return previewActivityParams;
    }

    /**
     * Holds the class monitor, which guards the static lock state of all instances, while it
     * clears the lock and picks the next holder.
     */
    private int releaseCamera()
    {
        logger.debug("CameraProvider :: releaseCamera : start");
        int status = -1;
        synchronized (CameraProvider.class)
        {

            try
            {
                // A failure while finishing the preview is ignored, so the lock is still cleared
                // and passed on.
                if (previewActivity != null)
                {
                    previewActivity.finishActivity();
                }
            }
            catch (Exception e)
            {
            }
            status = clearLockState();
            logger.debug("CameraProvider :: Lock was held from %s to %s", lockTime, new Date());
            // A queued former holder takes priority: if A gave the lock to B, B's release hands A
            // a new token through cameraLockReacquired, and listeners get resourceNotAvailable
            // from grantLock instead of resourceAvailable.
            if (lockWaitQueue != null && lockWaitQueue.size() > 0)
            {
                ICameraCallback qcallback = (ICameraCallback) lockWaitQueue.remove(0);
                qcallback.cameraLockReacquired(grantLock(qcallback));
            }
            else if (resourceListeners != null && resourceListeners.size() > 0)
            {

                // Listeners are told the camera is free but stay registered, unlike in grantLock.
                for (int i = 0; i < resourceListeners.size(); i++)
                {
                    ((IResourceAvailableCallback) resourceListeners.get(i)).resourceAvailable();
                }
            }
        }
        logger.debug("CameraProvider :: releaseCamera : end : " + status);
        return status;
    }

    /**
     * Returns a new token for this instance's callback, or null when the holder refuses. Example:
     * A holds the lock and B calls; if A.relinquishCameraLock returns true, A gets
     * cameraLockRelinquished and joins the wait queue and B receives the token; if it returns
     * false, B gets null and nothing changes.
     */
    public Object acquireLock()
    {
        synchronized (CameraProvider.class)
        {
            Object ret = null;
            if (lockOwner != null && lockHolder != null)
            {
                boolean relinquished = lockHolder.relinquishCameraLock();
                if (relinquished)
                { // queue the current holder so it gets the lock back later
                  logger.debug("CameraProvider : relinquished the Lock, so assigning to new process.");
                  // The holder is kept before clearLockState sets lockHolder to null, so that it is
                  // notified and queued.
                  ICameraCallback formerHolder = lockHolder;
                  clearLockState();
                  formerHolder.cameraLockRelinquished();
                  // register the callback
                  lockWaitQueue.add(formerHolder);
                }
                else
                {
                    logger.debug("CameraProvider : Lock is not relinquished, so can't assign to new process.");
                    return ret;
                }
            }
            // A token is still set here only when one existed with no recorded holder, and null is
            // then returned.
            if (lockOwner == null)
            { // assign new lockOwner
              ret = grantLock(callback);
            }
            else
            {
                logger.debug("CameraProvider : Currently lock is owned by another process, so can be assigned.");
            }
            return ret;
        }
    }

    @Override
    public void cameraReleased()
    {
        // Forwards the camera-released event to this instance's callback.
        callback.cameraReleased();
    }

    /**
     * Sets the cancel flag first, so a result that arrives while the preview closes is turned into
     * null; once the camera is released, ends the aborted capture's wait.
     */
    public int cancelRecording(Object lock) throws InvalidLockException
    {
        logger.debug("CameraProvider :: cancelRecording : start");
        // Compared by reference with the current token, so a token kept from before a release or
        // handover fails.
        if (lockOwner != lock)
        {
            throw new InvalidLockException("Camera Lock is invalid. May not be the owner of the Lock.");
        }
        captureCancelled = true;
        int status = releaseCamera();
        // Clearing the flag is what ends the wait loop; notifyAll only wakes the waiter before its
        // 500 ms timeout.
        captureInProgress = false;
        synchronized (captureMonitor)
        {
            captureMonitor.notifyAll();
        }
        return status;
    }

    /**
     * Blocks the calling thread until the image arrives or the preview closes, then returns the
     * image, or null on cancel or error.
     */
    public Object capturePicture(Object cameraLock, JSONObject cameraConfig) throws InvalidLockException
    {
        if (ReferenceUtils.isSameReference(lockOwner, cameraLock) == false)
        {
            throw new InvalidLockException("Camera Lock is invalid. May not be the owner of the Lock.");
        }
        // Cleared first so getImage waits for this capture rather than returning an image left
        // from an earlier one.
        imageResult = null;
        try
        {
            captureCancelled = false;
            // Both flags are set before the activity starts, so a result or close that arrives at
            // once counts for this capture.
            captureInProgress = true;
            appContext.startActivity(packageName, CameraActivity.class, null, buildActivityParams(cameraConfig));
            imageResult = getImage();
        }
        catch (Exception e)
        {
            // A failure to start the activity or while waiting is logged, and whatever imageResult
            // then holds is returned.
            logger.error(e);
        }
        return imageResult;
    }

    /**
     * Same flow as capturePicture with VideoRecorderActivity; blocks until capturedVideoFile
     * supplies a file path or the preview closes, returning null on cancel or error.
     */
    public String captureVideo(Object cameraLock, JSONObject cameraConfig) throws InvalidLockException
    {
        if (ReferenceUtils.isSameReference(lockOwner, cameraLock) == false)
        {
            throw new InvalidLockException("Camera Lock is invalid. May not be the owner of the Lock.");
        }
        videoResult = null;
        try
        {
            captureCancelled = false;
            captureInProgress = true;
            HashMap params = buildActivityParams(cameraConfig);

            appContext.startActivity(packageName, VideoRecorderActivity.class, null, params);
            videoResult = getVideoFile();
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        return videoResult;
    }

    @Override
    public void capturedImage(Object image)
    {
        // A result that arrives after cancelRecording set the flag is replaced by null, so the
        // cancelled capture returns null.
        if (captureCancelled == true)
        {
            imageResult = null;
        }
        else
        {
            imageResult = image;
        }
    }

    @Override
    public void capturedVideoFile(String videoFile)
    {
        // Same rule as capturedImage, applied to the video file path.
        if (captureCancelled == true)
        {
            videoResult = null;
        }
        else
        {
            videoResult = videoFile;
        }
    }

    /**
     * Needs the current token; facing "front" or "back" filters the list, and any other value
     * lists every camera.
     */
    public JSONArray getCameraDevices(Object cameraLock, String facing) throws InvalidLockException
    {
        logger.debug("CameraProvider :: getCameraDevices start: %s", facing);
        if (lockOwner != cameraLock)
        {
            throw new InvalidLockException("Camera Lock is invalid. May not be the owner of the Lock.");
        }
        JSONArray cameras = CameraUtils.getCameraDevices(facing, logger);
        logger.debug("CameraProvider :: getCameraDevices end: %s", cameras);
        return cameras;
    }

    @Override
    public String getCapturedVideo()
    {
        // Returns the last stored path without waiting; null before a result arrives or after a
        // cancel.
        return videoResult;
    }

    // Waits until an image arrives or the preview is closed.
    public Object getImage()
    {
        Object capturedImage = null;
        try
        {
            // Returns at once if a result is already stored.
            if (imageResult == null)
            {
                // Loops until a result arrives or captureInProgress goes false. Each wait ends
                // after 500 ms, so a notify sent before this thread waits costs at most half a
                // second, and interrupts are swallowed while the loop goes on.
                while (captureInProgress && imageResult == null)
                {
                    synchronized (captureMonitor)
                    {
                        try
                        {
                            captureMonitor.wait(500);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
            capturedImage = imageResult;
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        return capturedImage;
    }

    /**
     * Video counterpart of getImage with the same exit rules, returning the stored file path or
     * null.
     */
    public String getVideoFile()
    {
        String capturedImage = null;
        try
        {
            if (videoResult == null)
            {
                while (captureInProgress && videoResult == null)
                {
                    synchronized (captureMonitor)
                    {
                        try
                        {
                            captureMonitor.wait(500);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
            capturedImage = videoResult;
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        return capturedImage;
    }

    @Override
    public void previewClosed()
    {
        try
        {
            // The waiter may wake before captureInProgress is cleared, but it rechecks the flag
            // and returns within one further 500 ms wait.
            synchronized (captureMonitor)
            {
                captureMonitor.notifyAll();
            }
            captureInProgress = false;
            // The owner's callback hears of the release here; the lock itself stays held until
            // releaseLock or cancelRecording.
            callback.cameraReleased();
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }

    public void registerNotifyCallback(IResourceAvailableCallback cb)
    {
        // Duplicates are ignored; the class monitor is taken because grantLock and releaseCamera
        // walk the same static list.
        synchronized (CameraProvider.class)
        {
            if (resourceListeners.contains(cb) == false)
            {
                resourceListeners.add(cb);
            }
        }
    }

    /**
     * Releases only for the current token and returns the status of releaseCamera: 0, or -1 if
     * clearing failed.
     */
    public int releaseLock(Object cameraLock) throws InvalidLockException
    {
        logger.debug("CameraProvider :: releaseLock : start");
        if (ReferenceUtils.isSameReference(lockOwner, cameraLock) == false)
        {
            throw new InvalidLockException("Camera Lock is invalid. May not be the owner of the Lock.");
        }
        return releaseCamera();
    }

    @Override
    public void setActivity(CuemeActivity _previewActivity)
    {
        // Kept so releaseCamera can finish the preview when the lock is freed.
        this.previewActivity = _previewActivity;
    }

    public void unRegisterNotifyCallback(IResourceAvailableCallback cb)
    {
        synchronized (CameraProvider.class)
        {
            // Removing a listener that is not registered does nothing.
            if (resourceListeners.contains(cb))
            {
                resourceListeners.remove(cb);
            }
        }
    }

}
