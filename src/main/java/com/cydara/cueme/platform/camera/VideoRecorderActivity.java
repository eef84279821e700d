/*
 * Full-screen video recording screen: it builds the preview, close, record and zoom controls in
 * code, opens the camera and records MP4 files through a MediaRecorder driven by that camera.
 * Settings arrive in the map passed to onCreate, and the IProviderCallback it carries is told each
 * captured file path and when the preview closes. The record button toggles between
 * startRecording, which locks the screen orientation, builds the output path and configures and
 * starts the recorder, and stopRecording, which unlocks orientation, releases the recorder and
 * reports the file. Fields such as previewing, zoomLevel, maxZoom and cuemeCamera are
 * package-visible because the Preview surface reads and writes them.
 */
package com.cydara.cueme.platform.camera;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ZoomControls;

import com.cydara.android.view.ViewHelper;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class VideoRecorderActivity extends CuemeActivity {

  /**
   * Non-null only from startRecording until releaseMediaRecorder clears it.
   */
  public MediaRecorder mMediaRecorder_;

  Preview preview;
  ImageButton closeButton;
  ImageButton recordButton;
  /**
   * True while the camera preview runs; set by onCreate and Preview, cleared by release paths and
   * onDestroy.
   */
  boolean previewing;
  ZoomControls zoomControls;
  CuemeCamera cuemeCamera;

  /**
   * Current zoom step, kept within 0..maxZoom by the zoom listeners in Preview; maxZoom is set
   * there only when the camera supports zoom.
   */
  int zoomLevel = 0;
  int maxZoom = 0;
  /**
   * Toggled by the record button; onPause also clears it when it releases the recorder.
   */
  boolean recording = false;

  private  VideoView videoView;

  /**
   * Absolute path of the latest recording; empty until startRecording first runs, and this value
   * is what stopRecording passes to the callback.
   */
  private String outputFilePath = "";

  /**
   * Used as the parent directory for recordings, with a generated file name added in
   * startRecording; null or blank selects the default Media directory.
   */
  private String proposedFileName = null;

  IProviderCallback callback = null;

  int cameraId = -1;

  JSONObject pictureSize = null;

  String flashMode = null;

  private Context activityContext;

  /**
   * Quality constant handed to CamcorderProfile.get; -1 means no profile, and startRecording sets
   * format, encoders and size by hand.
   */
  private int quality = -1;

  /**
   * Stops, resets and releases the recorder, then clears the field, so a second call does nothing.
   */
  private void releaseMediaRecorder() {
    mLogger_.debug("VideoRecorderActivity releaseMediaRecorder");
    if (mMediaRecorder_ != null) { // clear recorder configuration
      try {
        mMediaRecorder_.stop();
      } catch (RuntimeException e) {
        // Stopped before it recorded anything, or it never started; it is released all the same.
        mLogger_.error("VideoRecorderActivity releaseMediaRecorder : stop : %s", e);
      }
      mMediaRecorder_.reset();
      // release the recorder object
      mMediaRecorder_.release();
      mMediaRecorder_ = null;
    }
  }

  /**
   * Uses the landscape angle when the screen is wider than tall, otherwise the portrait angle.
   */
  private void setOrientationHint(MediaRecorder mr, boolean isHorizontal,
      int landscape, int portrait) {
    mLogger_.debug("VideoRecorderActivity setOrientationHint:%b, %d, %d",
        isHorizontal, landscape, portrait);
    if (isHorizontal) {
      mr.setOrientationHint(landscape);
    } else {
      mr.setOrientationHint(portrait);
    }
  }

  @Override
  public void onBackPressed() {
    mLogger_.debug("VideoRecorderActivity onBackPressed start");
    // Stopping first releases the recorder and reports the file path before the activity finishes.
    stopRecording();
    finish();

    mLogger_.debug("VideoRecorderActivity onBackPressed end");
  }
  
    @Override
    public void onApplicationResume() {
    }
  
    @Override
    public void onApplicationPause() {
      // Treated as a full teardown: recording stopped, recorder and camera released.
      onDestroy();
  }

  @Override
  public void onCreate(HashMap map) {
    // The map must carry "logger" and "provider", both used later without null checks;
    // "cameraConfig" may be absent and is replaced by an empty object.
    mLogger_ = (Logger) map.get("logger");
    callback = (IProviderCallback) map.get("provider");
    JSONObject config = (JSONObject) map.get("cameraConfig");
    mLogger_.debug("CameraActivity :: onCreate : %s", config);
    if (config == null) {
      config = new JSONObject();
    }
    // An explicit cameraId in the config wins; otherwise CameraUtils chooses one. quality below
    // follows the same pattern.
    if (config.has("cameraId")) {
      cameraId = config.optInt("cameraId");
    } else {
      cameraId = CameraUtils.getCameraId(mLogger_);
    }
    pictureSize = config.optJSONObject("pictureSize");
    // optString gives an empty string when "flashMode" is missing.
    flashMode = config.optString("flashMode");
    if (config.has("quality")) {
      quality = config.optInt("quality");
    }
	else{
    	quality = CameraUtils.getCameraQuality(cameraId);	
    }

    if (config.has("proposedFileName")) {
      proposedFileName = config.optString("proposedFileName");
    }
    mLogger_
        .debug(
            "VideoRecorderActivity :: onCreate :: cameraId : %s :: pictureSize : %s :: flash : %s :: quality : %s",
            cameraId, pictureSize, flashMode, quality);

    Display display = CameraUtils.getDisplayService();

    this.activityContext = getActivity();
    RelativeLayout containerView = new RelativeLayout(this.activityContext);

    preview = new Preview(this, this.activityContext);
    RelativeLayout previewView = new RelativeLayout(this.activityContext);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    previewView.setLayoutParams(params);
    previewView.addView(preview);

    RelativeLayout videoPreviewView = new RelativeLayout(this.activityContext);
    videoPreviewView.setBackgroundColor(Color.BLACK);
    videoPreviewView.setLayoutParams(new RelativeLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    videoView = new VideoView(this.activityContext);
    videoView.setBackgroundColor(Color.BLACK);
    Point size = CameraUtils.getSize(display);
    videoView.setLayoutParams(new RelativeLayout.LayoutParams(size.x, size.y));
    videoPreviewView.addView(videoView);
    mLogger_.debug("VideoRecorderActivity : addControls : start");
    RelativeLayout controls = new RelativeLayout(this.activityContext);
    controls.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    controls.setLayoutParams(new RelativeLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    
	
    RelativeLayout closeControls = new RelativeLayout(getActivity());
    closeControls.setGravity(Gravity.TOP | Gravity.RIGHT);
    closeControls.setLayoutParams(new RelativeLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    closeButton = new ImageButton(this.activityContext);
    setButtonImage(closeButton, "close.png");
    RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    cparams.setMargins(0, 0, 20, 0);
    closeButton.setLayoutParams(cparams);
    // Releases the camera and notifies the provider only when a camera wrapper exists; the
    // activity finishes either way.
    closeButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
    	  if (cuemeCamera != null) {
          mLogger_.debug("camera relesed");
          cuemeCamera.releaseCamera();
          callback.previewClosed();
    	  }
        finish();
      }
    });
    
    closeControls.addView(closeButton);

    mLogger_.debug("VideoRecorderActivity : addShutterIcon : start");
    recordButton = new ImageButton(this.activityContext);
    
    setButtonImage(recordButton, "record_start.png");
    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
    params1.setMargins(0, 0, 20, 0);
    recordButton.setLayoutParams(params1);
    recordButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        // The flag and button image switch before startRecording runs, so if it throws, recording
        // stays true and the next press goes to stopRecording, which releases the partly set up
        // recorder.
        if (!recording) {
          try {
            mLogger_
                .debug("VideoRecorderActivity : record start pressed.");
            setButtonImage(recordButton, "record_stop.png");
            recording = true;
            // Close is hidden while recording and shown again on stop or in onPause.
            closeButton.setVisibility(View.GONE);
            startRecording();
          } catch (IOException e) {
            mLogger_
                .error(
                    "VideoRecorderActivity : setOnClickListener() : failed to start video recordig : IOException %s",
                    e);
            mLogger_.error(e);
          } catch (Exception e) {
            mLogger_.error(e);
            mLogger_
                .error(
                    "VideoRecorderActivity : setOnClickListener() : failed to start video recordig : exception %s",
                    e);
          } catch (Error e) {
            mLogger_.error(e);
            mLogger_
                .error(
                    "VideoRecorderActivity : setOnClickListener() : failed to start video recordig : Error %s",
                    e);
          }
        } else {
          mLogger_.debug("VideoRecorderActivity : record stop pressed.");
          setButtonImage(recordButton, "record_start.png");
          recording = false;
          stopRecording();
          closeButton.setVisibility(View.VISIBLE);
        }
      }
    });

    controls.addView(recordButton);
    mLogger_
        .debug("VideoRecorderActivity : addShutterIcon : end");
    mLogger_.debug("VideoRecorderActivity : addZoomControls : start");
    zoomControls = new ZoomControls(this.activityContext);
    RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    zoomParams.setMargins(0, 0, 0, 10);
    zoomControls.setLayoutParams(zoomParams);
    controls.addView(zoomControls);
    mLogger_
        .debug("VideoRecorderActivity : addZoomControls : end");
    previewView.addView(closeControls);
    previewView.addView(controls);
    mLogger_.debug("VideoRecorderActivity : addControls : end");
    containerView.addView(previewView);

    // Opened here so the preview can start before the surface callbacks run; if no wrapper comes
    // back, previewing stays false.
    cuemeCamera = CameraUtils.getCamera(cameraId, mLogger_);
    mLogger_.debug("mcamera " + cuemeCamera);
    if (cuemeCamera != null) {
      mLogger_.debug("start privewing ");
      cuemeCamera.getCamera().startPreview();
      previewing = true;
    }
    containerView.setKeepScreenOn(true);
    setContentView(containerView);

    saveContainerView(containerView);

    callback.setActivity(this);
    mLogger_.debug("VideoRecorderActivity : onCreate : end");
  }

  @Override
  protected void onDestroy() {
    mLogger_.debug("VideoRecorderActivity onDestroy");
    // stopRecording already releases the recorder, so the second release finds the field null and
    // does nothing.
    stopRecording();
    releaseMediaRecorder();
    if (cuemeCamera != null) {
      cuemeCamera.releaseCamera();
    }
    previewing = false;
    super.onDestroy();
  }

  @Override
  protected boolean onKeyDown(int keyCode, KeyEvent event) {
    mLogger_.debug("VideoRecorderActivity : onkeyDown started");
    // The back key is consumed with a toast; returning false for other keys leaves them unhandled
    // here.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      Toast
          .makeText(Application.getContext(),
              "back button is disabled !! Use close button to go back",
              Toast.LENGTH_LONG).show();
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected void onPause() {
    mLogger_.debug("VideoRecorderActivity onPause");
    // Releases only while CameraUtils reports the screen on; with the screen off the recorder and
    // camera are kept. The recording state is reset without stopRecording, so no file path reaches
    // the callback here.
    if (CameraUtils.isScreenOn()) {
      releaseMediaRecorder();
      if (recording) {
        recording = false;
        setButtonImage(recordButton, "record_start.png");
        closeButton.setVisibility(View.VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }
      if (cuemeCamera != null) {
        cuemeCamera.releaseCamera();
      }
    }
    super.onPause();

  }

  final void setButtonImage(ImageButton imageButton, final String resourceName){
  	BitmapDrawable bg = ViewHelper.getBitmapDrawable(resourceName, getClass(), getActivity(), true);
  	// setBackground exists from Jelly Bean (API 16); older releases use setBackgroundDrawable.
  	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
  		imageButton.setBackgroundDrawable(bg);
  	}else{
  		imageButton.setBackground(bg);
  	}
  }
  
  protected void startRecording() throws IOException {
    mLogger_.debug("VideoRecorderActivity startRecording start");

    mLogger_.debug("VideoRecorderActivity lockScreenOrientation: %d",
        Build.VERSION.SDK_INT);

    // SCREEN_ORIENTATION_LOCKED exists only from JELLY_BEAN_MR2 (API 18), so older releases
    // compute the current orientation and request it. E.g. rotation 90 on a 1280x720 screen gives
    // LANDSCAPE; rotation 90 on 720x1280 gives REVERSE_PORTRAIT.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      // Lock the orientation to the one currently shown. The natural
      // orientation of the device may be portrait (phones) or landscape
      // (tablets), so the current rotation is combined with the current
      // width and height to find out whether the screen is in landscape.
      Display display = getWindowManager().getDefaultDisplay();
      int rotation = display.getRotation();

      Point size = new Point();
      display.getSize(size);

      int orientation;
      if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
        // Current rotation is either 0 or 180.
        if (size.x > size.y) {
          // Screen is landscape mode.
          orientation = (rotation == Surface.ROTATION_0) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
              : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
          // Screen is portrait mode.
          orientation = (rotation == Surface.ROTATION_0) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
              : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
      } else {
        // Current rotation is either 90 or 270.
        if (size.x > size.y) {
          // Screen is landscape mode.
          orientation = (rotation == Surface.ROTATION_90) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
              : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
          // Screen is portrait mode.
          orientation = (rotation == Surface.ROTATION_90) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
              : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
      }
      setRequestedOrientation(orientation);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
    String pathname = this.proposedFileName;

    // Blank or null proposed path falls back to a Media directory on external storage, created if
    // missing.
    if (StringUtil.isBlank(pathname)) {

      // Lets try storing in a default location.
      File directory = new File(Environment.getExternalStorageDirectory()
          .toString() + "/Media/");
      FileUtils.createDirectory(directory, false);
      pathname = directory.toString();
    }
    mLogger_.debug("VideoRecorderActivity Path is " + pathname);
    Date now = new Date();
    // The name is built from Date.toString with spaces and colons replaced by underscores, so it
    // changes only with the second of the start time.
    String filename = "rec" + now.toString().replace(" ", "_").replace(":", "_") + ".mp4";

    outputFilePath = new File(pathname, filename).getAbsolutePath();
    mLogger_.debug("VideoRecorderActivity mCurrFilename " + outputFilePath);

    mMediaRecorder_ = new MediaRecorder();
    // The camera may have been released by onPause or surfaceDestroyed, so it is reopened before
    // use.
    if (cuemeCamera.getCamera() == null) {
      mLogger_
          .debug("VideoRecorderActivity Camera is not initialized, so initializing the same.");
      cuemeCamera = CameraUtils.getCamera(cameraId, mLogger_);
    }
    Camera camera = cuemeCamera.getCamera();
    Camera.Parameters cameraParameters = camera.getParameters();

    cameraParameters.setFocusMode("continuous-video");
    cameraParameters.set("cam_mode", 1);
    mLogger_.debug("VideoRecorderActivity Camera lock");
    // The preview size is read with the camera locked; unlock then hands it to MediaRecorder,
    // which setCamera needs.
    camera.lock();
    int height = cameraParameters.getPreviewSize().height;
    int width = cameraParameters.getPreviewSize().width;
    mLogger_.debug("width and height :" + width + " " + height);
    // Release camera for MediaRecorder
    camera.unlock();
    mLogger_.debug("VideoRecorderActivity Camera unlock");
    mMediaRecorder_.setCamera(camera);
    // MediaRecorder needs this order: sources, then profile or output format and encoders, then
    // output file and preview, then prepare and start.
    mMediaRecorder_.setVideoSource(MediaRecorder.VideoSource.CAMERA);
    mMediaRecorder_.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
    mLogger_.debug("quality profile value " + quality);
    if (quality != -1) {

      mMediaRecorder_.setProfile(CamcorderProfile.get(cameraId, quality));
      mLogger_.debug("Quality Profile set :%s", quality);
    }

    else {
      mMediaRecorder_
          .setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      mMediaRecorder_
          .setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
      mMediaRecorder_.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
      mMediaRecorder_.setVideoSize(width, height);
    }
    mMediaRecorder_.setOutputFile(outputFilePath);
    mMediaRecorder_.setPreviewDisplay(preview.getHolder().getSurface());

    mLogger_
        .debug("mDisplay.getRotation() "
            + CameraUtils.getDisplayService().getRotation());
    final MediaRecorder mr = mMediaRecorder_;
    Display display = CameraUtils.getDisplayService();
    Point size = CameraUtils.getSize(display);

    int rotation = display.getRotation();
    mLogger_.debug("rotateVideoView :: rotation : %d", rotation);

    // Picks the orientation hint from rotation, camera facing and screen shape; e.g. rotation 0
    // with the rear camera on a 720x1280 screen is not horizontal, so the hint is 90. The front
    // camera at rotations 90 and 270 gets 0 and 180 whatever the shape.
    boolean isHorizontal = size.x > size.y;
    boolean isRearCamera = cuemeCamera.isRearCamera();
    switch (rotation) {
  	case Surface.ROTATION_0:
  	  if (isRearCamera) {
  	    setOrientationHint(mr, isHorizontal, 0, 90);
  	  } else {
  	    setOrientationHint(mr, isHorizontal, 0, 270);
  	  }
  	  break;
  	case Surface.ROTATION_90:
  	  if (isRearCamera) {
  	    setOrientationHint(mr, isHorizontal, 0, 270);
  	  } else {
  	    mr.setOrientationHint(0);
  	  }
  	  break;
  	case Surface.ROTATION_180:
  	  if (isRearCamera) {
  	    setOrientationHint(mr, isHorizontal, 180, 270);
  	  } else {
  	    setOrientationHint(mr, isHorizontal, 180, 90);
  	  }
  	  break;
  	case Surface.ROTATION_270:
  	  if (isRearCamera) {
  	    setOrientationHint(mr, isHorizontal, 180, 90);
  	  } else {
  	    mr.setOrientationHint(180);
  	  }
  	  break;
    }
    // An IOException from prepare propagates to the record button handler, which logs it.
    mMediaRecorder_.prepare();
    mMediaRecorder_.start();
    mLogger_.debug("VideoRecorderActivity MediaRecorder started.");
    mLogger_.debug("VideoRecorderActivity startRecording end");
  }

  /**
   * Can run with no recording active: releaseMediaRecorder then does nothing, but the callback
   * still receives outputFilePath, the last recorded path or an empty string.
   */
  protected void stopRecording() {
    mLogger_.debug("VideoRecorderActivity stopRecording() : start");

    try {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      releaseMediaRecorder();
      callback.capturedVideoFile(outputFilePath);
    } catch (Exception e) {
      mLogger_
          .error(
              "VideoRecorderActivity : stopRecording() : releasing camera exception %s",
              e);
    } catch (Error e) {
      mLogger_
          .error(
              "VideoRecorderActivity : stopRecording() : releasing camera error %s",
              e);
    }

    Display display = CameraUtils.getDisplayService();
    int rotation = display.getRotation();
    mLogger_.debug("rotation stoprecording %d", rotation);
    final Point size = CameraUtils.getSize(display);

    // Reapplies the preview display orientation for the current rotation, as
    // Preview.surfaceChanged does; -1 leaves it unchanged.
    if (cuemeCamera != null && cuemeCamera.getCamera() != null) {
      int degrees = CameraUtils.getRotateAngle(size.x, size.y, rotation);
      if (degrees != -1) {
        try {
          mLogger_
              .debug(
                  "VideoRecorderActivity : stopRecording() : resetting camera display orientation to %d...",
                  degrees);
          cuemeCamera.getCamera().setDisplayOrientation(degrees);
          mLogger_
              .debug(
                  "VideoRecorderActivity : stopRecording() : resetting camera display orientation to %d...done",
                  degrees);
        } catch (Exception e) {
          mLogger_
              .error(
                  "VideoRecorderActivity : stopRecording() : resetting camera display orientation to %d...exception %s",
                  degrees, e);
          mLogger_.error(e);
        } catch (Error e) {
          mLogger_
              .error(
                  "VideoRecorderActivity : stopRecording() : resetting camera display orientation to %d...error %s",
                  degrees, e);
          mLogger_.error(e);
        }
      }
    }
    mLogger_.debug("VideoRecorderActivity stopRecording() : end");
  }
}
