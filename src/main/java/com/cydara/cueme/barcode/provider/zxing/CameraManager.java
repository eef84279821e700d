package com.cydara.cueme.barcode.provider.zxing;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.LuminanceSource;
import com.cydara.mmi.log.Logger;

import java.io.IOException;
import java.util.List;

/** 
 * This object wraps the Camera service object and expects to be the only one talking to it. 
 * The implementation encapsulates the steps needed to take preview-sized images, which are 
 * used for both preview and decoding.
 */
final class CameraManager 
{
	private Logger logger = null;
	
	private String previewFormatName;
	private int previewFormat;
	private Handler autoFocusHandler;
	private int autoFocusMessage;
	private Handler previewHandler;
	private int previewMessage;
	private Point screenResolution;
	private Point cameraResolution;
    private Camera.Size previewSize;
   	private final Context appContext;
	private Camera camera;
	private boolean initialized;
	private boolean previewing;
	private boolean cameraLocked;
    /**
     * -1 means no camera was requested; getRequestedCameraId reports it as 0.
     */
    private int requestedCameraId = -1;
    private boolean fullFrame = false;
	
    public void setRequestedCameraId( int cameraIndex ){
        this.requestedCameraId = cameraIndex;
    }
    
    public int getRequestedCameraId(){
        return( this.requestedCameraId == -1 ? 0 : this.requestedCameraId );
    }
    
    public Camera getCamera(){
        return( this.camera );
    }
	
    public Point getCameraResolution(){
        return( this.cameraResolution );
    }
    
    public void setFullFrame( boolean fullFrame ){
        this.fullFrame = fullFrame;
    }
    
    public boolean isFullFrame(){
        return( this.fullFrame );
    }
    
	/**
	 * Preview frames are delivered here, which we pass on to the registered handler. 
	 * Make sure to clear the handler so it will only receive one message.
	 */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() 
	{
		@Override
		public final void onPreviewFrame(byte[] data, Camera camera) 
		{
		    // Cleared before dispatch, so each requestPreviewFrame yields exactly one frame. The
		    // caller must request again for the next one.
		    camera.setPreviewCallback(null);
		    if (previewHandler != null) 
		    {
		    	// arg1 and arg2 carry the preview width and height from cameraResolution; obj
		    	// carries the raw frame bytes.
		    	Message message = previewHandler.obtainMessage(previewMessage,  cameraResolution.x, cameraResolution.y,data);
		    	message.sendToTarget();
		    	previewHandler = null;
		    } 
		}
	};
	
	/**
	 * Autofocus callbacks arrive here, and are dispatched to the Handler which requested them.
	 */
	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() 
	{
		@Override
		public final void onAutoFocus(boolean success, Camera camera)
		{
			if (autoFocusHandler != null) 
			{
				Message message = autoFocusHandler.obtainMessage(autoFocusMessage, success);
				// The result is delivered 1.5 s later, which paces repeated autofocus requests.
				// The handler is then cleared, so one request produces one message.
				autoFocusHandler.sendMessageDelayed(message, 1500L);
				autoFocusHandler = null;
			}
		}
	};

	public CameraManager(Context context, Logger logger) 
	{
	   this.appContext = context;
	   this.camera = null;
	   this.initialized = false;
	   this.previewing = false;
	   this.logger = logger;
	   this.cameraLocked = false;
	}

	/**
	 * Opens the camera driver and initializes the hardware parameters.
	 * 
	 * @param holder The surface object which the camera will draw preview frames into.
	 * @throws IOException Indicates the camera driver failed to open.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException 
	{
		logger.debug("CameraManager : openDriver : start");
		// The camera is opened only once. Later calls reuse it, rebind the preview surface and
		// reapply the parameters.
		if (camera == null) 
		{
            Camera theCamera = null;
            int requestedId = this.requestedCameraId;
            int numCameras = Camera.getNumberOfCameras();
            if( numCameras == 0 ){
                logger.debug("No cameras!");
                theCamera = null;
            } else {
                boolean explicitCameraRequest = requestedId < 0 ? false : true;  // did they request a specific camera?
                if( !explicitCameraRequest ){
                   // pick the first back-facing camera; ends at numCameras if there is none
                   for( requestedId = 0; requestedId < numCameras; requestedId++ ){
                    Camera.CameraInfo pick = new Camera.CameraInfo();
                    Camera.getCameraInfo(requestedId, pick);
                    if( pick.facing == Camera.CameraInfo.CAMERA_FACING_BACK ){
                        break;
                    }
                   }
                }
                if( requestedId < numCameras ){
                    logger.debug("Opening camera %d",requestedId);
                    theCamera = Camera.open(requestedId);
                    // The camera set up later is the one opened.
                    this.requestedCameraId = requestedId;
                }
                else if( explicitCameraRequest ){
                    logger.debug("Requested camera does not exist");
                    theCamera = null;
                } else {
                    logger.debug("No camera facing back returning camera 0");
                    theCamera = Camera.open(0);
                }
            }
            // Having no cameras, or requesting an id that does not exist, is reported as
            // IOException.
            if (theCamera == null) {
                throw new IOException();
            }
            camera = theCamera;
		}
		    camera.setPreviewDisplay(holder);

		    // Screen resolution and preview size are computed once per manager and are kept across
		    // closeDriver and a later openDriver.
		    if (!initialized) 
		    {
		        initialized = true;
		        if (screenResolution == null) {
			    	Display display = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			    	screenResolution = new Point(display.getWidth(), display.getHeight());
		        }
		        final Point screen = screenResolution;
		        previewSize = getOptimalPreviewSize(camera.getParameters().getSupportedPreviewSizes(), 
		        									screenResolution.x, screenResolution.y);
		    }
		    
		    logger.debug("CameraManager : openDriver : screen resolution : (%dx%d)", screenResolution.x, screenResolution.y);
		    logger.debug("CameraManager : openDriver : preview size : (%dx%d)", previewSize.width, previewSize.height);

		    Camera.Parameters parameters = camera.getParameters();

		    Display display = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		    int rotation = display.getRotation();
		    int degrees = 0;
		    // Any rotation value other than these four leaves degrees at 0.
		    switch (rotation) {
		        case Surface.ROTATION_0: degrees = 0; break;
		        case Surface.ROTATION_90: degrees = 90; break;
		        case Surface.ROTATION_180: degrees = 180; break;
		        case Surface.ROTATION_270: degrees = 270; break;
		    }
		    
		    logger.debug("CameraManaer : setCameraParameters() : display rotation = %d  degrees=%d", rotation, degrees);
		        // determine camera sensor orientation info
		    Camera.CameraInfo camera = new Camera.CameraInfo();
		    // The local "camera" here is a CameraInfo and shadows the field, hence this.camera
		    // below.
		    Camera.getCameraInfo( getRequestedCameraId(), camera);
		    logger.debug("CameraManaer : setCameraParameters() : camera.facing = %d camera.orientation= %d",camera.facing, camera.orientation);
		    int result;
		    // Example, front camera: sensor orientation 270 and display at 90 give (90 + 270) %
		    // 360 = 0, and mirroring gives (360 - 0) % 360 = 0.
		    if (camera.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		        result = (degrees + camera.orientation) % 360;
		        logger.debug("CameraManaer : setCameraParameters() : FRONT_FACING camera : adjusted orietation = %d", result);
		        result = (360 - result) % 360;  // compensate the mirror
		        logger.debug("CameraManaer : setCameraParameters() : FRONT_FACING camera : mirror adjusted orietation = %d", result);
		    } else {  // back-facing
		        // Adding 360 keeps the result non-negative. Example: sensor orientation 0 with
		        // display at 270 gives (0 - 270 + 360) % 360 = 90.
		        result = (camera.orientation - degrees + 360) % 360;
		        logger.debug("CameraManaer : setCameraParameters() : BACK_FACING camera : adjusted orietation = %d", result);
		    }
		    
		    logger.debug("CameraManaer : setCameraParameters() : setting display orietation = %d", result);
		    this.camera.setDisplayOrientation(result);
		    
		    // use the supported preview size closest to the chosen one
		    if( this.camera.getParameters().getSupportedPreviewSizes() != null ){
		        // Matches both aspect ratio and height against the size chosen at first open.
		        Camera.Size opt = getOptimalPreviewSize(this.camera.getParameters().getSupportedPreviewSizes(), this.previewSize.width, this.previewSize.height);
		        parameters.setPreviewSize(opt.width, opt.height);
		    }
		    
		    // log the default preview size and format
		    Camera.Size size = parameters.getPreviewSize();
		    logger.debug("Default preview size: %d,%d",size.width,size.height);
		    int format = parameters.getPreviewFormat();
		    // previewFormat and previewFormatName decide which LuminanceSource
		    // buildLuminanceSource creates.
		    this.previewFormat = format;
		    this.previewFormatName = parameters.get("preview-format");
		    logger.debug("Default preview format: %s",this.previewFormat);

		    Camera.Size previewSize = this.previewSize;
		    // Follows the size chosen at first open; framing rects and preview-frame messages
		    // report this size.
		    cameraResolution = new Point();
		    cameraResolution.x = previewSize.width;
		    cameraResolution.y = previewSize.height;

		    final Camera theCamera = this.camera;
            final boolean onTorch;
            if( theCamera == null ){
                onTorch = false;
            } else {
                Camera.Parameters flashParameters = theCamera.getParameters();
                String stringValue = flashParameters.getFlashMode();
                if( stringValue == null ){ // no flash camera
                   onTorch = false;
                } else {
                    List<String> values = flashParameters.getSupportedFlashModes();
                    // Flash counts as present only when some mode other than "off" is listed.
                    onTorch = ((values != null) && !values.isEmpty()) && !((values.size() == 1) && values.get(0).equals("off"));
                }
            }
       
            final boolean isTorchOff = onTorch;
            if( isTorchOff ){   // flash is supported: switch it off
                parameters.set("flash-value", 2);  // sets it for off
                parameters.setFlashMode("off");    // sets it for off
            }
            
            logger.debug("Display rotation : %d",display.getRotation());
            // None of the parameter changes above take effect until this single setParameters
            // call.
            this.camera.setParameters(parameters);
		    
		    logger.debug("CameraManager : openDriver : end");
	}
	
	/**
	 * Closes the camera driver if still in use.
	 */
	public void closeDriver() 
	{
	  	logger.debug("CameraManager : closeDriver : start ");
		if (camera != null) 
		{
		    // Releasing lets other users open the camera. A later openDriver opens it again, while
		    // initialized stays true.
		    camera.release();
			camera = null;
		}
		logger.debug("CameraManager : closeDriver : end ");
	}
	
	/**
	 * Asks the camera hardware to begin drawing preview frames to the screen.
	 */
	public void startPreview() 
	{
		logger.debug("start preview : start camera = %s , preview = %b ", camera, previewing);
		// The previewing flag makes repeated start calls no-ops.
		if (camera != null && !previewing) 
		{
	    	camera.startPreview();
		    previewing = true;
	    }
		logger.debug("start preview : end");
	}
	
	/**
	 * Tells the camera to stop drawing preview frames.
	 */
	public void stopPreview() 
	{
		logger.debug("stopPreview : start camera = %s , preview = %b ", camera, previewing);
		if (camera != null && previewing) 
		{
			// Clears callbacks and pending handlers, so no frame or focus message is sent once
			// preview has stopped.
			camera.setPreviewCallback(null);
		    camera.stopPreview();
		    previewHandler = null;
		    autoFocusHandler = null;
		    previewing = false;
		}
		logger.debug("stopPreview : end");
	}

	/**
	 * A single preview frame will be returned to the handler supplied. The data will arrive as byte[]
	 * in the message.obj field, with width and height encoded as message.arg1 and message.arg2,
	 * respectively. 
	 */
	public void requestPreviewFrame(Handler handler, int message)
	{
		if (camera != null && previewing) 
		{
			previewHandler = handler;
		    previewMessage = message;
			camera.setPreviewCallback(previewCallback);
		}
	}

	/**
	 * Asks the camera hardware to perform an autofocus.
	 */
	public void requestAutoFocus(Handler handler, int message)
	{
		if (camera != null && previewing) 
		{
			autoFocusHandler = handler;
			autoFocusMessage = message;
			camera.autoFocus(autoFocusCallback);
		}
	}

	/** 
	 * Calculates the framing rect which the UI should draw to show the user where to place the 
	 * barcode. This target helps with alignment as well as forces the user to hold the device 
	 * far enough away to ensure the image will be in focus.
	 * 
	 * @return The rectangle to draw on screen in window coordinates.
	 */
	public Rect getFramingRect(final boolean useScreen) 
	{
		Rect framingRect = null;
		
		if (camera  == null) 
		{
			logger.error("CameraManager : getFrameRect() : calculating frameRect error : camera = null");
		} 
		else 
		{
			logger.trace("CameraManager : getFrameRect() : screen.resolution (%d x %d) : camera.resolution = (%d x %d) ", this.screenResolution.x, this.screenResolution.y,cameraResolution.x, cameraResolution.y);
            // use 3/4 of the camera resolution (or all of it in full frame mode), but at least 240 pixels
            int width = cameraResolution.x * 3 / 4;
		    if( this.fullFrame ){
		        width = cameraResolution.x;
		    }
		    if (width < 240) width = 240;
            int height = cameraResolution.y * 3 / 4;
            if( this.fullFrame ){
                 height = cameraResolution.y;
            }
            if (height < 240) height = 240;
            int leftOffset = (cameraResolution.x - width) / 2;
            int topOffset = (cameraResolution.y - height) / 2;
            // Example: camera 640x480 and screen 1280x960, not full frame. Camera rect is 480x360
            // at (80,60). Scales are 0.5, so the screen rect is 960x720 at (160,120), i.e.
            // Rect(160,120,1120,840). The 240 minimum is applied in camera pixels, before scaling.
            if( useScreen ){
                // the frameRect will be used to create a overlay on the screen
                // so determine the proper position of the outline box
                // to draw the outline rectangle on the screen
                double xScale = (double)cameraResolution.x / (double)this.screenResolution.x;
                width = (int)roundValue((double)width / xScale);
                double yScale = (double)cameraResolution.y / (double)this.screenResolution.y;
                height = (int)roundValue((double)height / yScale);
                leftOffset = (this.screenResolution.x - width) / 2;
                topOffset = (this.screenResolution.y - height) / 2;
            }
			framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
			logger.trace("CameraManager : getFrameRect() : rect(%d, %d, %d, %d)", framingRect.left, framingRect.top, framingRect.width(), framingRect.height());
		}
		return framingRect;
	}

    /**
     * Rounds to the nearest whole number, because places = 0 gives scale 1. Example: 959.6 becomes
     * 960.
     */
    private static double roundValue(double dvalue) {
        int places = 0;
        double scale = Math.pow(10, places);
        return (double)Math.round(dvalue * scale) / scale;
    }

	public LuminanceSource buildLuminanceSource(byte[] data, int width, int height, boolean adjust) 
	{
		// Uses camera-pixel coordinates, because the rect crops the raw frame rather than the
		// screen.
		Rect fullFrameRect = getFramingRect(false);
		logger.debug("CameraManaer : buildLuminanceSource() : rect [%d, %d, %d, %d]", fullFrameRect.left,fullFrameRect.top,fullFrameRect.right,fullFrameRect.bottom);
		if(adjust) // position of focus rect in a rotated image is swapped x and y
		{
			Rect adjusted = getInverseFramingRect();
			logger.debug("CameraManaer : buildLuminanceSource() : rotated image. adjusting focus rectangle. rect [%d, %d, %d, %d]",adjusted.left,adjusted.top,adjusted.right,adjusted.bottom);
			fullFrameRect = adjusted;
		}
		
		// Stays null unless the format is one of the two YCbCr semi-planar formats or is named
		// "yuv422i-yuyv".
		LuminanceSource source = null;

		// build a luminance source based on the preview format
		switch (previewFormat) 
		{
		case PixelFormat.YCbCr_422_SP:
		case PixelFormat.YCbCr_420_SP:
			source = new YuvFrameSource(data, width, height, fullFrameRect.left, fullFrameRect.top, fullFrameRect.width(),fullFrameRect.height(), false);
			   break;
		default:
	        if( this.previewFormatName.equals( "yuv422i-yuyv" )){
	            source = new YuyvFrameSource(data, width, height,fullFrameRect.left, fullFrameRect.top, fullFrameRect.width(),fullFrameRect.height());
	        }
	        break;
	    }

		return source;
	}

    /**
     * Same centering as getFramingRect, but with axes swapped and no 240 minimum. Example: a
     * 640x480 camera gives width 360, height 480 and offsets (60,80), so Rect(60,80,420,560).
     */
    private Rect getInverseFramingRect() 
    {
        Rect rect = null;
        if (camera  == null) 
        {
            logger.error("CameraManager : getInverseFramingRect() : calculating frameRect error : camera = null");
        } 
        else 
        {
            logger.trace("CameraManager : getInverseFramingRect() : screen.resolution (%d x %d) : camera.resolution = (%d x %d) ", this.screenResolution.x, this.screenResolution.y,cameraResolution.x, cameraResolution.y);
            // width and height are swapped for a rotated frame
            int width = cameraResolution.y * 3 / 4;
            if( this.fullFrame ){
                width = cameraResolution.y;
            }
            int height = cameraResolution.x * 3 / 4;
            if( this.fullFrame ){
                 height = cameraResolution.x;
            }
            int leftOffset = (cameraResolution.y - width) / 2;
            int topOffset = (cameraResolution.x - height) / 2;
            rect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
            logger.trace("CameraManager : getInverseFramingRect() : rect(%d, %d, %d, %d)", rect.left, rect.top, rect.width(), rect.height());
        }
        return rect;
    }
    
	/**
	 * Finds the proper preview size to use
	 * 
	 * @param sizes
	 * @param w
	 * @param h
	 * @return the Size
	 */
	private static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) 
	{
		// The first pass keeps sizes whose width/height ratio is within 0.1 of w/h and picks the
		// one closest in height. The second pass ignores the ratio. On ties the earlier size wins
		// because the comparison is strict. A null or empty list returns null.
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) w / h;
		if (sizes == null) return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		// Try to find an size match aspect ratio and size
		for (Camera.Size size : sizes) 
		{
			double ratio = (double) size.width / size.height;
			// Example: for a 1280x720 target (ratio 1.78), 1280x720 qualifies, while 640x480
			// (ratio 1.33) is skipped.
			if ((Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE)) 
			{
				if (Math.abs(size.height - targetHeight) < minDiff) 
				{
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) 
		{
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) 
			{
				if (Math.abs(size.height - targetHeight) < minDiff) 
				{
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		
		return optimalSize;
	}
	
}
