/*
 * Callbacks a scanner provider invokes after successful init, for each decoded barcode, and on
 * errors, passing its name and JSON payloads.
 */
package com.cydara.cueme.barcode.provider;

import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public interface IBarcodeScannerConsumer {

	public void onInitSuccess(IBarcodeScannerProvider provider);
	public void onBarcodeData(String providerName, JSONObject data);
	public void onBarcodeError(String providerName, JSONObject errData);
}
