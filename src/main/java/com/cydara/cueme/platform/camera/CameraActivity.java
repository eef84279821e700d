/*
 * Runs a full-screen capture screen for one picture. onCreate reads the camera options from its
 * argument map, stacks the preview surface under the shutter, zoom and close controls, and
 * registers itself with the provider callback. A shutter click, a camera key or the timer leads to
 * autoFocus, whose callback onAutoFocus calls takePicture; outside auto focus mode a click calls
 * takePicture directly. onPictureTaken then hands the JPEG, either rotated or saved to a file, to
 * the provider and finishes the activity. The camera handle and the preview's previewRunning flag
 * are shared with CameraPreview, which opens, configures and releases the camera.
 */
package com.cydara.cueme.platform.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.ShutterCallback;
import android.os.Environment;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.cydara.android.view.ViewHelper;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both camera callbacks itself, so autoFocus(this) and takePicture(..., this) route
 * their results back to onAutoFocus and onPictureTaken.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends CuemeActivity implements Camera.AutoFocusCallback, Camera.PictureCallback {

	/**
	 * Created in onCreate; its surface callbacks open, configure and release the camera.
	 */
	CameraPreview preview;
	/**
	 * Receives the captured image and the lifecycle notices setActivity, previewClosed and
	 * cameraReleased.
	 */
	IProviderCallback providerCallback = null;
	/**
	 * Written by CameraPreview.surfaceChanged with the latest surface or screen size; used for
	 * front-camera rotation and reported in the file-output JSON.
	 */
	int previewHeight = 0;
	int previewWidth = 0;
	/**
	 * -1 means no camera was requested, so CameraPreview asks CameraUtils for its default and then
	 * stores the id of the camera actually opened.
	 */
	int cameraId = -1;
	/**
	 * Current zoom step, kept between 0 and maxZoom by the zoom buttons; maxZoom stays 0 until
	 * surfaceChanged finds that zoom is supported.
	 */
	int zoomLevel = 0;
	int maxZoom = 0;
	/**
	 * pictureSize and flashMode are passed unchanged to CameraUtils.updateCameraConfig.
	 */
	JSONObject pictureSize = null;
	String flashMode = null;	
	/**
	 * Opened in CameraPreview.surfaceCreated; set to null on release by the close button, onPause
	 * and surfaceDestroyed, so null means there is nothing to use or release.
	 */
	Camera camera;
	/**
	 * Milliseconds taken from the "timer" option; any value not above 0 means no timer, and the
	 * shutter button is shown.
	 */
	long timerDelay = -1;
	/**
	 * After trimming, the value "auto" routes a click through autoFocus; any other non-null value
	 * takes the picture at once.
	 */
	String focusMode = FOCUS_MODE_AUTO;
	/**
	 * When true the JPEG bytes are written to a file unrotated; when false they are rotated and
	 * returned as bytes.
	 */
	boolean keepRequestedResolution = false;
	private static final String FOCUS_MODE_AUTO = "auto";	
	ZoomControls zoomControls;
	ImageButton shutterButton = null;

	/**
	 * Loads a named image through ViewHelper relative to this class; used for the shutter and
	 * close icons.
	 */
	final BitmapDrawable loadBitmapDrawable(String fileName) {
		return ViewHelper.getBitmapDrawable(fileName, getClass(), getActivity(), true);
	}

	/**
	 * Starts delayed auto focus after timer delay specified when opening the camera
	 */

	final void startDelayedAutoFocus() {
		if (timerDelay > 0) {
			// The sleep runs on a new background thread so the UI thread is not blocked; only the
			// view and camera calls are posted back to the UI thread.
			Thread delayedAutoFocusThread = new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						Thread.sleep(timerDelay);						
					} catch (Exception ex) {
						// interruption only shortens the delay
					}

					Application.getContext().runOnUiThread(new Runnable() {

						public void run() {
							try {							
								shutterButton.setBackgroundDrawable(loadBitmapDrawable("camerashutter_active.png"));
							} catch (Exception ex) {

								mLogger_.error("CameraActivity : onClick()#shutterIcon : setting background Icon : exception : %s", ex.toString());
							}

							try {
								// The flag is read when the timer fires, not when it starts.
								// surfaceCreated starts the timer before surfaceChanged starts the
								// preview, so a timer that ends first takes no picture.
								if (preview.previewRunning) {
									mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...");							
									camera.autoFocus(CameraActivity.this);
									mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...done");
								} else {
									mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus canceled. Camera preview is not running.");
								}
							} catch (Exception ex) {
								mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : exception : %s", ex.toString());
								mLogger_.error(ex);
							} catch (Throwable ex) {
								mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : Throwable exception : %s", ex.toString());
								mLogger_.error(ex);
							}

						}
					});

				}
			});

			delayedAutoFocusThread.start();
		}
	}

	@Override
	public void onApplicationPause() {		
		// Forwards to onDestroy, which here only calls the superclass.
		onDestroy();		
	}

	@Override
	public void onApplicationResume() {

	}

	/**
	 * Takes the picture whether or not focus succeeded. previewRunning is cleared first so that a
	 * second click or timer tick cannot start a second takePicture on the stopped preview, and a
	 * second focus callback, from a tap made before the first arrived, finds it cleared.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {

		mLogger_.debug("onAutoFocus() : Begin : Calling Take Picture...");
		if (!preview.previewRunning) {
			return;
		}
		preview.previewRunning = false;
		// The raw callback is null and this activity is the JPEG callback, so onPictureTaken
		// receives JPEG bytes; the camera used is the callback's parameter, not the field.
		camera.takePicture(new Camera.ShutterCallback() {

			@Override
			public void onShutter() {
				mLogger_.debug("shutterCallback : onShutter() : callback arrived.");
			}
		}, null, this);
	}	

	@SuppressWarnings("ResourceType")
	@Override
	protected void onCreate(HashMap args) {		

		// The logger is read first because every later step logs through it; args must hold
		// "logger" and "provider" for the calls on them to succeed.
		mLogger_ = (Logger)args.get("logger"); 
		providerCallback = (IProviderCallback)args.get("provider");		
		JSONObject cameraConfig = (JSONObject) args.get("cameraConfig");

		mLogger_.debug("CameraActivity :: onCreate : %s", cameraConfig);

		// Without cameraConfig all defaults stay: no requested camera, no timer, auto focus and
		// rotated byte output.
		if (cameraConfig != null) {

			if (cameraConfig.has("cameraId")) {
				cameraId = cameraConfig.optInt("cameraId");				
			}
			pictureSize = cameraConfig.optJSONObject("pictureSize");
			// optString without a default gives an empty string when "flashMode" is absent, so
			// flashMode is not null once a config is given.
			flashMode = cameraConfig.optString("flashMode");			
			keepRequestedResolution = cameraConfig.optBoolean("keepRequestedResolution", false);
			// For example "timer": 3000 waits 3000 ms, then focuses and shoots; when the key is
			// absent the value is -1 and there is no timer.
			timerDelay = cameraConfig.optLong("timer", -1);
			focusMode = cameraConfig.optString("focusMode", FOCUS_MODE_AUTO);					
		}		
		mLogger_.debug("CameraActivity :: onCreate :: cameraId : %s :: pictureSize : %s :: flash : %s", cameraId, pictureSize, flashMode);

		preview = new CameraPreview(this, getActivity());

		FrameLayout frame = new FrameLayout(getActivity());
		// Added first so it lies under the overlays added later; each later RelativeLayout fills
		// the frame and places its child by gravity.
		frame.addView(preview);		

		/*** Start : Add Shutter button ***/
		RelativeLayout shutterLayout = new RelativeLayout(getActivity());
		shutterLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		shutterLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		shutterButton = new ImageButton(getActivity());		
		shutterButton.setBackgroundDrawable(loadBitmapDrawable("camerashutter.png"));		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 20, 0);
		shutterButton.setLayoutParams(params);

		shutterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Application.getContext().runOnUiThread(new Runnable() {

					public void run() {
						try {							
							shutterButton.setBackgroundDrawable(loadBitmapDrawable("camerashutter_active.png"));
						} catch (Exception ex) {
							mLogger_.error("CameraActivity : onClick()#shutterIcon : setting background Icon : exception : %s", ex.toString());
						}

						try {
							if (preview.previewRunning) {
								mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...");

								// Example: focusMode "fixed" skips autoFocus and shoots at once,
								// while "auto" or " auto " goes through autoFocus and onAutoFocus;
								// a null focusMode also uses autoFocus.
								if (focusMode!=null && !focusMode.trim().equals(FOCUS_MODE_AUTO)) {
									mLogger_.debug("CameraActivity : onClick()#shutterIcon : non auto-focus mode. taking picture directly...");									
									ShutterCallback shutterCallback = new ShutterCallback() {

										@Override
										public void onShutter() {
											mLogger_.debug("CameraActivity : onClick()#shutterIcon : shutter callback arrived....");
										}
									};
									// Cleared before takePicture, as in onAutoFocus, so a second
									// tap finds the preview stopped and does nothing.
									preview.previewRunning = false;
									camera.takePicture(shutterCallback, null, CameraActivity.this);
									mLogger_.debug("CameraActivity : onClick()#shutterIcon : non auto-focus mode. taking picture directly...done");		
								} else {							
									camera.autoFocus(CameraActivity.this);
								}
								mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...done");
							} else {
								mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus canceled. Camera preview is not running.");
							}
						} catch (Exception ex) {
							mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : exception : %s", ex.toString());
							mLogger_.error(ex);
						} catch (Throwable ex) {
							mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : Throwable exception : %s", ex.toString());
							mLogger_.error(ex);
						}

					}
				});
			}

		});
		shutterLayout.addView(shutterButton);
		frame.addView(shutterLayout);

		if (timerDelay > 0) {			
			// In timer mode the shutter is disabled and hidden, so the picture comes only from
			// startDelayedAutoFocus or a camera key.
			shutterButton.setEnabled(false);
			shutterButton.setVisibility(View.INVISIBLE);
		}
		/*** End : Add Shutter ***/


		/*** Start : Add Zoom Controls ***/
		RelativeLayout zoomLayout = new RelativeLayout(getActivity());
		zoomLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		zoomLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		zoomControls = new ZoomControls(getActivity());
		LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params1.setMargins(0, 0, 0, 10);		
		zoomControls.setLayoutParams(params1);
		zoomLayout.addView(zoomControls);
		frame.addView(zoomLayout);	
		/*** End : Add Zoom Controls ***/

		/*** Start : Add close button ***/
		RelativeLayout closeLayout = new RelativeLayout(getActivity());
		closeLayout.setGravity(Gravity.RIGHT | Gravity.TOP);
		closeLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		ImageButton closeButton = new ImageButton(getActivity());
		closeButton.setBackgroundDrawable(loadBitmapDrawable("close.png"));
		LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.setMargins(0, 0, 20, 0);
		closeButton.setLayoutParams(params2);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Releasing and nulling the camera here means the later surfaceDestroyed finds it
				// null, so it neither releases again nor sends a second previewClosed. If the
				// camera is already null, only finish runs.
				if (camera != null) {

					mLogger_.debug("camera relesed");
					camera.release();
					camera = null;
					providerCallback.previewClosed();
				}
				finish();
			}
		});

		closeLayout.addView(closeButton);
		frame.addView(closeLayout);
		/*** End : Add close button ***/

		saveContainerView(frame);
		setContentView(frame);
		providerCallback.setActivity(this);

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		mLogger_.debug("Key Pressed : %d", keyCode);
		// The Camera, D-pad centre and Menu keys start autoFocus whatever focusMode is;
		// onAutoFocus then checks previewRunning. If the call throws, for example on a null
		// camera, the error is logged and false returns so the key is not consumed.
		switch (keyCode) {

		case KeyEvent.KEYCODE_CAMERA :		
		case KeyEvent.KEYCODE_DPAD_CENTER :
		case KeyEvent.KEYCODE_MENU :

			// Trigger onAutoFocus at the end
			try {
				camera.autoFocus(this);
				mLogger_.debug("Camera Button Clicked.");							
				return true;
			} catch (Exception e) {
				mLogger_.error(e);
			}
			return false;

		// Back is consumed with a toast, so the screen is left only through the close button, a
		// taken picture or a pause.
		case KeyEvent.KEYCODE_BACK :
			try {
				Toast.makeText(Application.getContext(), "back button is disabled !! Use close button to go back", Toast.LENGTH_LONG).show();
				return true;
			} catch (Exception e) {				
				mLogger_.error(e);
			} 
			return false;
		default :
			break;
		}		

		return false;
	}

	@Override
	protected void onPause() {
		mLogger_.debug("CameraActivity onPause called.");
		// The camera is released on pause only when CameraUtils.isScreenOn() reports true;
		// otherwise it stays open across the pause.
		if (CameraUtils.isScreenOn()) {
			mLogger_.debug("is screen on");
			if (camera != null) {

				mLogger_.debug("camera released");
				camera.release();
				camera = null;
				// Sends cameraReleased here, while the close button and surfaceDestroyed send
				// previewClosed.
				providerCallback.cameraReleased();

			}

		}
		super.onPause();
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {	
		return true;
	}

	/**
	 * Note : this callback API delivers the picture in jpeg format
	 */

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {

		try {
			mLogger_.debug("CameraActivity : onPictureTaken() : Begin");
			Display display = CameraUtils.getDisplayService();
			int displayRotation = display.getRotation();
			CameraInfo cameraInfo = null;

			// CameraInfo is read only when a camera id is known; CameraPreview sets cameraId to
			// the id of the camera it opened.
			if (cameraId != -1) {

				cameraInfo = new CameraInfo();
				Camera.getCameraInfo(cameraId, cameraInfo);
			}

			mLogger_.debug("onPictureTaken: picture captured...");
			if (keepRequestedResolution == false) {

				Matrix mtx = new Matrix();

				int degrees = 0;

				mLogger_.debug("onPictureTaken:: rotation: %d", displayRotation);

				// Maps the Surface constant, counted in quarter turns, to degrees; for example
				// ROTATION_270 becomes 270.
				switch (displayRotation) {
				case Surface.ROTATION_0:
					degrees = 0;
					break;
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
				default:
					degrees = 0;
				}

				try {
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

						// Example: front orientation 270 with the display at 0 degrees gives 270,
						// then (360-270)%360 = 90, then 90/90 = 1. This is a quarter-turn index
						// like display.getRotation(), which CameraPreview passes to getRotateAngle
						// the same way.
						degrees = (cameraInfo.orientation + degrees) %360;
						degrees = (360 - degrees) % 360;
						degrees = 	degrees / 90;
						displayRotation = CameraUtils.getRotateAngle(previewWidth, previewHeight, degrees);
					} else {

						// Example: back orientation 90 with the display at 90 degrees gives
						// (90-90+360)%360 = 0, so no turn; at 0 degrees it gives 90.
						displayRotation = (cameraInfo.orientation - degrees + 360) % 360;
					}

					mLogger_.debug("onPictureTaken: After checking camera facing rotation: %d", displayRotation);
				}
				catch(Throwable e) {

					mLogger_.error(e);
				}

				Bitmap rotatedBitmap = null;		

				// A -1 from getRotateAngle leaves rotatedBitmap null, so the original JPEG bytes
				// are sent.
				if (displayRotation !=-1) {

					mtx.postRotate(displayRotation);
					// Rotating Bitmap
					Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
					int height = bmp.getHeight();
					int width = bmp.getWidth();
					mLogger_.debug("Image height : %d, width : %d", height, width);

					// The matrix rotates the whole image with filtering; for 90 or 270 degrees the
					// width and height swap.
					rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, mtx, true);
				}

				if (rotatedBitmap != null) {

					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// Re-encodes at JPEG quality 100 and replaces data with the rotated bytes.
					rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);		
					data = stream.toByteArray();
				}

				providerCallback.capturedImage(data);

			} else {

				mLogger_.debug("Copying base64 data to a file");

				try {

					String imagePathFormat = "rec%s.jpg";

					// The file goes to Media under the external storage root, named rec plus
					// Date.toString() with spaces and colons turned into underscores, ending .jpg.
					String imagePath =  Environment.getExternalStorageDirectory().toString() + File.separator + "Media" + File.separator + String.format(imagePathFormat, new Date().toString().replace(" ", "_").replace(":", "_"));

					mLogger_.debug("CameraActivity Image saved Path is : %s", imagePath);
					FileUtils.writeToFile(imagePath, data, mLogger_);
					JSONObject outputObj = new JSONObject();
					outputObj.put("filePath", imagePath);
					outputObj.put("width", previewWidth);
					outputObj.put("height", previewHeight);
					// In this branch rotation is the raw display.getRotation() value from 0 to 3,
					// because the degree steps run only in the other branch; width and height are
					// the preview size, not the picture's.
					outputObj.put("rotation", displayRotation);
					outputObj.put("cameraFacing", cameraInfo.facing);

					providerCallback.capturedImage(outputObj);

				} catch (JSONException e) {
					mLogger_.error(e);
				}

			}

		} catch(Exception e) {

			// Any other failure is logged too, and the provider gets no image.
			mLogger_.debug("CameraActivity : onPictureTaken() : exception : %s", e.toString());
			mLogger_.error(e);

		} finally {

			// The finally block closes the activity on every path, so each activity yields at most
			// one picture.
			mLogger_.debug("onPictureTaken: picture captured : closing activity...");
			finish();	
			mLogger_.debug("onPictureTaken: picture captured : closing activity...done");
		}

		mLogger_.debug("CameraActivity : onPictureTaken() : End");
	}	

}
