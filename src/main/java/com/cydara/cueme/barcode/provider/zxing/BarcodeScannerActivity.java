/*
 * Runs a camera preview with a viewfinder overlay, hands preview frames to a DecodeHandler and its
 * decode thread, and reports each scan to the ZXingScannerProvider given in the creation map.
 * onCreate reads the provider, UI class, delegate, camera id and JSON config from that map, builds
 * the layout and an IBarcodeUI, then calls setupSurface. The camera is opened only once a surface
 * exists, either from surfaceCreated or directly on resume when the surface survived a pause. The
 * camera lock from CameraProvider is taken before the driver is opened and is released on cleanup
 * or in the lock callbacks. In mirror-test (full frame) mode a decode triggers autofocus and a
 * still picture, which is rotated, re-encoded and raised with the barcode text before the activity
 * finishes.
 */
package com.cydara.cueme.barcode.provider.zxing;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.cydara.android.view.LayoutInflator;
import com.cydara.cueme.barcode.provider.IBarcodeUI;
import com.cydara.cueme.barcode.provider.IBarcodeUIDelegate;
import com.cydara.cueme.platform.camera.CameraProvider;
import com.cydara.cueme.platform.camera.ICameraCallback;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.barcode.support.res.R;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly.
 */
public final class BarcodeScannerActivity extends CuemeActivity
        implements Camera.AutoFocusCallback, Camera.PictureCallback, SurfaceHolder.Callback, ICameraCallback {

	/**
	 * Chooses what handleDecode does with a successful result: the external states only log it,
	 * and the internal ones raise it through the provider. setupSurface always sets
	 * INTERNAL_DECODE_ALT.
	 */
	private enum ScanState {
		EXTERNAL_DECODE,
		EXTERNAL_DECODE_ALT,
		INTERNAL_DECODE,
		INTERNAL_DECODE_ALT
	}

	/**
	 * Used by the single MediaPlayer; it rewinds the player after each beep so the next start
	 * plays from the beginning.
	 */
	private final MediaPlayer.OnCompletionListener completionListener = new BeepCompletionListener();

	private MediaPlayer mediaPlayer;
	private boolean hasSurface;
	/**
	 * Created in initCamera once the driver is open, and quit then nulled when the surface is
	 * destroyed or resources are cleaned up; null means no preview or decode thread is running.
	 */
	private DecodeHandler handler;
	/**
	 * Last decoded result. initCamera starts scanning at once only while this is null, and
	 * onPictureTaken reads its text for the mirror-test result.
	 */
	private Result lastResult;

	/**
	 * Exposes the decode handler as a plain Handler; it is null until initCamera creates it and
	 * again after it is quit.
	 */
	public final Handler getHandler() {
		return handler;
	}

	private ScanState scanState;
	private String pendingText;
	private boolean beepEnabled;
	private boolean vibrateEnabled;

	private ViewfinderView viewfinderView;
	private SurfaceView surfaceView;

	private ZXingScannerProvider provider = null;
	private IBarcodeUIDelegate barcodeDelegate = null;

	private IBarcodeUI barcodeUI;
	private Class<?> barcodeUIClass;
	private IApplicationContext mAppContext;

	private CameraProvider cameraProvider = null;
	/**
	 * Token returned by CameraProvider.acquireLock; it is non-null while this activity holds the
	 * camera, and releaseCameraLock resets it to null whatever the outcome.
	 */
	private Object cameraLock = null;

	private CameraManager cameraManager = null;
	private JSONObject jsonConfig = null;
	/**
	 * Latest surface size from surfaceChanged; onPictureTaken compares the two to decide whether
	 * the preview is wide when rotating a front-camera picture.
	 */
	private int previewWidth = 0;
	private int previewHeight = 0;

	@Override
	protected final void onCreate(HashMap<String, Object> map) {
		// Keeps the display on for the whole scanning session.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		try {

			// The map keys read here are the contract with the code that starts this activity. Any
			// failure in this block is only logged, and creation carries on with the fields set so
			// far.
			this.provider = (ZXingScannerProvider) map.get("provider");
			mLogger_ = provider.getLogger("com.cydara.mmi.barcode.platform");

			mLogger_.debug("start: oncreate-BarcodeScanner");

			this.provider.setActivity(this);

			this.barcodeUIClass = (Class<?>) map.get("ScannerUIClass");
			this.mAppContext = (IApplicationContext) map.get("mAppContext");
			this.barcodeDelegate = (IBarcodeUIDelegate) map.get("delegate");

			String cameraId = (String) map.get("sourceId");
			jsonConfig = (JSONObject) map.get("config");
			this.cameraProvider = new CameraProvider(this, mAppContext, cameraId, mLogger_);

		} catch (Exception e) {
			mLogger_.error(e);
		}

		int desiredId = 0;
		boolean mirrorTest = false;

		mLogger_.debug("Scanner : Initializing the Camera Manager.");
		cameraManager = new CameraManager(getApplication(), mLogger_);

		// Without a config the camera manager keeps its own default camera. mirrorTest overrides
		// cameraId with 1, e.g. {"cameraId":0,"mirrorTest":true} selects camera 1.
		if (this.jsonConfig != null) {
			desiredId = this.jsonConfig.optInt("cameraId", 0);
			mirrorTest = this.jsonConfig.optBoolean("mirrorTest", false);
			if (mirrorTest) {
				desiredId = 1;
			}
			cameraManager.setRequestedCameraId(desiredId);
		}

		InputStream input = getClass().getResourceAsStream("/layout/scanner.xml");

		ViewGroup layoutView = (ViewGroup) new LayoutInflator(getActivity(), getClass())
				.inflate(input, null, R.class, false);

		viewfinderView = (ViewfinderView) layoutView.findViewById(R.id.viewfinder_view);
		surfaceView = (SurfaceView) layoutView.findViewById(R.id.preview_view);

		// The inflated viewfinder is swapped for one built with this activity's CameraManager and
		// inserted at the same child index, so its stacking order over the preview surface is
		// kept.
		int i_viewfinder = layoutView.indexOfChild(viewfinderView);
		ViewfinderView localViewfinderView = new ViewfinderView(getApplicationContext(), mLogger_, cameraManager);

		layoutView.removeView(viewfinderView);
		layoutView.addView(localViewfinderView, i_viewfinder);
		viewfinderView = localViewfinderView;

		// Starts with no handler, no result and no surface, so the first initCamera creates a
		// handler that begins scanning at once.
		handler = null;
		lastResult = null;
		hasSurface = false;

		try {

			// A custom UI class needs a public no-argument constructor; if instantiation fails,
			// the error is logged and the default ZXingBarcodeUI is used instead.
			if (barcodeUIClass != null) {
				try {
					mLogger_.debug("using custom ui class for barcodeScanner");
					barcodeUI = (IBarcodeUI) barcodeUIClass.newInstance();
				} catch (Exception e) {
					mLogger_.error(e);
				}

			}
			if (barcodeUI == null) {
				mLogger_.debug("using default ui class");
				barcodeUI = new ZXingBarcodeUI();
			}

			barcodeUI.setScannerProvider(provider);
			barcodeUI.setBarcodeUIDelegate(barcodeDelegate);
			barcodeUI.setBarcodeView(layoutView);

			// Mirror test takes the QR image from the config's base-64 string if it is present,
			// otherwise from the bundled sample resource. Either way full-frame mode is enabled,
			// which makes DecodeHandler route results to handleMirrorTestResult instead of
			// handleDecode. The cast requires the UI to be a ZXingBarcodeUI.
			if (mirrorTest) {

				try {

					mLogger_.debug("CaptureActivity : onCreate() : setting mirror test mode...");

					/* mirror test mode; load the test image (data) from the configuration */
					String qrCodeBase64 = jsonConfig.optString("mirrorTestQrCode", null);
					if (qrCodeBase64 != null) {
						/* we have a base-64-encoded QR Code image ready; decode the image data ... */
						byte[] qrCodeImageData = Base64.decode(qrCodeBase64, Base64.DEFAULT);
						/* ... set qrCodeImageData as the mirror test image data and complete the setup ... */
						((ZXingBarcodeUI)barcodeUI).setMirrorTestQrCode(qrCodeImageData);
						/* select the preferred camera and use the full frame */
						cameraManager.setRequestedCameraId(desiredId);
						cameraManager.setFullFrame(true);
					} else {
						/* no image supplied in the configuration; use the sample image */
						mLogger_.debug("CaptureActivity : onCreate() : setting sample mirror test mode...");
						InputStream testImageInputStream = null;
						try {
							testImageInputStream = BarcodeScannerActivity.class.getResourceAsStream("/drawable/sample-mirror-test-qrcode.png");
							if (testImageInputStream != null) {
								/* we have a input stream is ready; load it */
								ByteArrayOutputStream bous = new ByteArrayOutputStream();
								byte[] buff = new byte[1024];
								int len;
								// Copies the resource in 1 KB chunks; read returns -1 at the end
								// of the stream, which ends the loop.
								while ((len = testImageInputStream.read(buff)) > 0) {
									bous.write(buff, 0, len);
								}
								bous.flush();
								/* with the data loaded, set the test image data and complete the setup... */
								((ZXingBarcodeUI)barcodeUI).setMirrorTestQrCode(bous.toByteArray());
								/* select the preferred camera and use the full frame */
								cameraManager.setRequestedCameraId(desiredId);
								cameraManager.setFullFrame(true);
							}
						} catch (Exception sampleQrCodeException) {
							mLogger_.debug("CaptureActivity : onCreate() :  failed to read sample mirror-test qr code "
									+ sampleQrCodeException.toString());
						} finally {
							// Closing in finally frees the stream even when reading or decoding
							// the sample fails.
							if (testImageInputStream != null) {
								try {
									testImageInputStream.close();
								} catch (Exception ignore) {
								}
							}
						}
					}

					mLogger_.error("CaptureActivity : onCreate() : setting mirror test mode...done");

				} catch (Exception ames) {
					mLogger_.error("CaptureActivity : onCreate() : setting mirror test mode...exception %s", ames);
				}
			}

			// The view returned by the UI is what gets shown; setupSurface then registers this
			// activity with the preview surface's holder.
			View view = barcodeUI.startRender(getActivity());
			mLogger_.debug("Successfully created default view.");
			setContentView(view);

			saveContainerView(view);
			setupSurface();

		} catch (Exception ex) {
			mLogger_.error(ex);
		}

		// These are set only after the first setupSurface call, so no MediaPlayer is created
		// during onCreate; the first one comes from the setupSurface call in onResume.
		beepEnabled = true;
		vibrateEnabled = true;

		mLogger_.debug("exit: oncreate-BarcodeScanner");

	}

	@Override
	protected final void onResume() {
		super.onResume();
		mLogger_.debug("Scanner : Resuming activity.");
		// Runs on every resume: it reopens the camera directly if the surface survived the pause,
		// otherwise it waits for surfaceCreated.
		setupSurface();
		barcodeUI.onResume();
	}

	/**
	 * Shared by onCreate and onResume. When both run before a surface exists, this activity is
	 * added as a holder callback twice, and the hasSurface check in surfaceCreated keeps the
	 * camera from being opened twice.
	 */
	private void setupSurface() {
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		mLogger_.debug("srface holder : %s", surfaceHolder);
		mLogger_.debug("hasSurface0 : %b", hasSurface);
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		this.scanState = ScanState.INTERNAL_DECODE_ALT;
		this.pendingText = null;
		if (this.lastResult == null) {
			this.lastResult = null;
		}

		mLogger_.debug("Scanner : init beep sound.");
		// One MediaPlayer is kept for the activity's lifetime and reused by playBeepAndVibrate.
		if (beepEnabled) {
			if (mediaPlayer == null) {

				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnCompletionListener(completionListener);
			}
		}
	}

	@Override
	protected final void onPause() {
		mLogger_.debug("onpause : BArcode");
		super.onPause();
		barcodeUI.onPause();
	}

	@Override
	protected final void onDestroy() {

		mLogger_.debug("onDestroy() was called");
		// Restores sensor-driven orientation before the activity goes away.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		super.onDestroy();
		// The UI is told first; then the decode thread, the camera lock and the driver are
		// released.
		barcodeUI.onDestroy();
		cleanupResources();

	}

	/** Closes the scanner from any thread: cleanup runs on the UI thread. */
	public final void closeScanner() {
		runOnUiThread(new Runnable() {
			public void run() {
				cleanup();
			}
		});
	}

	/**
	 * Must run on the UI thread, which closeScanner arranges. onDestroy later runs
	 * cleanupResources again; by then handler and cameraLock are null, so only closeDriver is
	 * repeated.
	 */
	public final void cleanup() {

		mLogger_.debug("CaptureActivity : cleanup :: start");
		cleanupResources();
		finish();
		mLogger_.debug("CaptureActivity : cleanup :: end");

	}

	private void cleanupResources() {

		mLogger_.debug("CaptureActivity : cleanupResources :: start");

		// Order matters: quitting the handler stops the preview and joins the decode thread before
		// the lock is given back and the driver is closed.
		if (handler != null) {
			handler.quit();
			handler = null;
		}

		releaseCameraLock();

		cameraManager.closeDriver();
		mLogger_.debug("CaptureActivity : cleanupResources :: end");
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		mLogger_.debug("Signature : Key down : %s", keyCode);
		// super runs first, and the key counts as handled if either the activity or the barcode UI
		// handled it.
		boolean retVal = super.onKeyDown(keyCode, event);
		if (barcodeUI != null && barcodeUI.handleKeyPress(keyCode, event)) {
			retVal = true;
		}
		return retVal;
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		// Always returns true, so the options menu is allowed to show.
		return true;
	}

	@Override
	public final void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
		public final void finishActivity() {
		mLogger_.debug("exit: BarcodeScannerComponent");
		super.finishActivity();
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		mLogger_.debug("holder : " + holder);
		mLogger_.debug("hassurface1 : " + this.hasSurface);
		// Guards against repeated callbacks when setupSurface added this callback more than once.
		// The camera resolution is read only after initCamera has opened the driver; the cast
		// requires a ZXingBarcodeUI.
		if (!hasSurface) {
			mLogger_.debug("Scanner : Surface created.");
			hasSurface = true;
			initCamera(holder);
			Point ps = cameraManager.getCameraResolution();
			((ZXingBarcodeUI) barcodeUI).setCameraResolution(ps);
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the next setupSurface waits for a new surfaceCreated. The handler goes with the
		// driver, so that the next surface's initCamera starts a new one and its preview.
		hasSurface = false;
		mLogger_.debug("Scanner : Surface destroyed.");
		if (handler != null) {
			handler.quit();
			handler = null;
		}
		cameraManager.closeDriver();
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Only stored here; onPictureTaken uses them when it rotates the picture.
		this.previewWidth = width;
		this.previewHeight = height;
	}

	public final void handleDecode(Result rawResult, Bitmap barcode) {
		lastResult = rawResult;
		mLogger_.debug("Scanner : handle decode : %s", rawResult);
		// A missing bitmap is reported as a failed scan and still beeps and vibrates; a present
		// one is annotated before the result is sent out.
		if (barcode == null) {
			// No barcode bitmap; report a failed scan.
			handleDecodeInternally();
			provider.raiseResult(false, null);
			playBeepAndVibrate();
		} else {
			playBeepAndVibrate();
			mLogger_.debug("Scanner : Draw result points.");
			ResultPoint[] points = rawResult.getResultPoints();
			if (points != null && points.length > 0) {
				Canvas canvas = new Canvas(barcode);
				Paint paint = new Paint();
				paint.setColor(0xffffffff);
				paint.setStrokeWidth(3.0f);
				paint.setStyle(Paint.Style.STROKE);
				// Draws a white 3 px frame inset 2 px from each edge; e.g. a 200x100 bitmap gets
				// the rectangle (2,2)-(198,98).
				Rect border = new Rect(2, 2, barcode.getWidth() - 2, barcode.getHeight() - 2);
				canvas.drawRect(border, paint);

				// Semi-transparent green (alpha 0xc0): two points are joined by a 4 px line, and
				// any other count is drawn as 10 px dots.
				paint.setColor(0xc000ff00);
				if (points.length == 2) {
					paint.setStrokeWidth(4.0f);
					canvas.drawLine(points[0].getX(), points[0].getY(), points[1].getX(), points[1].getY(), paint);
				} else {
					paint.setStrokeWidth(10.0f);
					for (ResultPoint point : points) {
						canvas.drawPoint(point.getX(), point.getY(), paint);
					}
				}
			}

			switch (scanState) {
				case EXTERNAL_DECODE:
				case EXTERNAL_DECODE_ALT:
					mLogger_.debug("Scanner : handle decode externally.");
					break;
				case INTERNAL_DECODE:
				case INTERNAL_DECODE_ALT:
					handleDecodeInternally();
					// Success is reported when the decoded text is non-null, with that text as the
					// value.
					provider.raiseResult(rawResult.getText() != null, rawResult.getText());
					break;
				default:
					break;
			}

			mLogger_.debug("barcodeScanner.fireIMEvents(rawResult.getText(), \"scanComplete\");");
		}
	}

	public final void handleMirrorTestResult(Result rawResult) {
		mLogger_.debug("CaptureActivity : handleMirrorTestBarcodeSuccessResult() :  rawbarcodeText=%s", rawResult);
		lastResult = rawResult;
		// Starts the chain autofocus, onAutoFocus, takePicture, onPictureTaken, which raises the
		// stored result with the photo and finishes the activity.
		cameraManager.getCamera().autoFocus(this /* callback */);
	}

	private void handleDecodeInternally() {
		mLogger_.debug("Scanner : handle decode internally.");
	}

	private void playBeepAndVibrate() {
		if (beepEnabled && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrateEnabled) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 200 ms per result.
			vibrator.vibrate(200);
		}
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		mLogger_.debug("Scanner : init camera.");
		try {
			// A lock failure is reported to the provider as a failed scan. An IOException from
			// opening the driver gives the lock back but raises nothing.
			if (!acquireCameraLock()) {
				provider.raiseResult(false, null);
				return;
			}
			cameraManager.openDriver(surfaceHolder);
		} catch (IOException ioe) {
			mLogger_.error("initCamera Exception", ioe);
			releaseCameraLock();
			return;
		}

		mLogger_.debug("handler = %s ", handler);
		// A new handler starts the preview. With no earlier result it also begins decoding (frame
		// request, autofocus, viewfinder redraw); after a result, decoding waits for a
		// restart_preview message.
		if (handler == null) {
			boolean startPreviewAfterScan = lastResult == null;
			// Creating the handler starts the preview.
			handler = new DecodeHandler(this, null, startPreviewAfterScan, cameraManager);
		}
	}

	public final void drawViewfinder() {
		mLogger_.debug("Scanner : draw view finder.");
		viewfinderView.drawViewfinder();
	}

	private boolean acquireCameraLock() {

		mLogger_.debug("BarcodeScannerComponent : getCameraLock started %s", cameraLock);
		boolean retval = false;
		try {

			// Reuses a lock already held, so a second call after a resume does not acquire twice;
			// it returns true unless acquireLock throws.
			if (cameraLock == null) {
				cameraLock = cameraProvider.acquireLock();
			}

			retval = true;
			mLogger_.debug("acquired Camera Lock:: Camera:=%s", cameraLock);
		} catch (Exception e) {
			mLogger_.error(e);
		}

		mLogger_.debug("BarcodeScannerComponent : getCameraLock ended");
		return retval;
	}

	private void releaseCameraLock() {
		mLogger_.debug("BarcodeScannerComponent : releaseCameraLock started");
		try {
			if (cameraLock != null) {
				cameraProvider.releaseLock(cameraLock);
			}
		} catch (Exception e) {
			mLogger_.error(e);
		} finally {
			// The finally block nulls the field even if releaseLock throws, so the next acquire
			// asks the provider for a fresh lock.
			cameraLock = null;
		}
		mLogger_.debug("BarcodeScannerComponent : releaseCameraLock ended %s", cameraLock);
	}

	@Override
	public final boolean relinquishCameraLock() {
		// Answers false to every request to give up the camera.
		boolean retval = false;
		mLogger_.debug("BarcodeScannerComponent : relinquishCameraLock : returning false.");
		return retval;
	}

	@Override
	public final void cameraLockReacquired(Object cameraLock) {
		mLogger_.debug("BarcodeScannerComponent : cameraLockReacquired");
		// A lock handed back is stored and immediately released, so this activity does not keep
		// it.
		this.cameraLock = cameraLock;
		releaseCameraLock();
	}

	@Override
	public final void cameraLockRelinquished() {
		mLogger_.debug("BarcodeScannerComponent : cameraLockRelinquished");
		// Only forgets the token; releaseLock is not called for it.
		this.cameraLock = null;
	}

	@Override
	public final void cameraReleased() {
		mLogger_.debug("BarcodeScannerComponent : cameraReleased");
		releaseCameraLock();
	}

	private final class BeepCompletionListener implements MediaPlayer.OnCompletionListener {
		private BeepCompletionListener() {
		}

		@Override
		public final void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds the finished player so the next start replays the sound from the beginning.
			mediaPlayer.seekTo(0);
		}
	}

	@Override
	public final void onAutoFocus(boolean success, Camera camera) {
		mLogger_.debug("onAutoFocus() : Begin : Calling Take Picture...");
		// The picture is taken whether or not focusing succeeded. The raw-image callback is null,
		// and this activity receives the JPEG in onPictureTaken.
		camera.takePicture(new Camera.ShutterCallback() {
			@Override
			public void onShutter() {
				mLogger_.debug("shutterCallback : onShutter() : callback arrived.");
			}
		}, null, this /* PictureCallback */);
	}

	@Override
	public final void onPictureTaken(byte[] data, Camera camera) {

		try {

			mLogger_.debug("CameraActivity : onPictureTaken() : Begin");
			WindowManager windowManager = (WindowManager) Application.getContext().getSystemService(Context.WINDOW_SERVICE);
			// This is the display rotation constant, converted to degrees below; e.g.
			// Surface.ROTATION_90 becomes 90.
			int orientation = windowManager.getDefaultDisplay().getRotation();
			Camera.CameraInfo cameraInfo = null;
			int cameraId = cameraManager.getRequestedCameraId();
			if (cameraId != -1) {
				cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, cameraInfo);
			}

			mLogger_.debug("onPictureTaken: picture captured...");
			Matrix matrix = new Matrix();
			mLogger_.debug("onPictureTaken:: rotation: %d", orientation);
			int rotationAngle = orientation;

			try {
				int degrees = 0;
				switch (orientation) {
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
				}

				// Front camera: e.g. sensor orientation 270 with the display at ROTATION_0 gives
				// degrees 270 and quadrant (360-270)%360/90 = 1, so the angle is 0 for a wide
				// preview and 270 for a tall one.
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					degrees = (cameraInfo.orientation + degrees) % 360;
					// compensate the mirror, then pick the angle from the quadrant and the preview shape
					int quadrant = (360 - degrees) % 360 / 90;
					boolean widePreview = previewWidth > previewHeight;
					switch (quadrant) {
						case 0:
							degrees = widePreview ? 0 : 90;
							break;
						case 1:
							degrees = widePreview ? 0 : 270;
							break;
						case 2:
							degrees = widePreview ? 180 : 270;
							break;
						case 3:
							degrees = widePreview ? 180 : 90;
							break;
						default:
							degrees = -1;
							break;
					}
				} else { // back-facing
					// Back camera: e.g. sensor orientation 90 with ROTATION_90 gives
					// (90-90+360)%360 = 0, and with ROTATION_0 gives 90; adding 360 keeps the
					// result non-negative.
					degrees = (cameraInfo.orientation - degrees + 360) % 360;
				}
				rotationAngle = degrees;
				mLogger_.debug("onPictureTaken: After checking camera facing rotation: %d", rotationAngle);
			} catch (Throwable te) {
				mLogger_.error(te);
			}

			Bitmap img = null;
			// An angle of -1 skips rotation and sends the camera's JPEG bytes unchanged. Otherwise
			// the photo is rotated by the matrix with filtering and re-encoded as JPEG at quality
			// 100, replacing data.
			if (rotationAngle != -1) {
				matrix.postRotate(rotationAngle);
				Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
				int h = b.getHeight(), w = b.getWidth();
				mLogger_.debug("Image height : %d, width : %d", h, w);

				img = Bitmap.createBitmap(b, 0, 0, w, h, matrix, true);
			}
			if (img != null) {
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				img.compress(Bitmap.CompressFormat.JPEG, 100, bao);
				data = bao.toByteArray();
			}

			// Reports success with the barcode text stored by handleMirrorTestResult and the final
			// image bytes.
			this.provider.raiseResultWithImage(true, lastResult.getText() /*barcode data*/, data /*image data*/);

		} catch (Exception e) {
			mLogger_.debug("CameraActivity : onPictureTaken() : exception : %s", e.toString());
			mLogger_.error(e);

		} finally { // guarantee closure of the activity

			mLogger_.debug("onPictureTaken: picture captured : closing activity...");

			// finish runs in finally, so the activity closes after the picture whether or not the
			// result was raised.
			finish();

			mLogger_.debug("onPictureTaken: picture captured : closing activity...done");
		}
		mLogger_.debug("CameraActivity : onPictureTaken() : End");
	}
}
