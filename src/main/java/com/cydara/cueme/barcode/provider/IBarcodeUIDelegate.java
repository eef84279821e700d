/*
 * Receives a barcode UI's completed scans and UI events, and registers that UI.
 */
package com.cydara.cueme.barcode.provider;

public interface IBarcodeUIDelegate
{
	void raiseBarcodeScanComplete(String code, String barcodeProviderCallbackId);
	void raiseUIEvent(String eventType, String eventData);
	void setBarcodeUI(IBarcodeUI barcodeUI);
}
