/*
 * Exposes device features to the IM layer under the source id "x-device": battery and power
 * notifications, screen capture, memory details and storage details. Incoming events are only
 * queued by handleEvent; the MessageQueue started in init later calls processMessage, which
 * dispatches them in doProcessEvent. Every result goes back through sendEvent to the IM handler
 * set by setIMHandler, so init must run before the first handleEvent and setIMHandler before
 * anything is sent. The battery receiver and screenshot threads share this object, reading logger
 * and reportBatteryStatus and calling sendEvent from outside the queue thread.
 */
package com.cydara.mmi.devicecomponent;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.ApplicationContext;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.mmi.devicecomponent.details.DeviceDetails;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.StringUtil;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class DeviceComponent
		implements IIMComponent, MessageProcessor {

	private MessageQueue messageQueue;
	private IM imHandler;

	/**
	 * Read by BatteryReceiver on each battery-changed broadcast; set by the
	 * enableBatteryStatusReporting event and by restored state, and saved by onSaveState.
	 */
	boolean reportBatteryStatus = false;

	private ApplicationContext applicationContext = null;
	private boolean active = false;
	/**
	 * Package-private so BatteryReceiver and ScreenshotTask log through the same logger.
	 */
	Logger logger = null;

	private static final String sourceId = "x-device";
	private static final String loggerName = "com.cydara.mmi.deviceComponent";
	private static final String containerForegroundEvent = "containerForeground";
	private static final String containerBackgroundEvent = "containerBackground";
	private static final String applicationForegroundEvent = "applicationForeground";
	private static final String applicationBackgroundEvent = "applicationBackground";
	private static final String screenCaptureCompleteEvent = "onScreenCaptureComplete";
	private static final String screenCaptureFailEvent = "onScreenCaptureFail";
	private static final String screenshotEvent = "screenshot";
	private static final String memoryDetailsSuccessEvent = "getMemoryDetailsSuccess";
	private static final String memoryDetailsFailEvent = "getMemoryDetailsFail";
	private static final String storageDetailsSuccessEvent = "getStorageDetailsSuccess";
	private static final String storageDetailsFailEvent = "getStorageDetailsFail";

	/**
	 * Every outgoing event is tagged with this component's source id; target is the requesting
	 * event's target, or null for unsolicited notifications such as battery or lifecycle events.
	 */
	final void sendEvent(String eventType , String target , Object data) {
		imHandler.addEvent(getSourceId() , eventType , target , data);
	}


	public DeviceComponent(ApplicationContext pContext){
		applicationContext = pContext;
		logger = applicationContext.getLogger(loggerName);
		logger.debug("DeviceComponent : constructor() :: inside");
	}

	public void handleEvent(IMEvent pEvent) {
		//Post this event into messageQueue, from where it will be picked up by processMessage() function.
		messageQueue.addMessageToQueue(pEvent);
	}

	public void doProcessEvent(IMEvent pEvent) {
		logger.debug("DeviceComponent : doProcessEvent : type = %s",
						   pEvent.getTypeStr());
		String target = pEvent.getTarget();
		// Event types handled by no case reach the default branch and are dropped without a reply.
		switch (DeviceEventType.get(pEvent.getTypeStr())) {
			case enableBatteryStatusReporting:
				logger.debug("DeviceComponent enableBatteryStatusReporting raised ");
				String enable = (String)pEvent.getData();
				// Only the string "true", ignoring case and surrounding spaces, enables reporting,
				// e.g. " TRUE "; null, "yes" or any other value disables it and unregisters the
				// receiver.
				if(enable != null && enable.trim().equalsIgnoreCase("true")) {
					reportBatteryStatus = true;
					if(reportBatteryStatus) {
						registerBatteryReceiver();
					}
				} else {
					reportBatteryStatus = false;
					unregisterBatteryReceiver();
				}
				logger.debug("DeviceComponent enableBatteryStatusReporting=%b",reportBatteryStatus);
				break;
			case startScreenCapture:
				logger.debug("DeviceComponent : startScreenShot event");
				logger.debug("DeviceComponent : getScreenShot started");
				// The capture runs on its own thread so the message queue is not held up;
				// ScreenshotTask reports success or failure itself, so no reply is sent here.
				new Thread(new ScreenshotTask(this)).start();
				logger.debug("DeviceComponent : getScreenShot ended");
				break;
			case getMemoryDetails:
					logger.debug("AdvancedDeviceComponent : getMemoryDetails() : begin");
					try {

						DeviceDetails details = new DeviceDetails(Application.getContext(),logger);
						// On success the JSON from DeviceDetails is returned unchanged to the
						// requester's target; any exception is reported as the fail event with its
						// message.
						JSONObject resultData = details.getDetails();

						sendEvent( memoryDetailsSuccessEvent, target, resultData);

					} catch (Exception e) {
						logger.error("AdvancedDeviceComponent : getMemoryDetails() : exception %s", e);
						sendEvent( memoryDetailsFailEvent, target, e.getMessage());
					}
					
					logger.debug("AdvancedDeviceComponent : getMemoryDetails() : end");
					break;
			case getStorageDetails:
				try {
					DeviceDetails details = new DeviceDetails(Application.getContext(),logger);

					// Builds {"internalStorage":{...},"externalStorage":{...}}, each holding
					// isMounted, total and available; internal storage is always reported as
					// mounted.
					JSONObject returnResults = new JSONObject();

					long totalInternal = DeviceDetails.getInternalTotalStorage();
					long availableInternal = DeviceDetails.getInternalAvailableStorage();

					JSONObject internalStorageData = new JSONObject();
					internalStorageData.putOpt("isMounted", true);
					internalStorageData.putOpt("total", totalInternal);
					internalStorageData.putOpt("available", availableInternal);

					returnResults.putOpt("internalStorage", internalStorageData);

					boolean isMounted = DeviceDetails.isExternalStorageMounted();
					long totalExternal = details.getExternalTotalStorage();
					long availableExternal = details.getExternalAvailableStorage();

					JSONObject externalStorageData = new JSONObject();
					externalStorageData.putOpt("isMounted", isMounted);
					externalStorageData.putOpt("total", totalExternal);
					externalStorageData.putOpt("available", availableExternal);

					returnResults.putOpt("externalStorage", externalStorageData);

					logger.debug("DeviceComponent : doProcessEvent()#getStorageDetails : getting storage details...done");

					sendEvent( storageDetailsSuccessEvent, target, returnResults);
				} catch (Exception e) {
					logger.error("DeviceComponent : getStorageDetails() : exception %s", e);
					sendEvent( storageDetailsFailEvent, target, e.getMessage());

				} catch (Error e) {
					logger.error("DeviceComponent : getStorageDetails() : error %s", e);
					sendEvent(storageDetailsFailEvent, target, e.getMessage());
				}

				break;
			default :
				break;
		}
	}

	/**
	 * Event names used by BatteryReceiver, hence package-private.
	 */
	static String batteryLowEvent = "batteryLow";
	static String batteryOkEvent = "batteryOk";
	static String batteryStatusEvent = "batteryStatus";
	static String powerConnectedEvent = "powerConnected";
	static String powerDisconnectedEvent = "powerDisconnected";

	/**
	 * A single receiver instance is kept so that unregisterReceiver is passed the same object that
	 * was registered.
	 */
	private final BroadcastReceiver batteryReceiver =
	    new BatteryReceiver(this);

	private void registerBatteryReceiver() {
	    try {
		IntentFilter btmIntentFilter = new IntentFilter();
		btmIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		btmIntentFilter.addAction(Intent.ACTION_BATTERY_LOW);
		btmIntentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
		btmIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		btmIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

		// Registered on the application context, with one filter covering all five actions the
		// receiver handles.
		Application.getContext().registerReceiver(batteryReceiver, btmIntentFilter);
	    }
	    catch (Exception ex) {
		logger.error("DeviceComponent : init() : registering bluetooth broadcast reciever exception",ex);
	    }
	}

	private void cleanup() {
	    logger.debug("cleanup :: DeviceComponent");

		try{
			//Unregister the receiver before stopping the queue.
			unregisterBatteryReceiver();

			if(messageQueue != null)
						messageQueue.stopQueue(); 
		}catch(Exception eCleanup){
			logger.error("Exception in DeviceComponent cleanup call." ,eCleanup);
		}
	}

	private void unregisterBatteryReceiver() {
	    logger.debug("DeviceComponent: unRegisterBatteryReceiver :: start");

	    try {
		// Android throws IllegalArgumentException when the receiver is not registered; it is
		// swallowed so callers can unregister without tracking whether it was registered.
		Application.getContext().unregisterReceiver(batteryReceiver);
	    }
	    catch (Exception ex) { }
	    logger.debug("DeviceComponent: unRegisterBatteryReceiver :: end");
	}

	private void captureScreenShot() {
		logger.debug("DeviceComponent : getScreenShot started");
		new Thread(new ScreenshotTask(this)).start();
		logger.debug("DeviceComponent : getScreenShot ended");
	}

	public String getSourceId() {
		return sourceId;
	}


	/**
	 * Listeners are not tracked: adding always reports success and removing a single listener
	 * always reports failure.
	 */
	public boolean addEventListener(String eventType, String listener) {
		return true;
	}

	public void clearStateInfo() {
		logger.debug("DeviceComponent : clearStateInfo() : arrived");
	}


	public boolean removeEventListener(String eventType, String listener) {
		return false;
	}

	public boolean removeEventListeners() {
		return true;
	}


	public void setBase(String base) {
	}

	public String getBase() {
		return null;
	}

	public void unInit() {
		logger.debug("uninit :: DeviceComponent");
		cleanup();
	}


	public void setIMHandler(IM handler) {
		imHandler = handler;
	}
	
	public void imReady()
	{
		logger.debug("DeviceComponent : imReady() : arrived");
	}

	/**
	 * Creates and starts a queue only when none exists yet, so repeated init calls reuse the
	 * existing queue.
	 */
	public void init(Hashtable config){
		logger.debug("DeviceComponent : init() :: begin");
		if(messageQueue == null) {
			logger.debug("DeviceComponent : init() :: starting message queue...");
			messageQueue = new MessageQueue(this); 	//Initialise message queue and start the queue.
			messageQueue.startRunning();
			logger.debug("DeviceComponent : init() :: starting message queue...done");
		}
		logger.debug("DeviceComponent : init() :: end");
	}

	public int processMessage(Object pMsg) {
		doProcessEvent((IMEvent)pMsg);
		// Returns 0 whatever the outcome of the event.
		return 0;
	}

	@Override
	public void onContainerBackground() {

		logger.debug("DeviceComponent : onContainerBackground() :  Begin");
		// The containerBackground event is raised only when the IM's app context matches the
		// visible app name; the receiver is unregistered either way.
		String context = imHandler.getAppContext();

		String visibleAppName = Application.getCurrentAppName();
		
		if (StringUtil.equals(context,visibleAppName)) {
			logger.debug("DeviceComponent: onContainerBackground() : Raising 'containerBackround' event for visibleAppName=%s",visibleAppName);
			sendEvent(containerBackgroundEvent, null, null);			
		} else {
			logger.debug("DeviceComponent: onContainerBackground() : Ignoring event, application is not in visible state");			
		}
		unregisterBatteryReceiver() ;
		logger.debug("DeviceComponent : onContainerBackground() :  End");
	}



	@Override
	public void onContainerForeground() {

		logger.debug("DeviceComponent : onContainerForeground() :  Begin");
		String context = imHandler.getAppContext();

		String visibleAppName = Application.getCurrentAppName();

		if (StringUtil.equals(context,visibleAppName)) {
			logger.debug("DeviceComponent: onContainerForeground() : Raising 'containerForeground' event for visibleAppName=%s",visibleAppName);
			sendEvent(containerForegroundEvent, null, null);
		} else {
			logger.debug("DeviceComponent: onContainerForeground() : Ignoring event, application is not in visible state");
		}
		// The receiver is registered on every foreground, whatever reportBatteryStatus is, so low,
		// okay and power events flow even when status reporting is off.
		registerBatteryReceiver();
		logger.debug("DeviceComponent : onContainerForeground() :  End");
	}

	@Override
	public void onApplicationBackground() {
		logger.debug("DeviceComponent : onApplicationBackground() : inside");
		sendEvent(applicationBackgroundEvent, null, null);
	}

	@Override
	public void onApplicationForeground() {
		logger.debug("DeviceComponent : onApplicationForeground() : inside");
		sendEvent(applicationForegroundEvent, null, null);
	}

	@Override
	public boolean onRestoreState(Hashtable config, JSONObject state)
			throws JSONException 
	{
		logger.debug("DeviceComponent: onRestoreState :: start: %s", state);
		init(config);
		// Only the flag is restored; a null state or a missing key keeps the current value, and
		// the receiver is not registered here.
		if ((state != null) && (state.has("ReportBatteryStatus"))) {
		    reportBatteryStatus = state.getBoolean("ReportBatteryStatus");
		}
		logger.debug("DeviceComp: onRestoreState :: end");
		return true;
	}

	@Override
	public JSONObject onSaveState()
	{
		logger.debug("DeviceComponent: onSaveState :: start");
		JSONObject deviceProperties = new JSONObject();

		try {
		    deviceProperties.put("ReportBatteryStatus", reportBatteryStatus);
		}
		catch (JSONException ex) { }

		// Saving also tears down: after the flag is captured, the receiver is unregistered and the
		// queue stopped.
		cleanup();

		logger.debug("DeviceComp: onSaveState :: end: %s", deviceProperties);
		return deviceProperties;
	}
}
