/*
 * Connects an event-driven messaging layer to pluggable barcode scanner providers. handleEvent
 * puts incoming events on a MessageQueue. Its processing calls processMessage, which branches on
 * the event type to select, configure, enable, disable, start or cancel a scanner. Results come
 * back through a ConsumerDelegate that the provider calls, and every outgoing event is posted
 * through sendEvent under the source id "x-barcode". Provider classes are loaded from the init
 * configuration by name, with ZXingScannerProvider as the fallback. init sets the logger and
 * appContext, so it must run before events are processed, and setIMHandler must run before any
 * event is sent.
 */
package com.cydara.mmi.barcode.platform;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cydara.cueme.barcode.activity.BarcodeActivity;
import com.cydara.cueme.barcode.provider.IBarcodeScannerConsumer;
import com.cydara.cueme.barcode.provider.IBarcodeScannerProvider;
import com.cydara.cueme.barcode.provider.IBarcodeUI;
import com.cydara.cueme.barcode.provider.IBarcodeUIDelegate;
import com.cydara.cueme.barcode.provider.zxing.ZXingScannerProvider;
import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.ApplicationUtil;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.MapUtils;
import com.cydara.mmi.util.StringUtil;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the IM component contract and MessageProcessor, so the same instance receives
 * lifecycle calls and consumes its own message queue.
 */
public class BarcodeScannerComponent implements IIMComponent, MessageProcessor {
	public static final String BARCODE_COMPONENT_LOGGER = "com.cydara.mmi.barcode.platform";

	private enum EventType {
		setProvider, enable, disable, scan, cancel, getProvidersList, UIEvent, NONE;

		/**
		 * Matches the type string to a constant by exact, case-sensitive name. Null or unknown
		 * strings make valueOf throw, which yields NONE, and processMessage then logs the type in
		 * its default branch.
		 */
		public static EventType get(String key) {
			EventType temp = NONE;
			try {
				temp = EventType.valueOf(key);
			} catch (Exception e) {
			}
			return temp;
		}
	};

	private IM imHandler = null;
	private IApplicationContext appContext;
	Logger logger = null;

	/**
	 * Maps a provider name to its class, built from configuration in initConfiguration, and may
	 * also hold a "default" entry. It is null until init runs.
	 */
	private HashMap<String, Class<?>> providers = null;
	/**
	 * The active provider. It is assigned only in ConsumerDelegate.onInitSuccess, so it stays null
	 * until a provider reports that its init succeeded.
	 */
	private IBarcodeScannerProvider provider = null;

	/**
	 * Set by a provider's UI through setBarcodeUI. UIEvent messages are dropped while it is null.
	 */
	private IBarcodeUI barcodeUi = null;

	/**
	 * These exceptions are never thrown here. They serve only as fixed error descriptors whose
	 * JSON forms become barcodeScanFail payloads.
	 */
	final static class BarcodeScanException extends Exception {
		final static class ErrorCodes {
			private ErrorCodes() {
			}

			public final static BarcodeScanException incorrect_event_target = new BarcodeScanException(1000,
					"invalid_event_target", "Invalid event target");
			public final static BarcodeScanException incorrect_event_data = new BarcodeScanException(1001,
					"invalid_event_data", "Invalid event data.");
			public final static BarcodeScanException invalid_configured_default_view = new BarcodeScanException(1002,
					"sdk_error", "SDK error.");
			public final static BarcodeScanException camera_error = new BarcodeScanException(1003, "camera_error",
					"camera error");
			public final static BarcodeScanException permissionError = new BarcodeScanException(8888,
					"permission_error", "User denied requested permissions.");
			public final static BarcodeScanException unknown_error = new BarcodeScanException(9999, "unknown_error",
					"unknown error.");
		}

		private int errorCode;
		private String errorMessage;
		private String errorDescription;

		private BarcodeScanException(int errorCode, String errorMsg, String errorDescription) {
			// Passing the description as the Throwable message makes getMessage return the
			// human-readable text rather than the short code string.
			super(errorDescription, null);
			this.errorCode = errorCode;
			this.errorMessage = errorMsg;
			this.errorDescription = errorDescription;
		}

		public final JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.putOpt("errorCode", this.errorCode);
				json.putOpt("errorMessage", this.errorMessage);
				json.putOpt("errorDescription", this.errorDescription);
			} catch (Exception e) {
			}
			return json;
		}

		/**
		 * Has the same shape as toJson, but lets the caller replace the description, for example
		 * with the exception text from a failed permission request. Null keeps the built-in
		 * description.
		 */
		public final JSONObject toJsonWithDescription(String description) {
			JSONObject json = new JSONObject();
			try {
				json.putOpt("errorCode", this.errorCode);
				json.putOpt("errorMessage", this.errorMessage);
				json.putOpt("errorDescription", (description == null) ? this.errorDescription : description);
			} catch (Exception e) {
			}
			return json;
		}

		@Override
		public final String toString() {
			return "CameraComponentException: " + toJson().toString();
		}
	}

	/** Event name constants */
	private static final String GET_PROVIDER_LIST = "getProviderListResponse", SET_PROVIDER_SUCCESS = "setProviderSuccess",
			BARCODE_FAIL = "barcodeScanFail", SCAN_COMPLETE = "barcodeScanComplete",
			BARCODE_DATA = "barcodeData", SCAN_ABORTED = "scanAborted", BARCODE = "barcode";
	private static final String UI_EVENT = "UIEvent";

	/**
	 * The queue is created and started together with the component, so events passed to
	 * handleEvent are handled later by processMessage.
	 */
	private MessageQueue messageQueue = new MessageQueue(this);

	public BarcodeScannerComponent() {
		messageQueue.startRunning();
	}

	public String getBase() {
		return null;
	}

	/**
	 * initProvider creates one instance per call and hands it to the provider both as listener and
	 * inside its init table. It is the only path by which a provider becomes the active one or
	 * reports data, errors and UI events.
	 */
	private final class ConsumerDelegate implements IBarcodeScannerConsumer, IBarcodeUIDelegate {

		private BarcodeScannerComponent scanner = BarcodeScannerComponent.this;

		@Override
		public final void onInitSuccess(IBarcodeScannerProvider provider) {
			// A newly initialised provider replaces the current one, and the old one is
			// uninitialised first. A failure there is logged but does not block the switch, and
			// re-reporting the same instance skips the teardown.
			if ((scanner.provider != null) && (scanner.provider != provider)) {
				String previousProviderName = scanner.provider.getName();
				try {
					scanner.logger.debug(
							"BarcodeScannerConsumer : onBarcodeProviderInitSuccess() :  closing previous provider : %s ... ",
							previousProviderName);
					scanner.provider.uninit();
				} catch (Exception e) {
					scanner.logger.error(e);
				}
			}
			scanner.provider = provider;
		}

		@Override
		public final void onBarcodeData(String provider, JSONObject data) {
			scanner.sendEvent(BARCODE_DATA, null, data);
			// The barcode event carries a plain string: the data's "message" field if present,
			// otherwise the whole JSON text. Null data gives a null message, and barcodeData is
			// always sent before barcode.
			String message = (data != null) ? data.optString("message", data.toString()) : null;
			scanner.sendEvent(BARCODE, null, message);
		}

		@Override
		public final void onBarcodeError(String provider, JSONObject error) {
			scanner.sendEvent(BARCODE_FAIL, null, error);
		}

		@Override
		public final void setBarcodeUI(IBarcodeUI barcodeUi) {
			// Provider UIs register themselves here so that later UIEvent messages can reach them.
			scanner.barcodeUi = barcodeUi;
		}

		@Override
		public final void raiseUIEvent(String target, String data) {
			scanner.sendEvent(UI_EVENT, target, data);
		}

		@Override
		public final void raiseBarcodeScanComplete(String target, String data) {
			scanner.sendEvent(SCAN_COMPLETE, target, data);
		}
	};

	public void setBase(String base) {
	}

	/**
	 * This id matches the one sendEvent hardcodes, and providers and BarcodeActivity receive it as
	 * "sourceId".
	 */
	public String getSourceId() {
		return "x-barcode";
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void initProvider(String name, IBarcodeScannerProvider provider, String configData) throws Exception {
		logger.debug("BarcodeScnnerComponent : initializeProvider() : Begin");
		if (provider == null) {
			throw new Exception("Provider instance is null.");
		}
		final String COMP_LOGGER = "logger";
		final String APPCONTEXT_OBJ = "appContext";
		final String SOURCE_ID = "sourceId";
		final String CONSUMER = "delegate";
		Hashtable componentInfo = new Hashtable();
		componentInfo.put(COMP_LOGGER, logger);
		componentInfo.put(APPCONTEXT_OBJ, appContext);
		componentInfo.put(SOURCE_ID, getSourceId());
		final IBarcodeScannerConsumer consumer = new ConsumerDelegate();
		componentInfo.put(CONSUMER, consumer);
		provider.registerListener(consumer);
		provider.init(name, componentInfo, Application.getContext());
		provider.setConfig(JSONUtils.getJsonObject(configData, logger));
		logger.debug("BarcodeScnnerComponent : initializeProvider() : End");
	}

	/**
	 * Chooses how a scan is shown. A provider with its own view controller scans directly. One
	 * that only supplies a view is hosted in BarcodeActivity, which gets the logger, context,
	 * source id and parsed config as parameters. Otherwise the provider scans without a view.
	 * Failures are only logged and no event is sent.
	 */
	private void startScanning(String configData) {
		logger.debug("BarcodeScannerComponent :  startScanning() : begin");
		try {
			if (provider.hasOwnViewController()) {
				provider.startScan(JSONUtils.getJsonObject(configData, logger));
			} else if (provider.hasView()) {
				HashMap<String, Object> params = new HashMap<>();
				params.put("logger", logger);
				params.put("appContext", appContext);
				params.put("sourceId", getSourceId());
				params.put("config", JSONUtils.getJsonObject(configData, logger));
				appContext.startActivity(getSourceId(), BarcodeActivity.class, null, params);
			} else {
				provider.startScan(JSONUtils.getJsonObject(configData, logger));
			}
		} catch (Exception e) {
			logger.error("BarcodeScannerComponent :  startScanning() : exception %s", e);
		}
		logger.debug("BarcodeScannerComponent :  startScanning() : end");
	}

	/**
	 * Every outgoing event uses the same "x-barcode" source id that getSourceId returns.
	 */
	private void sendEvent(String eventType, String target, Object data) {
		imHandler.addEvent("x-barcode", eventType, target, data);
	}

	public boolean removeEventListener(String event, String callback) {
		return true;
	}

	public void setIMHandler(IM pIM) {
		imHandler = pIM;
	};

	public void unInit() throws Exception {
		logger.debug("uninit :: BarcodeScannerComponent");
		messageQueue.stopQueue();
		if (provider != null) {
			provider.uninit();
		}
	}

	private synchronized void setCuemeReady(boolean isReady) {
		logger.debug("setCuemeReady() : isCuemeReady flag=%b", isReady);
	}

	/**
	 * Only enqueues the event; processMessage handles it later from the queue.
	 */
	public void handleEvent(IMEvent event) {
		messageQueue.addMessageToQueue(event);
	}

	/**
	 * Handles one queued IMEvent by its type string and returns 0 in every case. Any exception not
	 * handled inside a branch is logged and swallowed here.
	 */
	public int processMessage(Object pMessage) {
		try {
			IMEvent event = (IMEvent) pMessage;
			logger.debug("BarcodeScannerComponent : doProcessEvent : %s", event);
			switch (EventType.get(event.getTypeStr())) {
			// The event target is the provider name and the data is the JSON config text. The name
			// must be non-blank and present in providers with a non-null class. If it matches the
			// active provider's name (case-insensitive), only the config is updated; otherwise a
			// fresh instance is created and initialised. Any failure becomes a barcodeScanFail
			// event with the exception message and the request "setProvider".
			case setProvider:
				logger.error("BarcodeScannerComponent : doProcessEvent()#setProvider : setting provider...");
				try {
					String configData = (String) event.getData();
					String providerName = event.getTarget();
					logger.debug("BarcodeScnnerComponent : setProvider() : start");
					if (StringUtil.isBlankOrNull(providerName))
						throw new Exception("Invalid provider name : " + providerName);
					if (MapUtils.isEmpty(providers))
						throw new Exception("No barcode providers are configured.");
					else if (!providers.containsKey(providerName))
						throw new Exception("Provider is not available/configured.");
					else if (providers.containsKey(providerName)) {
						Class<?> clazz = providers.get(providerName);
						if (clazz == null)
							throw new Exception("Provider clazz is null. " + clazz);
					}
					IBarcodeScannerProvider newProvider = null;
					if ((provider != null) && (StringUtil.equalsIgnoreCase(providerName, provider.getName()))) {
						logger.debug("BarcodeScannerComponent : setProvider() : config data : %s", configData);
						provider.setConfig(JSONUtils.getJsonObject(configData, logger));
					} else {
						Class<?> clazz = providers.get(providerName);
						logger.debug("BarcodeScannerComponent : setProvider() : Found provider name=%s  class=%s ",
								providerName, clazz);
						newProvider = ((IBarcodeScannerProvider) clazz.newInstance());
						initProvider(providerName, newProvider, configData);
						logger.debug("BarcodeScannerComponent : setProvider : end ");
					}
					// Reads the name from the field, which holds a newly created provider only if
					// that provider's init already called onInitSuccess.
					sendEvent(SET_PROVIDER_SUCCESS, provider.getName(), null);
				} catch (Exception e) {
					logger.error(e);
					sendEvent(BARCODE_FAIL, null, buildErrorInfo(e.getMessage(), "setProvider"));
				}
				break;
			// Converting the class map to a JSONObject and taking names() gives a JSONArray of
			// provider names. Whenever any provider was configured, the array includes "default",
			// because initConfiguration then always adds that entry. An empty map sends null data.
			case getProvidersList:
				if (MapUtils.isNotEmpty(this.providers)) {
					JSONObject data = new JSONObject(this.providers);
					sendEvent(GET_PROVIDER_LIST, null, data.names());
				} else {
					sendEvent(GET_PROVIDER_LIST, null, null);
				}
				break;
			// enable, disable and cancel share one pattern. They call the provider and report an
			// exception as barcodeScanFail, with its toString as the message and the event name as
			// the request. With no provider they report the no-provider message instead.
			case enable:
				if (provider != null) {
					try {
						provider.enable();
					} catch (Exception e) {
						logger.error(e);
						sendEvent(BARCODE_FAIL, null, buildErrorInfo(e.toString(), "enable"));
					}
				} else {
					sendEvent(BARCODE_FAIL, null,
							buildErrorInfo("There is no barcode provider configured. Use 'setProvider' event to set provider.",
									"enable"));
				}
				break;
			case disable:
				if (provider != null) {
					try {
						provider.disable();
					} catch (Exception e) {
						logger.error(e);
						sendEvent(BARCODE_FAIL, null, buildErrorInfo(e.toString(), "disable"));
					}
				} else {
					sendEvent(BARCODE_FAIL, null,
							buildErrorInfo("There is no barcode provider configured. Use 'setProvider' event to set provider.",
									"disable"));
				}
				break;
			case cancel:
				if (provider != null) {
					try {
						provider.cancelScan();
					} catch (Exception e) {
						logger.error(e);
						sendEvent(BARCODE_FAIL, null, buildErrorInfo(e.toString(), "cancel"));
					}
				} else {
					sendEvent(BARCODE_FAIL, null,
							buildErrorInfo("There is no barcode provider configured. Use 'setProvider' event to set provider.",
									"cancel"));
				}
				break;
			case scan:
				if (provider == null) {
					sendEvent(BARCODE_FAIL, null,
							buildErrorInfo("There is no barcode provider configured. Use 'setProvider' event to set provider.",
									"scan"));
				} else {
					// Camera-based providers need the CAMERA permission first. If it is missing, a
					// request is made and this event ends at the break below.
					// PermissionResultHandler later either resumes the scan with the same data or
					// sends the denial details.
					if (provider.isCameraBased()) {
						logger.debug("CameraComponent : doProcessEvent()#startPictureCapture :   capturing photo...");
						String[] permissions = { "android.permission.CAMERA" };
						if (shouldAskPermission(permissions)) {
							logger.error("CameraComponent : doProcessEvent()#startPictureCapture : requires camera permissions : " + permissions);
							final String target = event.getTarget();
							final String data = (String) event.getData();
							try {
								// If making the request throws, the failure is reported against
								// the event target with the permissionError code and the exception
								// text as the description.
								final IRuntimePermissionsResult resultHandler = new PermissionResultHandler(this,
										target, data);
								Application.requestPermissions(6001,
										permissions, new HashMap<String, Object>(), resultHandler, logger);
							} catch (Exception e) {
								logger.error(
										"CameraComponent : requestRuntimePermissions() : requesting permission failed : exception : %s",
										e);
								logger.error(e);
								sendEvent(BARCODE_FAIL, target,
										BarcodeScanException.ErrorCodes.permissionError
												.toJsonWithDescription(e.toString()));
							}
							break;
						}
					}
					// The target is read but never used; only the event data reaches
					// startScanning as config.
					String providerName = event.getTarget();
					String configuration = (String) event.getData();
					startScanning(configuration);
				}
				break;
			case UIEvent:
				// UI events go straight to the current barcode UI with the event's target and raw
				// data.
				if (barcodeUi != null)
					barcodeUi.handleUIEvent(event.getTarget(), event.getData());
				break;
			default:
				logger.error("Unknown Event : %s", event.getTypeStr());
			}
		} catch (Exception ex) {
			logger.error(ex);
		}

		return 0;
	}

	/**
	 * Listener registration keeps no state; this and the other listener methods always report
	 * success.
	 */
	public boolean addEventListener(String event, String callback) {
		return true;
	}

	public boolean removeEventListeners() {
		return true;
	}

	public void clearStateInfo() {
	}

	public void imReady() {
		logger.debug("BarcodeScannerComponent : imReady() : arrived");
		setCuemeReady(true);
		logger.debug("BarcodeScannerComponent : imReady() : setCuemeReady() raised.");
	}

	/**
	 * Initial setup. Unlike a restore, it also initialises the chosen default provider.
	 */
	public void init(Hashtable<String, Object> config) throws Exception {
		initConfiguration(config, false);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void initConfiguration(Hashtable config, boolean isRestoring) throws Exception {
		final String APPCONTEXT_OBJ = "appContext";

		appContext = ((IApplicationContext) config.get(APPCONTEXT_OBJ));
		logger = appContext.getLogger(BARCODE_COMPONENT_LOGGER);
		JSONObject customProviders = getCustomProviderConfiguration(config);
		logger.debug("Barcode : All CustomProviders : %s", customProviders);
		this.providers = loadProviderClasses(customProviders, IBarcodeScannerProvider.class);

		logger.debug("Barcode : Valid CustomProviders : %s", this.providers);
		IBarcodeScannerProvider newProvider = null;

		String appDefaultProviderName = null;

		if (MapUtils.isNotEmpty(providers)) {
			appDefaultProviderName = getAppDefaultProvider(config, customProviders);
			// getAppDefaultProvider may return null, and HashMap.containsKey(null) is false here,
			// so a missing app default falls through to the fallback.
			if (providers.containsKey(appDefaultProviderName)) {
				Class<?> defaultClazz = providers.get(appDefaultProviderName);
				if (defaultClazz != null) {
					try {
						newProvider = (IBarcodeScannerProvider) defaultClazz.newInstance();
						// Registering the same class under "default" lets setProvider accept
						// "default" as a provider name.
						providers.put("default", defaultClazz);
					} catch (Exception e) {
						logger.error(e);
					}
				}
			}
		}

		if (newProvider == null) {
			logger.error("BarcodeScannerComponent : initializeConfiguration() : Using default barcode scanner provider");
			newProvider = new ZXingScannerProvider();
			appDefaultProviderName = "default";
			// The "default" entry is added only when other providers exist. With none, providers
			// stays empty and setProvider rejects every name, although the ZXing fallback is still
			// initialised below.
			if (MapUtils.isNotEmpty(providers)) {
				providers.put("default", ZXingScannerProvider.class);
			}
		}

		if (!isRestoring) {
			try {
				logger.debug("BarcodeScannerComponent : initializeConfiguration() : Initializing provider : %s.",
						appDefaultProviderName);
				// init receives null config. A failure is only logged, and if the provider never
				// reports success the field stays null, so scan, enable and similar events answer
				// with the no-provider error.
				initProvider(appDefaultProviderName, newProvider, null);
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	public void onApplicationBackground() throws Exception {
		logger.debug("BarcodeScannerComponent : onApplicationBackground :: start");
		// When the provider's onApplicationBackground returns true, a scanAborted event is sent.
		// onContainerBackground below follows the same rule.
		if ((provider != null) && provider.onApplicationBackground())
			sendEvent(SCAN_ABORTED, null, null);
		logger.debug("BarcodeScannerComponent : onApplicationBackground :: end");
	}

	public void onApplicationForeground() throws Exception {
		if (provider != null)
			provider.onApplicationForeground();
	}

	public void onContainerBackground() throws Exception {
		logger.debug("BarcodeScannerComponent : onContainerBackground()");
		if ((provider != null) && (provider.onContainerBackground())) {
			sendEvent(SCAN_ABORTED, null, null);
		}
	}

	public void onContainerForeground() throws Exception {
		logger.debug("BarcodeScannerComponent : onContainerForeground()");
		if (provider != null)
			provider.onContainerForeground();
	}

	/**
	 * Saves the active provider's name and its own state. With no provider the object is empty,
	 * and onRestoreState then skips provider setup.
	 */
	public JSONObject onSaveState() throws Exception {
		JSONObject stateInfo = new JSONObject();
		if (provider != null) {
			stateInfo.put("providerConfig", provider.onSaveState());
			stateInfo.put("provider", provider.getName());
		}
		return stateInfo;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean onRestoreState(Hashtable<String, Object> config, JSONObject stateInfo) throws Exception {
		initConfiguration(config, true);
		String providerName = stateInfo.optString("provider");
		if (StringUtil.isBlankOrNull(providerName) == false) {
			try {
				IBarcodeScannerProvider newProvider = null;
				if (MapUtils.isEmpty(providers)) {
					newProvider = new ZXingScannerProvider();
				} else {
					Class<?> defaultClazz = providers.get(providerName);
					newProvider = (IBarcodeScannerProvider) defaultClazz.newInstance();

				}
				initProvider(providerName, newProvider, null);
			} catch (Exception e) {
				logger.error(e);
			}
		}
		if (provider != null) {
			JSONObject pdrConfig = stateInfo.optJSONObject("providerConfig");
			provider.onRestoreState(config, pdrConfig);
		}
		return true;
	}

	/**
	 * Tries Class.forName first and, if that throws, falls back to
	 * ApplicationUtil.getClassFromClassPath. The result may be null.
	 */
	private Class<?> getProviderClass(String className) {
		logger.debug("BarcodeScannerComponent : getProviderClass() : begin : class=%s", className);
		Class<?> clazz = null;
		try {
			clazz = Class.forName(className);
			if (clazz != null) {
				logger.debug("BarcodeScannerComponent : getProviderClass() : provider class loaded successfully from same component bundle. clazz="
						+ clazz);
				return clazz;
			}
		} catch (Exception e) {
			logger.error("BarcodeScannerComponent : getProviderClass() : provider class not found in component bundle. Exception %s",
					e.toString());
		}
		logger.debug("BarcodeScannerComponent : getProviderClass() :  Trying to load from other bundles.", className);
		clazz = ApplicationUtil.getClassFromClassPath("PROVIDER_CLASS", className, logger);
		return clazz;
	}

	/**
	 * Expects config["addlInfo"] to be a JSONObject whose "configuration" object holds a
	 * "provider" object mapping names to class names. A missing addlInfo, configuration or
	 * provider level, or a wrong type at any level, yields null.
	 */
	private JSONObject getCustomProviderConfiguration(Hashtable<String, Object> config) {
		JSONObject providers = null;
		try {
			if (config.containsKey("addlInfo")) {
				JSONObject addlInfo = (JSONObject) config.get("addlInfo");
				logger.debug("addlInfo: %s", addlInfo);
				providers = ((JSONObject) addlInfo.get("configuration")).optJSONObject("provider");
			}
		} catch (Exception ex) {
			logger.error(ex);
		}
		logger.debug("DMUtils : getCustomProviderConfiguration(). %s", providers);
		return providers;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private HashMap<String, Class<?>> loadProviderClasses(JSONObject providers, Class parentCls) {
		HashMap<String, Class<?>> viewMaps = new HashMap<>();
		if (JSONUtils.isNotEmpty(providers)) {
			for (String name : JSONUtils.getKeys(providers)) {
				try {
					String className = (String) providers.get(name);
					Class tempCls = getProviderClass(className);
					if (tempCls != null) {
						tempCls.asSubclass(parentCls);
						viewMaps.put(name, tempCls);
					}
				} catch (Throwable e) {
					logger.error(e);
				}
			}
		}
		return viewMaps;
	}

	/**
	 * Returns the name in config's top-level "configuration.provider" only if it is also a key in
	 * the custom provider JSON, which is re-read from config when views is null. A blank name, a
	 * missing key or an unmatched name gives null.
	 */
	private String getAppDefaultProvider(Hashtable<String, Object> config, JSONObject views) {
		String view = null;
		try {
			if (config.containsKey("configuration")) {
				JSONObject container = (JSONObject) config.get("configuration");
				String defaultView = container.optString("provider");
				if (StringUtil.isNotBlank(defaultView)) {
					if (views == null) {
						views = getCustomProviderConfiguration(config);
					}
					if (StringUtil.isNotBlank(defaultView) && views != null && views.has(defaultView)) {
						view = defaultView;
					}
				}
			}
		} catch (Exception ex) {
			logger.error(ex);
		}
		logger.debug("BarcodeScannerComponent getAppDefaultProvider  : %s", view);
		return view;
	}

	/**
	 * Builds the barcodeScanFail payload from the active provider's name, the message and the
	 * first optional argument as "request". putOpt leaves out null values, so with no active
	 * provider the "provider" key is absent.
	 */
	private JSONObject buildErrorInfo(String errMessage, Object... optionalData) {
		JSONObject errorInfo = new JSONObject();
		try {
			String providerName = (provider != null) ? provider.getName() : null;
			errorInfo.putOpt("provider", providerName);
			errorInfo.putOpt("errorMessage", errMessage);
			Object updateConfigData = optionalData[0];
			errorInfo.putOpt("request", updateConfigData);
		} catch (Exception e) {
		}

		return errorInfo;
	}

	/*
	 * Checks whether any of the given runtime permissions (Android 6 / API 23 and
	 * later) is not granted yet.
	 */

	public boolean shouldAskPermission(String[] permissions) {
		// Below API 23 permissions are granted at install time, so this returns false there. It
		// also returns false when there is no context or the permission list is empty.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Context context = Application.getContext();
			if (context != null && permissions != null && permissions.length > 0) {
				for (int i = 0; i < permissions.length; i++) {
					if (context.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Carries the scan event's target and data across the asynchronous permission request, so the
	 * scan can resume, or the failure can be reported, against the same target.
	 */
	private static final class PermissionResultHandler implements IRuntimePermissionsResult {
		final BarcodeScannerComponent owner;
		final String target;
		final String data;

		PermissionResultHandler(final BarcodeScannerComponent owner, final String target, final String data) {
			this.owner = owner;
			this.target = target;
			this.data = data;
		}

		@Override
		public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult,
				HashMap<String, Object> contextData) {
			// Missing or empty result arrays are ignored entirely, so neither a scan nor an error
			// event follows.
			if (permissions != null && permissions.length > 0 && grantResult != null && grantResult.length > 0) {

				boolean allPermissionsGranted = true;
				// The logged flag is the running result, so after the first denied permission it
				// reads false for every later one.
				for (int i = 0; i < permissions.length; i++) {
					String permissionKey = permissions[i];
					if (grantResult[i] != PackageManager.PERMISSION_GRANTED)
						allPermissionsGranted = false;
					owner.logger.debug(
							"BarcodeScannerComponent : requestRuntimePermissions#onRequestPermissionsResult : permission [%s] : %b",
							permissionKey, allPermissionsGranted);
				}
				@SuppressWarnings("unused")
				final Object sourceData = contextData.get("data");
				if (allPermissionsGranted) {
					final PermissionResultHandler handler = this;
					// The scan restarts on a new thread after a one-second sleep rather than
					// inside the callback, and it calls startScanning directly instead of going
					// through the message queue.
					Thread thread = new Thread(new Runnable() {
						@Override
						public final void run() {
							handler.owner.logger.debug(
									"BarcodeScannerComponent : activate()#onRequestPermissionsResult() : User granted requested permissions.");
							// short pause before resuming the scan
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
							}
							handler.owner.logger.debug(
									"BarcodeScannerComponent : activate()#onRequestPermissionsResult() : resuming picture capture...");
							handler.owner.startScanning(data);
						}
					});
					thread.start();
				} else {
					owner.logger.error(
							"BarcodeScannerComponent : activate()#onRequestPermissionsResult() : User denied permission.");
					// The denial payload holds the permissionError fields plus a
					// requiredPermissions array with one object per result. Example, for a CAMERA
					// denial with no rationale:
					// {"permission":"android.permission.CAMERA","isPermissionGranted":false,"shouldShowRequestPermissionRationale":false,"isDoNotAskAgainCheckedByUser":true}.
					JSONObject errorInfo = BarcodeScanException.ErrorCodes.permissionError.toJson();
					JSONArray requiredPermissions = new JSONArray();
					if (permissions != null && permissions.length > 0 && grantResult != null
							&& grantResult.length > 0) {

						for (int i = 0; i < grantResult.length; i++) {
							try {
								JSONObject permissionDetails = new JSONObject();
								String permission = permissions[i];
								boolean isGranted = (grantResult[i] == PackageManager.PERMISSION_GRANTED) ? true
										: false;
								permissionDetails.putOpt("permission", permission);
								permissionDetails.putOpt("isPermissionGranted", isGranted);
								if (!isGranted) {
									try {
										// Application.getContext() is used as an Activity here.
										// Any failure in this block just leaves the rationale
										// fields out of that entry.
										Activity activity = Application.getContext();
										boolean showRequestPermissionRationale = activity
												.shouldShowRequestPermissionRationale(permission);
										permissionDetails.putOpt("shouldShowRequestPermissionRationale",
												showRequestPermissionRationale);
										permissionDetails.putOpt("isDoNotAskAgainCheckedByUser",
												(showRequestPermissionRationale == false));
									} catch (Exception e1) {
									}
								}
								requiredPermissions.put(permissionDetails);
							} catch (Exception e) {
							}
						}
					}
					try {
						errorInfo.putOpt("requiredPermissions", requiredPermissions);
					} catch (JSONException e) {
					}
					owner.sendEvent(BARCODE_FAIL, target, errorInfo);
				}
			}
		}
	};
}
