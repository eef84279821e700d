/*
 * Captures the activity's content view as JPEG bytes by posting the capture to the UI thread and
 * polling from the calling thread until it finishes. The two volatile fields carry the result
 * between threads: the UI task writes imageData and then sets captured in its finally block. The
 * waiting loop checks captured, then returns imageData, which stays null if the view is missing or
 * any exception occurs.
 */
package com.cydara.cueme.platform;

import android.graphics.Bitmap;
import android.view.View;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;

import java.io.ByteArrayOutputStream;

public class ScreenshotUtils {
	Logger logger = null;
	
	public ScreenshotUtils(Logger logger){
		this.logger = logger;		
	}
	
	
	/**
	 * Set true in the UI task's finally block, so the wait ends whether capture succeeded or not;
	 * volatile so the polling thread sees the write.
	 */
	volatile boolean captured;
	volatile byte[] imageData = null;
	
	/**
	 * gets a screenshot of the activity's content view
	 * 
	 * @return the JPEG bytes of the content view, or null if capturing failed
	 */
	public Object getScreenShot() {
		logger.debug("ScreenshotUtils : getScreenShot() : begin");
		// Both are reset on every call so a later call cannot return an earlier call's bytes.
		captured = false;
		imageData = null;
		Application.runOnUiThread(new Runnable() {
             public void run() {
				try {
					logger.debug("ScreenshotUtils : getScreenShot() : reading activity contentView...");
		               //get the main app's view
		               View v1 = Application.getDelegateContext().findViewById(android.R.id.content);
		               logger.debug("ScreenshotUtils : getScreenShot() : reading activity contentView...done : v1="+v1);

		               if(v1!=null){
		            	   logger.debug("ScreenshotUtils : getScreenShot() : capturing screenshot...");
		            	   v1.setDrawingCacheEnabled(true);
		            	   // The cache is copied into a new Bitmap before caching is turned off,
		            	   // because turning it off discards the cached bitmap.
		            	   Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
		            	   v1.setDrawingCacheEnabled(false); 
		            	   ByteArrayOutputStream bos = new ByteArrayOutputStream();
		            	   // Quality 100 is the highest JPEG quality setting.
		            	   bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		            	   imageData = bos.toByteArray();
		            	   FileUtils.closeQuitely(bos, logger);
		            	   logger.debug("ScreenshotUtils : getScreenShot() : capturing screenshot...done");   		              		               
		               }
		               else{
		            	   logger.error("ScreenshotUtils : getScreenShot() : Failed to capturing screenshot : Unable to get content view. view="+v1);
		               }
				} catch (Exception e) {
					logger.error("ScreenshotUtils : ScreenshotUtils : getScreenShot() : Failed to capturing screenshot : exception %s",e);
					logger.error(e);
				}
				finally{
					captured = true;
				}
             }
		});
		// Polls every 200 ms; an interrupt is printed and the wait simply continues.
		while(captured == false){
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		logger.debug("ScreenshotUtils : getScreenShot() : end ");
		return imageData;
	}
}
