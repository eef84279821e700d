/*
 * Static helpers over the android.hardware.Camera API for listing, opening and configuring
 * cameras. getCameraDevices filters ids by facing through getCameraFacing, then getCameraDetails
 * opens each match, reads its Parameters and CamcorderProfile support into JSON and releases it.
 * getCamera and getCameraId choose the back camera if there is one and fall back to the front one.
 * updateCameraConfig gets a picture size from calcPictureSize using the real display size, lets a
 * requested size override it, and applies size, flash, focus and format in one setParameters call.
 * The screen helpers read system services through Application.getContext().
 */
package com.cydara.cueme.platform.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.PowerManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraUtils
{
    /**
     * Reads the facing constant from CameraInfo without opening the camera, so getCameraDevices
     * can filter ids before getCameraDetails opens any.
     */
    private static int getCameraFacing(int id)
    {
        android.hardware.Camera.CameraInfo camInfo = new android.hardware.Camera.CameraInfo();
        Camera.getCameraInfo(id, camInfo);
        return camInfo.facing;
    }

    // Returns the last camera id with the given facing, or -1.
    private static int findCameraIdByFacing(int facing, Logger logger)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++)
        {
            Camera.getCameraInfo(i, info);
            logger.debug("ci facing  " + info.facing);
            // The loop never breaks, so a later match overwrites an earlier one: with ids 0 back,
            // 1 front and 2 back, the back lookup returns 2.
            if (info.facing == facing)
            {
                cameraId = i;
            }
        }
        return cameraId;
    }

    /**
     * Opens the camera through getCamera, copies its parameters into JSON and releases it in the
     * finally block. A failure is logged and the object built so far is returned: empty if the
     * open fails, partial if a put fails. The facing argument only chooses the label; it is not
     * read from the opened camera.
     */
    private static JSONObject getCameraDetails(int cameraId, int cameraFacing, Logger logger)
    {
        logger.debug("CameraUtils :: getCameraDetails start : %s", cameraId);
        JSONObject cameraDetails = new JSONObject();
        Camera camera = null;
        try
        {
            CuemeCamera cueCam = getCamera(cameraId, logger);
            camera = cueCam.getCamera();
            Camera.Parameters cameraParams = camera.getParameters();
            JSONArray jsonSizesList = new JSONArray();
            // A size that fails to convert is logged and skipped, and the remaining sizes are
            // still listed.
            for (Camera.Size sizes : cameraParams.getSupportedPictureSizes())
            {
                try
                {
                    JSONObject imageSize = new JSONObject();
                    imageSize.put(CameraProvider.WIDTH, sizes.width);
                    imageSize.put(CameraProvider.HEIGHT, sizes.height);
                    jsonSizesList.put(imageSize);
                }
                catch (JSONException jsone)
                {
                    logger.error(jsone);
                }
            }
            try
            {
                cameraDetails.put(CameraProvider.CAMERA_ID, cameraId);
                // Facing constants map to "front" or "back"; any other value is labelled
                // "Unknown".
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    cameraDetails.putOpt(CameraProvider.FACING, CameraProvider.CAMERA_FACING_FRONT);
                }
                else if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    cameraDetails.putOpt(CameraProvider.FACING, CameraProvider.CAMERA_FACING_BACK);
                }
                else
                {
                    cameraDetails.putOpt(CameraProvider.FACING, "Unknown");
                }

                cameraDetails.put(CameraProvider.SUPPORTED_SIZES, jsonSizesList);

                cameraDetails.put(CameraProvider.FLASH, JSONUtils.getJSONArray(cameraParams.getSupportedFlashModes()));

                // A CamcorderProfile quality constant, or -1 when the id has none of the profiles
                // checked.
                cameraDetails.put(CameraProvider.QUALITY, getCameraQuality(cameraId));

                cameraDetails.put(CameraProvider.SUPPORTED_FOCUS_MODES,
                        JSONUtils.getJSONArray(cameraParams.getSupportedFocusModes()));
            }
            catch (JSONException jsone)
            {
                logger.error(jsone);
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        finally
        {
            try
            {
                // camera is set only after the open succeeded, so a failed open leaves nothing to
                // release; it is released directly, since no preview was started here.
                if (camera != null)
                {
                    camera.release();
                }
            }
            catch (Exception ex)
            {
            }
        }

        logger.debug("CameraUtils :: getCameraDetails end : %s", cameraDetails);
        return cameraDetails;
    }

    protected static int getBackCameraId(Logger logger)
    {
        return findCameraIdByFacing(Camera.CameraInfo.CAMERA_FACING_BACK, logger);
    }

    /**
     * Opens a specific id; Camera.open throws a RuntimeException when the camera cannot be
     * connected, and the caller must release the returned camera.
     */
    protected static CuemeCamera getCamera(int cameraId, Logger logger)
    {
        return new CuemeCamera(cameraId, getCameraFacing(cameraId), Camera.open(cameraId));
    }

    /**
     * Opens the back camera if one exists, else the front one, and returns null when neither is
     * found; the caller owns the open camera and must release it.
     */
    protected static CuemeCamera getCamera(Logger logger)
    {
        CuemeCamera ret = null;
        int cameraId = getBackCameraId(logger);
        if (cameraId != -1)
        {
            ret = new CuemeCamera(cameraId, Camera.CameraInfo.CAMERA_FACING_BACK, Camera.open(cameraId));
        }
        else
        {
            cameraId = getFrontCameraId(logger);
            if (cameraId != -1)
            {
                ret = new CuemeCamera(cameraId, Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.open(cameraId));
            }
        }
        return ret;
    }

    /**
     * Same back-then-front choice as getCamera(Logger) without opening anything; -1 when no camera
     * of either facing exists.
     */
    protected static int getCameraId(Logger logger)
    {
        int cameraId = getBackCameraId(logger);
        if (cameraId == -1)
        {
            cameraId = getFrontCameraId(logger);
        }
        return cameraId;
    }

    /**
     * Checks profiles in a fixed order and returns the first one present, so an id with
     * QUALITY_HIGH returns it even if it also has 1080P; -1 when none of the listed profiles
     * exist.
     */
    protected static int getCameraQuality(int cameraId)
    {
        int quality = -1;
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH))
        {
            quality = CamcorderProfile.QUALITY_HIGH;
        }
        else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P))
        {
            quality = CamcorderProfile.QUALITY_480P;
        }
        else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P))
        {
            quality = CamcorderProfile.QUALITY_720P;
        }
        else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P))
        {
            quality = CamcorderProfile.QUALITY_1080P;
        }
        else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_CIF))
        {
            quality = CamcorderProfile.QUALITY_CIF;
        }
        else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_LOW))
        {
            quality = CamcorderProfile.QUALITY_LOW;
        }
        else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QCIF))
        {
            quality = CamcorderProfile.QUALITY_QCIF;
        }
        else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA))
        {
            quality = CamcorderProfile.QUALITY_QVGA;
        }
        return quality;
    }

    /**
     * Default display from the application context's WindowManager.
     */
    protected static Display getDisplayService()
    {
        return ((WindowManager) com.cydara.mmi.gui.Application.getContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    protected static int getFrontCameraId(Logger logger)
    {
        return findCameraIdByFacing(Camera.CameraInfo.CAMERA_FACING_FRONT, logger);
    }

    /**
     * Picks one of two values for each display rotation: the first when angle is at most
     * COMPARE_VALUE, the second otherwise. Example: ROTATION_180 with angle 30 and COMPARE_VALUE
     * 45 gives 270, and angle 60 gives 180. An orientation other than the four Surface constants
     * returns -1.
     */
    protected static int getRotateAngle(int angle, int COMPARE_VALUE, int orientation)
    {
        int rotation = -1;
        switch (orientation)
        {
            case Surface.ROTATION_0:
                rotation = angle <= COMPARE_VALUE ? 90 : 0;
                break;

            case Surface.ROTATION_90:
                rotation = angle <= COMPARE_VALUE ? 270 : 0;
                break;

            case Surface.ROTATION_180:
                rotation = angle <= COMPARE_VALUE ? 270 : 180;
                break;

            case Surface.ROTATION_270:
                rotation = angle <= COMPARE_VALUE ? 90 : 180;
                break;
        }
        return rotation;
    }

    /**
     * Fills a new Point with the size reported by Display.getSize.
     */
    public static final Point getSize(Display display)
    {
        Point pt = new Point();
        display.getSize(pt);
        return pt;
    }

    /**
     * Reports through PowerManager whether the screen is on.
     */
    protected static boolean isScreenOn()
    {
        return ((PowerManager) Application.getContext().getSystemService(Context.POWER_SERVICE))
                .isScreenOn();
    }

    /**
     * Reads the camera's Parameters once and changes size, flash, focus and format in separate try
     * blocks, so one failure does not skip the next, then applies them all in one setParameters
     * call. If that call fails, every change is dropped and only logged.
     */
    protected static void updateCameraConfig(Camera camera, JSONObject startpictureSize, String flashMode,
            int imageFormat, Logger logger, boolean keepSameResolution, boolean setContiuousFocus)
    {
        logger.debug(
                "CameraUtils : updateCameraConfig() :: camera : %s, startpictureSize : %s, flashMode : %s, imageFormat : %s, keepSameResolution : %s",
                camera, startpictureSize, flashMode, imageFormat, keepSameResolution);
        Camera.Parameters parameters = camera.getParameters();
        WindowManager w = (WindowManager) Application.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        // The point starts from getWidth and getHeight and is then overwritten by getRealSize, the
        // full physical display size.
        Point resolution = new Point(d.getWidth(), d.getHeight());
        d.getRealSize(resolution);
        try
        {

            JSONObject size = calcPictureSize(camera, resolution, logger);
            logger.debug("CameraUtils : updateCameraConfig : size: %s", size);
            // optInt yields 0 for a key calcPictureSize did not set.
            int height = size.optInt(CameraProvider.HEIGHT);
            int width = size.optInt(CameraProvider.WIDTH);
            // A requested size wins only when it has both keys and either keepSameResolution is
            // true or its width fits the screen width; height is not compared. Example: on a
            // 1080-wide screen, a requested 1920x1080 is kept only with keepSameResolution,
            // otherwise the computed size is used.
            if ((startpictureSize != null && startpictureSize.has(CameraProvider.WIDTH)
                    && startpictureSize.has(CameraProvider.HEIGHT))
                    && (keepSameResolution == true || startpictureSize.optInt(CameraProvider.WIDTH) <= resolution.x))
            {
                logger.debug("Keeping requested resolution.");
                height = startpictureSize.optInt(CameraProvider.HEIGHT);
                width = startpictureSize.optInt(CameraProvider.WIDTH);
            }
            logger.debug("width : %s :: height : %s", width, height);
            parameters.setPictureSize(width, height);
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        try
        {
            // A blank mode leaves the camera's flash mode unchanged.
            if (StringUtil.isNotBlank(flashMode))
            {
                parameters.setFlashMode(flashMode);
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        // A failure to set continuous-picture focus is ignored without logging, and the remaining
        // settings still apply.
        if (setContiuousFocus)
        {
            try
            {
                logger.debug(
                        "CameraUtils : updateCameraConfig() : setting focus_mode to 'continuous_picture ...'");
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                logger.debug(
                        "CameraUtils : updateCameraConfig() : setting focus_mode to 'continuous_picture ...done'");
            }
            catch (Exception e)
            {

            }
        }
        try
        {
            parameters.setPictureFormat(imageFormat);
            camera.setParameters(parameters);
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        logger.debug("CameraUtils : updateCameraConfig() end");
    }

    /**
     * Groups supported sizes by width and tries widths from largest down. It takes the first width
     * no wider than resolution.x and the tallest of its heights no taller than resolution.y.
     * Example: sizes 1920x1080, 1280x960 and 1280x720 on a 1280x800 screen skip 1920, try heights
     * 960 then 720, and return width 1280 and height 720.
     */
    public static JSONObject calcPictureSize(Camera camera, Point resolution, Logger logger)
    {
        logger.debug("CameraUtils : calcPictureSize() start");
        HashMap<Integer, List<Integer>> hasmap = new HashMap<Integer, List<Integer>>();
        for (Camera.Size sizes : camera.getParameters().getSupportedPictureSizes())
        {
            try
            {
                if (!hasmap.isEmpty() && hasmap.containsKey(sizes.width))
                {
                    // A width already seen gets the height added to its existing list, so each
                    // width has one entry holding all its heights.
                    List<Integer> tempListHeight = hasmap.get(sizes.width);
                    tempListHeight.add(sizes.height);
                    hasmap.put(sizes.width, tempListHeight);
                }
                else
                {
                    List<Integer> listHeight = new ArrayList<Integer>();
                    listHeight.add(sizes.height);
                    hasmap.put(sizes.width, listHeight);
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        List<Integer> arlist = new ArrayList<Integer>(hasmap.keySet());
        Collections.sort(arlist, Collections.reverseOrder());
        logger.debug("ArrayList of width after sorting %s ", arlist);
        logger.debug("resolution.x = %d", resolution.x);
        logger.debug("resolution.y = %d", resolution.y);
        JSONObject sizeobj = new JSONObject();
        for (int vwidth : arlist)
        {
            if (vwidth <= resolution.x)
            { // get sizes according to this vwidth as
              // widths
                List<Integer> listofheight = hasmap.get(vwidth);
                Collections.sort(listofheight, Collections.reverseOrder());
                logger.debug("listofheight : %s", listofheight);
                for (int vheight : listofheight)
                {
                    if (vheight <= resolution.y)
                    {
                        try
                        {
                            sizeobj.put(CameraProvider.WIDTH, vwidth);
                            sizeobj.put(CameraProvider.HEIGHT, vheight);
                        }
                        catch (JSONException e)
                        {
                            logger.error(e);
                        }
                        break;
                    }
                }
                // Only the first fitting width is tried; if none of its heights fit, the returned
                // object stays empty, as it does when no width fits.
                break;
            }
        }
        logger.debug("CameraUtils : calcPictureSize() : retvalue : %s", sizeobj);
        return sizeobj;
    }

    public static JSONArray getCameraDevices(String cameraFacing, Logger logger)
    {
        logger.debug("CameraUtils :: getCameraDevices start: %s", cameraFacing);
        JSONArray cameras = new JSONArray();
        int numberOfCameras = Camera.getNumberOfCameras();
        int facing = -1;
        // Only "back" and "front" select a facing; any other string leaves -1, which lists every
        // camera.
        if (StringUtil.equals(cameraFacing, CameraProvider.CAMERA_FACING_BACK))
        {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        else if (StringUtil.equals(cameraFacing, CameraProvider.CAMERA_FACING_FRONT))
        {
            facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        if (numberOfCameras > 0)
        {
            for (int i = 0; i < numberOfCameras; i++)
            {
                int ti = getCameraFacing(i);
                if (facing == -1 || facing == ti)
                {
                    // Each match is opened and released in turn; a camera that cannot be opened
                    // still adds an entry, left empty by getCameraDetails.
                    JSONObject cd = getCameraDetails(i, ti, logger);
                    cameras.put(cd);
                }
            }
        }
        logger.debug("CameraUtils :: getCameraDevices end :%s", cameras);
        return cameras;
    }

}
