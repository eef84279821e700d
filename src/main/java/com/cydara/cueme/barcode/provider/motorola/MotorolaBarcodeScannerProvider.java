/*
 * Barcode provider that receives scan results as broadcasts with the scanner-receive action
 * instead of driving a scanner itself. init stores the name, logger and context, registers the
 * receiver and reports success to the consumer, so registerListener must come first. enable and
 * disable only flip a flag the receiver checks, so decoded data reaches the consumer only between
 * enable and disable or uninit. handleDecodeData turns each broadcast into barcode JSON or an
 * error; scan, view, lifecycle and state methods only log and return fixed values.
 */
package com.cydara.cueme.barcode.provider.motorola;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.cydara.cueme.barcode.provider.IBarcodeScannerConsumer;
import com.cydara.cueme.barcode.provider.IBarcodeScannerProvider;
import com.cydara.mmi.log.Logger;

import java.util.Hashtable;

import org.json.JSONObject;

public class MotorolaBarcodeScannerProvider implements IBarcodeScannerProvider {

    /**
     * Default provider name, replaced by the name passed to init and reported in every result and
     * error payload.
     */
    private String name = "Motorola";
    private Logger logger = null;
    /**
     * Gate checked by the receiver; false from construction and reset by init, disable and uninit.
     */
    private boolean enabled = false;
    private Context context = null;
    private IBarcodeScannerConsumer consumer = null;

    /**
     * Broadcast receiver to retrieve scan data broadcasts
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while disabled are logged and dropped, not queued.
            if (enabled) {
                handleDecodeData(intent);
            } else {
                log("MotorolaBarcodeScannerProvider : onReceive() :  provider is not enabled. ignoring broadcast event.");
            }
        }
    };

    @Override
    public void registerListener(IBarcodeScannerConsumer consumer) {
        this.consumer = consumer;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void init(String name, Hashtable<String, Object> configurationParams, Context context) 
    {
        try {
            this.name = name;
            // A missing logger entry leaves the field null, and log then skips every message.
            this.logger = (Logger)configurationParams.get("logger");
            log("MotorolaBarcodeScannerProvider : init() : Begin");
            // Restarts disabled, so a re-init needs another enable before scans are delivered.
            enabled = false;
            // Kept so uninit can unregister the receiver from the same context.
            this.context = context;

            /**
	     	 * Register a broadcast receiver for "com.cydara.scanner.recv" to retrieve Scan data
	 		*/
			final IntentFilter intentFilter = new IntentFilter("com.cydara.scanner.recv");
			context.registerReceiver(receiver, intentFilter);

            // Requires registerListener to have run first, since both this line and the catch
            // block call the consumer.
            this.consumer.onInitSuccess(this);
        } catch (Exception e) {
            log("MotorolaBarcodeScannerProvider : init() : exception " + e.toString());
            logException(e);
            // Registration and other failures reach the consumer as an error object holding
            // provider and errorMessage.
            this.consumer.onBarcodeError(this.name, buildErrorInfo(e.toString()));
        }
        log("MotorolaBarcodeScannerProvider : init() : End");
    }

    @Override
    public void setConfig(JSONObject configurationParams) {
        log("MotorolaBarcodeScannerProvider : setConfig() ");
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean enable() {
        this.enabled = true;
        log("MotorolaBarcodeScannerProvider : enable : mScannerEnabled_ : %b", enabled);
        return true;
    }

    @Override
    public boolean disable() {
        this.enabled = false;
        log("MotorolaBarcodeScannerProvider : disable : mScannerEnabled_ : %b", enabled);
        return true;
    }

    @Override
    public void startScan(JSONObject options) {
        // Results arrive only through the receiver, so starting a scan just logs.
        log("MotorolaBarcodeScannerProvider : startScan called");
    }

    @Override
    public boolean cancelScan() {
        log("MotorolaBarcodeScannerProvider : cancelScan called");
        return true;
    }

    @Override
    public boolean onKeyboardInputSelect() {
        log("MotorolaBarcodeScannerProvider : cancelScan called");
        return true;
    }

    @Override
    public boolean hasView() {
        log("MotorolaBarcodeScannerProvider : hasView : false");
        return false;
    }

    @Override
    public View getView() {
        log("MotorolaBarcodeScannerProvider : getView : null");
        return null;
    }

    @Override
    public boolean isCameraBased() {
		/*
		 * Barcode imager is not considered a camera barcode reader.
		 */
        return false;
    }

    @Override
    public boolean hasOwnViewController() {
        log("MotorolaBarcodeScannerProvider : hasOwnViewController : false");
        return false;
    }

    @Override
    public void uninit() {
        this.enabled = false;
        log("Unregister Barcode Scanner BroadcastReceiver");
		// Expects a prior init: the context must be set and the receiver registered, since
		// unregistering an unknown receiver throws.
		context.unregisterReceiver(receiver);
    }

    @Override
    public boolean onApplicationBackground() throws Exception {
        log("MotorolaBarcodeScannerProvider : onApplicationBackground called");
        return false;
    }

    @Override
    public void onApplicationForeground() throws Exception {
        log("MotorolaBarcodeScannerProvider : onApplicationForeground called");
    }

    @Override
    public boolean onContainerBackground() throws Exception {
        log("MotorolaBarcodeScannerProvider : onContainerBackground called");
        return false;
    }

    @Override
    public void onContainerForeground() throws Exception {
        log("MotorolaBarcodeScannerProvider : onContainerForeground called");
    }

    @Override
    public JSONObject onSaveState() throws Exception {
        // No state is kept, so save returns null and restore reports success without reading its
        // arguments.
        log("MotorolaBarcodeScannerProvider : onSaveState called");
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onRestoreState(Hashtable<String, Object> configurationParams, JSONObject savedState) throws Exception {
        log("MotorolaBarcodeScannerProvider : onRestoreState called");
        return true;
    }

    // Utility methods
    public void raiseResult(boolean wasSuccess, String message) {
        log("MotorolaBarcodeScannerProvider : raiseResult ignoring");
    }

    @Override
    public Logger getLogger(String module) {
        return this.logger;
    }

    @Override
    public void executeOnUIThread(Runnable runnable) {
        log("MotorolaBarcodeScannerProvider : raiseResult ignoring as there is no UI");
    }

    private void log(String msg, Object... args) {
        if (this.logger != null) {
            this.logger.debug(msg, args);
        }
    }

    private void logException(Exception e) {
        this.logger.error(e);
    }

    /**
     * Builds the error payload; putOpt omits a key whose value is null, and a JSON failure is
     * swallowed, returning whatever was already added.
     */
    private JSONObject buildErrorInfo(String errMessage, Object... args) {
        JSONObject info = new JSONObject();
        try {
            info.putOpt("provider", this.name);
            info.putOpt("errorMessage", errMessage);
        } catch (Exception ignore) {

        }
        return info;
    }

    protected final void handleDecodeData(final Intent intent) {
		log("MotorolaBarcodeScannerProvider :: handleDecodeData: action: " + intent.getAction());
		// The filter already limits the receiver to this action; the check also guards direct
		// calls of this protected method.
		if (intent.getAction().contentEquals("com.cydara.scanner.recv")) {
			log( "MotorolaBarcodeScannerProvider :: handleDecodeData: intent: %s: extras: %s", intent, intent.getExtras());
			String source = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.source");
			final String data = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
			final String label = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.label_type");
			Integer data_len =0;
			log("MotorolaBarcodeScannerProvider :: Source: %s :: data=%s :: label= %s", source, data, label);
			// A missing source extra is reported as "scanner".
			if (null == source)
			{
				source="scanner";
			}
			// Null data leaves the length at 0, so null and empty strings both become the "Failed
			// to read barcode" error.
			if (null!=data)
				data_len = data.length();
			if (data_len > 0) {
				// Example: data "0123" with no source extra gives {provider: name, message:
				// "0123", barcodeData: {barcode: "0123", source: "scanner", label, type}}; if the
				// label extra is missing, putOpt skips label and put with null leaves type out
				// too.
				JSONObject response = new JSONObject();
				try {
					response.putOpt("provider", this.name);
					response.putOpt("message", data);
					JSONObject barcodeData = new JSONObject();
					barcodeData.putOpt("barcode", data);
					barcodeData.putOpt("source",source);
					barcodeData.putOpt("label",label);
					barcodeData.put("type",label);
					response.putOpt("barcodeData", barcodeData);
				} catch (Exception e) {
					// A JSON failure is only logged, and the possibly partial response is still
					// delivered below.
					this.logException(e);
				}
				this.consumer.onBarcodeData(this.name, response);
			} else {
				this.consumer.onBarcodeError(this.name, buildErrorInfo("Failed to read barcode"));
			}

		}
    }
}
