package com.cydara.cueme.barcode.provider;

import android.content.Context;
import android.view.View;

import com.cydara.mmi.log.Logger;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * This interface is for layering out the barcode scan subsystem thereby providing a 'part' or 'driver' interface so as to segregate our
 * calling code from the details of each barcode scanning subsystem.
 */
public interface IBarcodeScannerProvider
{

	/**
	 * The Motorola provider reports the init result through this consumer, so there it must be
	 * registered before init.
	 */
	public void registerListener(IBarcodeScannerConsumer consumer);
	public void init(String name, Hashtable<String, Object> configParams, Context ctxt);
	public void setConfig(JSONObject configParams);
	public String getName();
	public boolean enable();
	public boolean disable();
	public boolean isCameraBased();
	public void startScan(JSONObject configParams);
	public boolean cancelScan();
	public boolean onKeyboardInputSelect();
	public boolean hasView();
	public View getView();
	public boolean hasOwnViewController();
	public void uninit();
	/**
	 * Background, foreground, save and restore hooks may throw, so callers must handle exceptions
	 * from them.
	 */
	public boolean onApplicationBackground() throws Exception;
	public void onApplicationForeground() throws Exception;
	public boolean onContainerBackground() throws Exception;
	public void onContainerForeground() throws Exception;
	public JSONObject onSaveState() throws Exception;
	public boolean onRestoreState(Hashtable<String, Object> params, JSONObject savedData) throws Exception;
	// Utility methods
	public Logger getLogger(String name);
	/**
	 * Implementations may decline to run the runnable; the Motorola provider only logs the call.
	 */
	public void executeOnUIThread(Runnable runnable);
}
