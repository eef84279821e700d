/*
 * Builds the on-screen layout for a camera barcode scan and routes the user's actions from it back
 * to the scanner provider. The host hands in the camera preview view, the provider and the
 * delegate through the setters. startRender then wraps the preview in a RelativeLayout with a grey
 * bar that holds a keyboard button and a close button, whose clicks call the provider's
 * onKeyboardInputSelect and cancelScan. When setMirrorTestQrCode has been called first, the bar
 * moves to the bottom, the supplied QR image fills the area above it, and the preview shrinks to a
 * 100dp box at the right whose height setCameraResolution later fits to the camera's aspect ratio.
 * The logger comes from the provider, so setScannerProvider must run before any method that logs.
 */
package com.cydara.cueme.barcode.provider.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cydara.android.view.ViewHelper;
import com.cydara.cueme.barcode.provider.IBarcodeScannerProvider;
import com.cydara.cueme.barcode.provider.IBarcodeUI;
import com.cydara.cueme.barcode.provider.IBarcodeUIDelegate;
import com.cydara.cueme.device.biometrics.res.R;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

public class ZXingBarcodeUI implements IBarcodeUI {

	@Override
	public void setBarcodeView(View barcodeView) {
		this.barcodeView = barcodeView;
	}

	@Override
	public void setScannerProvider(IBarcodeScannerProvider provider) {
		this.scannerProvider= provider;
		// The UI keeps no logger of its own, and every debug and error call in this class uses
		// this one, so it stays null until this setter runs.
		logger = scannerProvider.getLogger(null);
	}

	@Override
	public void setBarcodeUIDelegate(IBarcodeUIDelegate delegate) {
		uiDelegate = delegate;
		// Registers this instance back with the delegate, so the delegate can reach the UI it was
		// handed.
		uiDelegate.setBarcodeUI(this);
	}

	@Override
	public void handleUIEvent(String eventId, Object eventParam) {
		logger.debug("DefaultBarcodeUI : UIEvent Raised");
	}
	@Override
	public boolean handleKeyPress(int keyCode, KeyEvent event) {
		boolean handled = true;
		logger.debug("BarcodeScanner : handleKeyPress started");
		// Back is always consumed (returns true): during a mirror test it cancels the scan, which
		// the provider reports as a user cancel, and otherwise it only shows a toast. Every other
		// key returns false so the host can handle it.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			
			if(mirrorTestActive){
				logger.debug("ZXingBarcodeUI : handleKeyPress() :  back key pressed. Cancelling mirror test.");
				scannerProvider.cancelScan();
			}else{
				Toast.makeText(Application.getContext(), "back button is disabled !! Use close button to go back", Toast.LENGTH_LONG).show();
			}
		}else{
			handled = false;
		}
		
		return handled;
	}
	@Override
	public void onPause() {
		logger.debug("ZXingBarcodeUI :: onPause : called");
	}
	@Override
	public void onResume() {
		logger.debug("ZXingBarcodeUI :: onResume : called");
		
	}
	@Override
	public void onDestroy() {
		logger.debug("ZXingBarcodeUI :: onDestroy : called");

	}
	private View barcodeView;
	private Logger logger =null;
	private IBarcodeScannerProvider scannerProvider =null;
	/**
	 * Set only by setMirrorTestQrCode and never reset in this class; both startRender and
	 * setCameraResolution branch on it.
	 */
	private boolean mirrorTestActive = false;
	private byte mirrorTestImage[]=null;
	/**
	 * Holds the 100dp preview box built in mirror-test mode so setCameraResolution can resize it;
	 * it stays null outside that mode.
	 */
	private RelativeLayout scannerContainer = null;
	private IBarcodeUIDelegate uiDelegate= null;


	/**
	 * Must be called before startRender, since the layout is chosen from this flag at render time.
	 * The bytes must decode with BitmapFactory, and a null array would fail when startRender reads
	 * its length.
	 */
	public final void setMirrorTestQrCode(byte[] qrImage){
		mirrorTestImage = qrImage;
		mirrorTestActive = true;
	}
	
	@Override
	public View startRender(Context pApplicationContext) {
		
		// The delegate context is used when present, else the application context, and every view
		// below is built with the chosen one.
		Context applicationContext = null;
		if(Application.getDelegateContext()!=null){
			applicationContext = Application.getDelegateContext();
		}
		else{
			applicationContext = Application.getContext();
		}
		
		
		float scale = applicationContext.getResources().getDisplayMetrics().density;
		
		
		RelativeLayout dialogLayoutHolder = new RelativeLayout(applicationContext);
		dialogLayoutHolder.setId(R.id.layout_dialog);
		dialogLayoutHolder.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		
		RelativeLayout topbar = new RelativeLayout(applicationContext);
		dialogLayoutHolder.addView(topbar);
		// This id is what the later ABOVE and BELOW rules use to place the mirror area and the
		// preview wrapper against the bar.
		topbar.setId(R.id.top);
		topbar.setBackgroundColor(Color.parseColor("#E1E1E1"));
		RelativeLayout.LayoutParams topBarlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		topbar.setPadding(dpToPx(0, scale), dpToPx( 2, scale) , dpToPx( 0, scale), dpToPx(2, scale));
		
		// In mirror-test mode the bar sits at the bottom so the QR image can fill the space above
		// it; otherwise it is at the top with the preview below.
		if(mirrorTestActive)topBarlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		else topBarlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		topbar.setLayoutParams(topBarlayoutParams);
		
		ImageButton keyboardAction = new ImageButton(applicationContext);
		topbar.addView(keyboardAction);
		keyboardAction.setId(R.id.fingerprint_icon);
		
		// A failed load yields null, which leaves the button without an image rather than stopping
		// the render.
		BitmapDrawable bitmapDrawable = loadBitmapDrawable("/drawable/barcode-keyboard.png", true, applicationContext);
		keyboardAction.setImageDrawable(bitmapDrawable);
		keyboardAction.setPadding(0, 0, 0, 0);
		keyboardAction.setBackground(null);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.height = dpToPx(24, scale);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.setMargins(dpToPx(2, scale), dpToPx(0, scale), dpToPx(2, scale), dpToPx(0, scale));
		keyboardAction.setPadding(dpToPx(2, scale), dpToPx(2, scale), dpToPx(2, scale), dpToPx(2, scale));
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		keyboardAction.setLayoutParams(layoutParams);

		keyboardAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {

				logger.debug("ZXingBarcodeUI : User selected keyboard input. cancelling barcode scanning.");

				// Switching to keyboard entry closes the scanner and reports an error carrying the
				// manual-input code to the consumer, rather than a result.
				scannerProvider.onKeyboardInputSelect();
				
			}
		});
		
		ImageButton closeAction = new ImageButton(applicationContext);
		topbar.addView(closeAction);
		closeAction.setId(R.id.fingerprint_title);
		
		bitmapDrawable = loadBitmapDrawable("/drawable/barcode-close.png", true, applicationContext);
		closeAction.setImageDrawable(bitmapDrawable);
		closeAction.setPadding(0, 0, 0, 0);
		closeAction.setBackground(null);
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.height = dpToPx(24, scale);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.setMargins(dpToPx(5, scale), dpToPx(0, scale), dpToPx(5, scale), dpToPx(0, scale));
		closeAction.setPadding(dpToPx(2, scale), dpToPx(2, scale), dpToPx(2, scale), dpToPx(2, scale));
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		closeAction.setLayoutParams(layoutParams);
		
		//now wire the click events to the buttons on the action bar.
		closeAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {

				logger.debug("ZXingBarcodeUI : User canceled barcode scanning.");				
				// Reports a user-cancel error to the consumer, the same path the back key takes
				// during a mirror test.
				scannerProvider.cancelScan();
			}
		});

		if(mirrorTestActive){
			logger.debug("ZXingBarcodeUI : startRender() : showing mirror test qr code...");
			RelativeLayout mirrorBounds = new RelativeLayout(applicationContext);
			dialogLayoutHolder.addView(mirrorBounds);
			mirrorBounds.setBackgroundColor(Color.WHITE);
			RelativeLayout.LayoutParams mirrorBoundsParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT
					);
			mirrorBounds.setPadding(dpToPx( 0, scale), dpToPx( 0, scale), dpToPx( 0, scale), dpToPx( 0, scale));
			//add the rules
			mirrorBoundsParams.addRule(RelativeLayout.ALIGN_PARENT_START);
			// Fills the parent down to the top edge of the bottom bar.
			mirrorBoundsParams.addRule(RelativeLayout.ABOVE, topbar.getId());			
			mirrorBounds.setLayoutParams(mirrorBoundsParams);

			ImageButton mirrorQRBut = new ImageButton(applicationContext);
			mirrorBounds.addView(mirrorQRBut);

			BitmapFactory.Options options;
			Bitmap bt;
			options = new BitmapFactory.Options();
			options.inScaled = true;
			// Decoding also fills options.outWidth and outHeight, which are only logged here.
			bt = BitmapFactory.decodeByteArray(mirrorTestImage, 0, mirrorTestImage.length,options);
			int originalImageWidth =options.outHeight;
			int originalImageHeight=options.outWidth;
			mirrorQRBut.setImageBitmap(bt);
			
			logger.debug("ZXingBarcodeUI : startRender() : showing mirror test qr code : bitmap width="+originalImageWidth+" imageWidth="+originalImageHeight);
			mirrorQRBut.setPadding(0, 0, 0, 0);
			mirrorQRBut.setBackground(null);
			RelativeLayout.LayoutParams mirrorTextSlotParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			mirrorTextSlotParams.setMargins(dpToPx( 0, scale), dpToPx( 0, scale), dpToPx( 0, scale), dpToPx( 0, scale));
			mirrorQRBut.setPadding(dpToPx(2, scale), dpToPx(2, scale), dpToPx(2, scale), dpToPx(2, scale));
			mirrorTextSlotParams.addRule(RelativeLayout.ALIGN_TOP);
			mirrorQRBut.setLayoutParams(mirrorTextSlotParams);
			logger.debug("ZXingBarcodeUI : startRender() : showing mirror test qr code...done");
			
			RelativeLayout barcodeViewWrapperLayout = new RelativeLayout(applicationContext);
			dialogLayoutHolder.addView(barcodeViewWrapperLayout);
			barcodeViewWrapperLayout.setId(R.id.fingerprint_description);
			// Confines the preview to a fixed 100dp square at the right, just above the bar;
			// setCameraResolution later replaces its height.
			RelativeLayout.LayoutParams wrapperLayoutParams= new RelativeLayout.LayoutParams(
					dpToPx(100, scale),	dpToPx(100, scale));
			wrapperLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM);
			wrapperLayoutParams.addRule(RelativeLayout.ABOVE, topbar.getId());
			wrapperLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			barcodeViewWrapperLayout.setLayoutParams(wrapperLayoutParams);
			
			// barcodeView must have been set and must not already have a parent, or Android's
			// addView throws.
			barcodeViewWrapperLayout.addView(barcodeView);
			// Only this branch keeps the wrapper, so setCameraResolution has nothing to resize
			// outside a mirror test.
			scannerContainer = barcodeViewWrapperLayout;
		}else{
			RelativeLayout barcodeViewWrapperLayout = new RelativeLayout(applicationContext);
			dialogLayoutHolder.addView(barcodeViewWrapperLayout);
			barcodeViewWrapperLayout.setId(R.id.fingerprint_description);
			// Normal mode gives the preview the full width below the bar, with its height taken
			// from the preview itself.
			RelativeLayout.LayoutParams wrapperLayoutParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			wrapperLayoutParams.addRule(RelativeLayout.BELOW, topbar.getId());
			barcodeViewWrapperLayout.setLayoutParams(wrapperLayoutParams);
			
			barcodeViewWrapperLayout.addView(barcodeView);
			
		}
		return dialogLayoutHolder;
	}
	public final void setCameraResolution(Point resolution){
		// Does nothing unless startRender has already built the mirror-test box.
		if(mirrorTestActive && scannerContainer!=null){
			logger.debug("ZXingBarcodeUI : setCameraResolution : begin : cameraResolution [%d,%d]",resolution.x, resolution.y);
			final Context pApplicationContext =	Application.getDelegateContext()!=null? Application.getDelegateContext():Application.getContext();
			float scale = pApplicationContext.getResources().getDisplayMetrics().density;
			// The height is the 100dp width times x over y. For example, at density 2 dpToPx(100)
			// is 200, and a 1920x1080 resolution gives a ratio of 1.7778 and a height of 355 px.
			final float aspectRatio = (float) resolution.x/resolution.y;
			final int containerHeight = (int)((float)dpToPx(100, scale) * aspectRatio);
			scannerContainer.getLayoutParams().height = containerHeight;
		}
		
		
	}

	private static int dpToPx(int dp, float scale) {
		// Adds 0.5 before truncating so that positive values round to the nearest pixel. For
		// example, 24dp at density 1.5 becomes 36.5 and then 36, and 2dp at 2.625 becomes 5.75 and
		// then 5.
		return (int) (dp * scale + 0.5f);
	}
	/**
	 * Loads an image bundled alongside this class through ViewHelper. Any exception becomes a
	 * logged error and a null result, so callers must accept null.
	 */
	private BitmapDrawable loadBitmapDrawable(String resourceName, boolean inDP,Context applicationContext){
		BitmapDrawable bitmap = null;
		try{
			logger.debug("ZXingBarcodeUI : getBitmapDrawable() : loading resource="+resourceName+"...");
			bitmap = ViewHelper.getBitmapDrawable(resourceName, ZXingBarcodeUI.class, applicationContext, true);
			logger.debug("ZXingBarcodeUI : getBitmapDrawable() : loading resource="+resourceName+" done : drawable=" + bitmap);	
		}catch(Exception ex){
			logger.error("ZXingBarcodeUI : getBitmapDrawable() : loading resource="+resourceName+" exception " + ex.toString());
			logger.error(ex);
			bitmap = null;
		}
		return bitmap;
	}
	

}
