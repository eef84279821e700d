/*
 * Bridges the barcode framework to a separate scanner activity. init pulls the logger, app
 * context, source id and UI delegate from a table, and startScan launches BarcodeScannerActivity
 * with those and with the provider itself. The outcome comes back through raiseResult or
 * raiseResultWithImage, which close the scanner and pass JSON to the registered consumer. Cancel
 * and keyboard-input requests also close the scanner, and they are reported as errors with their
 * own codes. The scanActive flag and the stored scan config let the provider restart a scan after
 * the app or container returns to the foreground, and registerListener must come before init
 * because init reports through the consumer.
 */
package com.cydara.cueme.barcode.provider.zxing;

import android.content.Context;
import android.util.Base64;
import android.view.View;

import com.cydara.cueme.barcode.provider.IBarcodeScannerConsumer;
import com.cydara.cueme.barcode.provider.IBarcodeScannerProvider;
import com.cydara.cueme.barcode.provider.IBarcodeUIDelegate;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

public class ZXingScannerProvider implements IBarcodeScannerProvider {

	
	@Override
	public Logger getLogger(String logType) {
		
		return logger;
	}

	@Override
	public void init(String providerType, Hashtable<String, Object> initData,
			Context pApplicationContext) {
		try{	
			
			this.providerName = providerType;
			logger = (Logger) initData.get("logger");
			appContext= (IApplicationContext) initData.get("appContext");
			sourceId = (String) initData.get("sourceId");
			uiDelegate = (IBarcodeUIDelegate) initData.get("delegate");
			// Success is signalled only after every value is read. A wrong type in the table
			// throws ClassCastException, which lands in the catch and is reported as an init
			// error.
			consumer.onInitSuccess(this);
		}catch(Exception ex){
			logger.error("ZXingScannerProvider : init() error : ", ex);
			consumer.onBarcodeError(providerName,
					buildErrorInfo("Unable to initialize provider", "init"));
		}
		logger.debug("ZXingScannerProvider : initialized");
	}
	
	@Override
	public void setConfig(JSONObject config) {
		logger.debug("ZXingScannerProvider : setConfig() :  %s",config);
	}

	
	@Override
	public String getName() {
		return providerName;
	}

	@Override
	public void registerListener(IBarcodeScannerConsumer consumer) {
		this.consumer = consumer;		
		
	}
	/**
	 * setScanning closes this activity and executeOnUIThread posts to it; while it is null, both
	 * skip the activity.
	 */
	protected final void setActivity(BarcodeScannerActivity activity){
		this.activity = activity;
	}
	
	@Override
	public boolean enable() {
		// Always reports an unsupported error to the consumer and returns false.
		consumer.onBarcodeError(
				providerName,
				this.buildErrorInfo("enable is not supported", "enable")
		);
		return false;
	}
	
	@Override
	public boolean disable() {
		consumer.onBarcodeError(
				providerName,
				this.buildErrorInfo("disable is not supported", "disable")
		);
		return false;
	}
	
	@Override
	public void startScan(JSONObject scanConfig) {
		logger.debug("Scanner : init camera.");
		// Kept so the foreground handlers can relaunch with the same config.
		this.scanConfig = scanConfig;
		try {			
			// The activity receives these entries, including this provider under "provider" and
			// the delegate under "delegate".
			HashMap<String, Object> addlParams = new HashMap<String, Object>();
			addlParams.put("config", scanConfig);
			addlParams.put("logger", logger);
			addlParams.put("provider",this);
			addlParams.put("sourceId",sourceId);
			addlParams.put("delegate", uiDelegate);
			
			this.appContext.startActivity(sourceId, BarcodeScannerActivity.class, null, addlParams);			

		} catch (Exception ioe) {
			logger.error("initCamera Exception", ioe);
			consumer.onBarcodeError(providerName, buildErrorInfo("Unable to start the barcode scanner", "scan"));
		}
		
	}
	/**
	 * Sent as the errorCode field of the error JSON, one code for a user cancel and one for
	 * switching to keyboard entry.
	 */
	private static int CANCEL_ERROR_CODE = 3001;
	private static int MANUAL_INPUT_ERROR_CODE = 3002;
	private IApplicationContext appContext = null;
	private Logger logger=null;
	private BarcodeScannerActivity activity = null;
	private IBarcodeScannerConsumer consumer=null;
	
	private String providerName;
	private String sourceId = null;
	private IBarcodeUIDelegate uiDelegate = null;
	
	private JSONObject scanConfig=null;
	/**
	 * True means a scan should resume on the next foreground event. Backgrounding sets it while
	 * closing the activity, and every result, cancel, keyboard switch or uninit clears it.
	 */
	private boolean scanActive = false;
	
	@Override
	public boolean cancelScan() {
		boolean canceled = false;
		try{
			this.setScanning(false);			
			canceled= true;
		}
		catch(Exception ex){
			logger.error("ZXingScannerProvider : cancelScan() :  exception %s", ex);
		}
		// The cancel is reported to the consumer even when closing failed; the return value only
		// says whether closing went through.
		this.consumer.onBarcodeError(providerName, this.buildErrorInfo("User canceled barcode scanning.","scan",CANCEL_ERROR_CODE));			
		return canceled;
	}
	
	@Override
	public boolean onKeyboardInputSelect() {
		boolean inputManually = false;
		try{
			this.setScanning(false);			
			inputManually= true;
		}
		catch(Exception ex){
			logger.error("ZXingScannerProvider : onKeyboardInputSelect() :  exception %s", ex);
		}
		// As with cancel, the consumer is told in every case, and the return value only reflects
		// whether closing succeeded.
		this.consumer.onBarcodeError(providerName, this.buildErrorInfo("User selected to enter barcode manually.","scan",MANUAL_INPUT_ERROR_CODE));			
		return inputManually;
	}
	
	@Override
	public boolean hasView() {
		return false;
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public boolean hasOwnViewController() {
		return true;
	}

	@Override
	public boolean isCameraBased() {
		return true;
	}

	@Override
	public void uninit() {
		this.setScanning(false);
		appContext= null;
		logger=null;
		consumer=null;
		sourceId = null;		
	}

	@Override
	public boolean onApplicationBackground() throws Exception {
		logger.debug("ZXingScannerProvider : onApplicationBackground :: start");
		
		// Returns true only when a scanner activity was open. That activity is closed, but
		// scanActive is left true so the foreground handler starts a fresh scan with the saved
		// config.
		boolean raiseAborted = false;
		
		if(this.activity!=null){			
			this.setScanning(true);
			raiseAborted =  true;
		}
		logger.debug("ZXingScannerProvider : onApplicationBackground :: end");
		return raiseAborted;
	}

	
	@Override
	public void onApplicationForeground() throws Exception {
		logger.debug("ZXingScannerProvider : onApplicationForeground()");
		// A result or cancel in between clears the flag, so nothing restarts.
		if(this.scanActive){
			this.startScan(this.scanConfig);
		}
	}

	@Override
	public boolean onContainerBackground() throws Exception {
		logger.debug("ZXingScannerProvider : onContainerBackground()");
		boolean raiseAborted= false;
		// Same rule as the application case: the open activity is closed and flagged for relaunch
		// on onContainerForeground.
		if(this.activity!=null){			
			this.setScanning(true);
			raiseAborted = true;
		}
		
		return raiseAborted;
	}

	@Override
	public void onContainerForeground() throws Exception {
		logger.debug("ZXingScannerProvider : onContainerForeground() ");
		if(this.scanActive){
			this.startScan(this.scanConfig);
		}		
	}

	@Override
	public JSONObject onSaveState() throws Exception {
		logger.debug("ZXingScannerProvider : onSaveState Raised");		
		// No state is saved, and onRestoreState always reports success.
		return null;
	}

	@Override
	public boolean onRestoreState(Hashtable<String, Object> restoredData,
			JSONObject config) throws Exception {
		logger.debug("ZXingScannerProvider : onRestoreState Raised");
		return true;			
	}
	/**
	 * Closing and dropping the activity happens for either flag value, so this serves both as the
	 * stop path and as the pause-for-background path.
	 */
	private void setScanning(boolean isScanActive){
		this.scanActive = isScanActive;
		if(this.activity!=null){
			activity.closeScanner();
			this.activity = null;
		}
	}
	
	public final void raiseResult(boolean success, String result){
		logger.debug("ZXingScannerProvider : raiseResult Raised");
		// The scanner is closed before the consumer hears the result.
		this.setScanning(false);
				
		JSONObject data = new JSONObject();
		// The payload is an object whose "data" key holds the result text, for both success and
		// failure.
		JSONUtils.addValue(data, "data", result, logger);
		if(success){
			this.consumer.onBarcodeData(this.providerName, data);
		}
		else{
			this.consumer.onBarcodeError(this.providerName, data);
		}
	}

	public final void raiseResultWithImage(boolean success, String result, byte inputImage[]){
		logger.debug("ZXingScannerProvider : raiseResult Raised");
		this.setScanning(false);
		JSONObject data = new JSONObject();
		JSONUtils.addValue(data, "data", result, logger);
		// Adds the image bytes as Base64 text under "image"; the DEFAULT flag wraps the text with
		// line breaks.
		JSONUtils.addValue(data, "image", Base64.encodeToString(inputImage, Base64.DEFAULT), logger);
		
		if(success){
			this.consumer.onBarcodeData(this.providerName, data);
		}
		else{
			this.consumer.onBarcodeError(this.providerName, data);
		}
		
	}
	
	@Override
	public void executeOnUIThread(Runnable runnable) {
		
		// Without an open activity, the runnable is dropped rather than queued.
		if(this.activity!=null){
			activity.runOnUiThread(runnable);
		}		
	}

	/**
	 * Extra parameters are positional: first request, second errorCode, third vendorErrorCode,
	 * fourth vendorErrorMessage. For example, ("User canceled barcode scanning.", "scan", 3001)
	 * yields provider, errorMessage, request "scan" and errorCode 3001. putOpt skips null values,
	 * and any JSON exception is swallowed, so a partly filled object is returned.
	 */
	private JSONObject buildErrorInfo(String errMessage,Object... errParams){
		JSONObject errorInfo = new JSONObject();
		try{
			
			
			errorInfo.putOpt("provider",this.providerName);
			errorInfo.putOpt("errorMessage", errMessage);
			
			if(errParams.length >0){
				errorInfo.putOpt("request",errParams[0]);
				
				if(errParams.length >1)errorInfo.putOpt("errorCode",errParams[1]);
				if(errParams.length >2)errorInfo.putOpt("vendorErrorCode",errParams[2]);
				if(errParams.length >3)errorInfo.putOpt("vendorErrorMessage",errParams[3]);
			}
								
		}catch(Exception ex){
			
		}
		return errorInfo;
	}
	
}
