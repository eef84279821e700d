/*
 * Contract for a barcode scanning UI: it renders a view, takes UI events and key presses, is wired
 * to a delegate and provider, and follows resume, pause and destroy.
 */
package com.cydara.cueme.barcode.provider;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

public interface IBarcodeUI
{
	View startRender (Context contxt);
	void handleUIEvent(String eventType, Object eventData);
	void setBarcodeView (View v);
	void setBarcodeUIDelegate(IBarcodeUIDelegate delegate);
	void setScannerProvider(IBarcodeScannerProvider provider);
	boolean handleKeyPress(int keyCode, KeyEvent event);
	void onResume();
	void onPause();
	void onDestroy();
}
