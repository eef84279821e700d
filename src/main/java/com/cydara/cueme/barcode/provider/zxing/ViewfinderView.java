/*
 * Draws the scanning overlay above the camera preview. Each draw asks the CameraManager for the
 * framing rectangle in screen coordinates and dims the area around it. Inside it, the view shows
 * either a captured result bitmap, or a black border with a pulsing red line. When the manager
 * returns null because no camera is open, nothing is drawn. drawViewfinder and drawResultBitmap
 * switch between the two modes by setting resultBitmap and invalidating the view.
 */
package com.cydara.cueme.barcode.provider.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cydara.mmi.log.Logger;

public final class ViewfinderView  extends View 
{
    /**
     * These alpha values are used one per draw, rising to opaque and falling back, so the laser
     * line fades in and out over eight draws.
     */
    private static final int[] pulseAlphas = {0, 64, 128, 192, 255, 192, 128, 64};
    private CameraManager cameraManager;

	private Paint paint;
	private Bitmap resultBitmap;
	private int maskColor;
	private int resultMaskColor;
	private int frameCornerColor;
	private int laserColor;
	private int pulseIndex;
	private Rect frameRect;
	
    public ViewfinderView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initialize();
    }
	
	public ViewfinderView(Context context) 
	{
		super(context);
		initialize();
	}

	public ViewfinderView(Context context, Logger logger, CameraManager cameraManager) 
	{
		super(context);
        this.cameraManager = cameraManager;
		initialize();
	}
	
	private void initialize()
	{
		paint = new Paint();
		frameRect = new Rect();
		// These are ARGB color ints: a light black mask, a darker 0xb0 mask while a result is
		// shown, an opaque black border and an opaque red laser.
		maskColor = 0x60000000;
		resultMaskColor = 0xb0000000;
		frameCornerColor = 0xff000000;
		laserColor = 0xffff0000;
		pulseIndex = 0;
	}
	
	@Override
	public final void onDraw(Canvas canvas) 
	{
		Rect frame = cameraManager.getFramingRect(true);

		if ( frame != null) 
		{
            int width = canvas.getWidth();
            int height = canvas.getHeight();
			paint.setColor(resultBitmap != null ? resultMaskColor : maskColor);
			   // draw the semi-transparent mask on each side
            frameRect.set(0, 0, width, frame.top);
            canvas.drawRect(frameRect, paint);
            // Rect right and bottom are exclusive, so the +1 makes the strips treat frame.bottom
            // as a covered row.
            frameRect.set(0, frame.top, frame.left, frame.bottom + 1);
            canvas.drawRect(frameRect, paint);
            frameRect.set(frame.right + 1, frame.top, width, frame.bottom + 1);
            canvas.drawRect(frameRect, paint);
            frameRect.set(0, frame.bottom + 1, width, height);
            canvas.drawRect(frameRect, paint);
			
			if (resultBitmap != null) 
			{
				// Draw the opaque result bitmap over the scanning rectangle
				paint.setAlpha(255);
				// The bitmap is drawn at its own size with its top-left at the frame corner, not
				// scaled to fit.
				canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
			} 
			else 
			{
				// draw the four sides of the frame border
				paint.setColor(frameCornerColor);
				// The border is two pixels thick, built from a top band, left band, right band and
				// bottom band.
				frameRect.set(frame.left, frame.top, frame.right + 1, frame.top + 2);
	            canvas.drawRect(frameRect, paint);
	            frameRect.set(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1);
	            canvas.drawRect(frameRect, paint);
	            frameRect.set(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1);
	            canvas.drawRect(frameRect, paint);
	            frameRect.set(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1);
	            canvas.drawRect(frameRect, paint);
				
				// Draw a red "laser scanner" line through the middle to show decoding is active
				paint.setColor(laserColor);
				paint.setAlpha(pulseAlphas[pulseIndex]);
				pulseIndex = (pulseIndex + 1) % pulseAlphas.length;
				// Example: if frame.top is 100 and the height is 300, middle is 250, so the line
				// covers rows 249 to 251.
				int middle = frame.height() / 2 + frame.top;
				frameRect.set(frame.left + 2, middle - 1, frame.right - 1, middle + 2);
	            // After this call frameRect still holds the line's bounds. The delayed invalidate
	            // below redraws only that strip after 100 ms, which keeps the pulse animating.
	            canvas.drawRect(frameRect, paint);

				// Request another update at the animation interval
	            postInvalidateDelayed(100L, frameRect.left, frameRect.top, frameRect.right, frameRect.bottom);
				
			}
		}
	}
	
	public final void drawViewfinder()
	{
		// Clearing the bitmap returns onDraw to the border and laser mode.
		resultBitmap = null;
		invalidate();
	}
	
	public final void drawResultBitmap(Bitmap barcode) 
	{
		// The bitmap stays shown, with the darker mask, until drawViewfinder is called.
		resultBitmap = barcode;
		invalidate();
	}

}
