/*
 * Connects the IM event stream to a set of webviews shown inside a browser activity. handleEvent
 * only queues each event, and the queue hands it to processMessage and then doProcessEvent. That
 * method switches on the event type to run scripts, keep help text, open, show and close child
 * windows, swap custom UI views, and copy cookies between the webkit store and the java.net
 * default CookieManager. All webviews live in mChildWebViews_, keyed by view id, with
 * mCurrentViewId_ naming the one in the foreground (null means the main one), and DOM listeners
 * are kept in mDomEvents_. The order is: init builds the UI and starts the activity, initialize
 * waits until registerBrowserActivity has stored it, and imReady then enables the main webview and
 * rebuilds any windows that onSaveState saved and onRestoreState handed back.
 */
package com.cydara.mmi.browser.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.browser.R;
import com.cydara.mmi.browser.ui.IBrowserUI;
import com.cydara.mmi.browser.ui.IBrowserUIDelegate;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.DMUtils;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.HttpAgent;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.MapUtils;
import com.cydara.mmi.util.PlatformService;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.UrlAgent;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays three roles: it is an IM component that receives events and lifecycle calls, the delegate
 * that browser UIs and webviews call back into, and the processor for its own MessageQueue.
 */
public class BrowserViewComponent implements IIMComponent, IBrowserUIDelegate, MessageProcessor {

	/**
	 * Returned by getSourceId and passed as the first argument of every raiseIMEvent, so every
	 * event this component raises carries this source id.
	 */
	private static final String VIEW_ID = "x-html";

	/**
	 * Outgoing event type strings for raiseIMEvent; incoming type names are matched against the
	 * InEventName constants instead.
	 */
	private static final String S_EventUIEvent = "UIEvent";
	private static final String S_EventKeyPressed = "keyPressed";
	private static final String S_EventLogoutWorkbench = "logoutWorkbench";
	
	private static final String S_EventGetDeviceIDResponse = "getDeviceIDResponse";
	private static final String S_EventGetDeviceParamResponse = "getDeviceParamResponse";
	private static final String S_EventGetDevicePhoneNumberResponse = "getDevicePhoneNumberResponse";
	private static final String S_EventShowWorkbench = "showWorkbench";

	// Events
	private static final String S_EventFailToUseView = "failToUseView";
	/**
	 * Raised by useView on success or failure; S_EventViewList is raised by getView with the array
	 * of configured view keys.
	 */
	private static final String S_EventUsingView = "usingView";
	private static final String S_EventViewList = "views";

	// Window status events
	protected static final String S_OpenWindowFailed = "openWindowFailed";
	/**
	 * windowOpened is raised from startChild on the UI thread, and windowClosed from closeWindow;
	 * a failed open raises openWindowFailed with the exception text.
	 */
	private static final String S_WindowOpened = "windowOpened";
	private static final String S_WindowClosed = "windowClosed";

	/**
	 * Success and fail pairs for the cookie and cache events; a success always carries the data
	 * "success", and a failure carries a reason or an exception message.
	 */
	private static final String S_EventSyncWebviewCookiesSuccess = "syncWebviewCookiesSuccess";
	private static final String S_EventSyncWebviewCookiesFail = "syncWebviewCookiesFail";

	private static final String S_EventAddHttpCookiesSuccess = "addHttpCookiesSuccess";
	private static final String S_EventAddHttpCookiesFail = "addHttpCookiesFail";

	private static final String S_EventClearCacheSuccess = "clearCacheSuccess";
	private static final String S_EventClearCacheFail = "clearCacheFail";

	// Http cookie
	private static final CookieManager DEFAULT_COOKIE_MANAGER = new CookieManager();
	static {
		// One static manager for the whole process that accepts every cookie;
		// createCookieSyncManager installs it as the java.net default, so all instances of this
		// class share the same cookie store.
		DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
	}
	
	// Viewport
	private IApplicationContext mAppContext_;
	/**
	 * Stays null until registerBrowserActivity runs; initialize polls this field to learn that the
	 * activity is up.
	 */
	private BrowserActivity mBrowserAcrtivity_;
	/**
	 * Container that holds only the foreground webview; changeBrowserView empties it and adds the
	 * new one, so swapping windows means swapping its single child.
	 */
	private LinearLayout mBrowserView_;
	/**
	 * The active custom UI; initialize sets it, useView replaces it, and exitRenderer sets it to
	 * null, which later makes exitRenderer return early.
	 */
	private IBrowserUI mParentView_;	

	/**
	 * Maps a complete help URL to the text fetched from it; addHelp fills it, help displays it,
	 * removeHelp drops entries, and onSaveState and onRestoreState carry it across.
	 */
	private Hashtable<String, String> mHelpTable_ = new Hashtable<String, String>();
	private IM mIMHandler_;
	/**
	 * Base used by BrowserViewUtil.getCompleteUrl to resolve relative URLs in the start, addHelp
	 * and removeHelp events.
	 */
	private String mBase_ = null;

	/**
	 * Registry of DOM listeners keyed by eventType followed by nodeId, e.g. "click" plus
	 * "_win1.btn" gives "click_win1.btn"; new child windows receive this table through
	 * setDOMEvents.
	 */
	private Hashtable<String, BrowserListener> mDomEvents_ = new Hashtable<String, BrowserListener>();
	/**
	 * Every live webview, including the main one, keyed by view id; getWebView(null) looks up
	 * MAIN_WEBVIEW_NAME here.
	 */
	private Hashtable<String, CuemeWebView> mChildWebViews_ = new Hashtable<String, CuemeWebView>();
	/**
	 * View id of the foreground window; null, and after showWindow also MAIN_WEBVIEW_NAME, both
	 * mean the main webview.
	 */
	private String mCurrentViewId_ = null;
	/**
	 * Chooses the target syntax that processTargetForViewId and getChildWindowName accept: either
	 * the '_window.element' form or a JSON object with viewId and target.
	 */
	private boolean mTargetJSONMode_ = false;

	/**
	 * Cleared by the logoutWorkbench event and never set back in this class; once false,
	 * doProcessEvent drops every later event.
	 */
	private boolean mHandleEvents_ = true;
	private Logger mLogger_ = null;
	/**
	 * Script text read once from the raw resource by getCuemeJs and cached; cleanup sets it back
	 * to null.
	 */
	private String mCuemeJsFile_ = null;
	private JSONObject mAuthToken_ = null;
	private JSONObject mAuthInfo_ = null;
	private JSONObject mCuemeInfo_ = null;
	private String mAppLaunchParams_ = null;
	/**
	 * Saved state kept from onRestoreState until imReady rebuilds the child windows from it and
	 * then clears it.
	 */
	private JSONObject mRestoreData_ = null;
	private Context mActivityContext_;

	/**
	 * Key in mViewClasses_ of the UI that is showing now; useView compares it to the requested
	 * key, ignoring case, to skip switching to the view already in use.
	 */
	private String mCurrentViewKey_ = null;
	/**
	 * Key of the application's default view; useView uses it when asked for "default".
	 */
	private String mDefaultViewKey_ = null;
	/**
	 * Custom UI classes keyed by view name, already checked against IBrowserUI in initialize; it
	 * may also hold a "default" alias.
	 */
	private HashMap<String, Class<?>> mViewClasses_ = new HashMap<String, Class<?>>();
	/**
	 * Handshake flag for useView: setThreadComplete(true) marks the view switch as finished,
	 * useView polls the flag and then resets it to false; volatile so the polling thread sees the
	 * change.
	 */
	private volatile boolean mThreadComplete_ = false;

	/**
	 * Set only when the system sound-effects setting is on; isSoundEffectSupported needs both this
	 * and isAcousticSupported_.
	 */
	AudioManager  mAudioManager_ = null;
	private boolean isHapticSupported_ = false;
	private boolean isAcousticSupported_ = false;

	/**
	 * Queue that turns handleEvent calls into later processMessage calls on this component.
	 */
	private MessageQueue mEventsQueue_ = null;
	
	/**
	 * The queue is created with this object as its processor and started here, so events added
	 * through handleEvent reach processMessage from then on.
	 */
	public BrowserViewComponent() {
		mEventsQueue_ = new MessageQueue(this);
		mEventsQueue_.startRunning();
}
	/**
	 * Every outgoing event goes through mIMHandler_, so setIMHandler must have run first or this
	 * throws NullPointerException.
	 */
	protected void raiseIMEvent(String eventType, String target, Object data) {
		mIMHandler_.addEvent(VIEW_ID, eventType, target, data);
	}

	/****************************************************************************
	 ** Browser Interface Impl
	 ****************************************************************************/
	protected void registerBrowserActivity(
			BrowserActivity browserActivity_, Context context) {
		
		// Runs before the activity field is stored, so once initialize's wait loop sees the
		// activity, the main webview and its layout already exist.
		initializeContext(context, browserActivity_);
	
		mBrowserAcrtivity_ = browserActivity_;
	}

	/**
	 * Builds the main webview with the current JSON target mode, registers it under its view id,
	 * wraps it in a white LinearLayout that fills its parent, and hands that layout to the current
	 * UI, if one exists.
	 */
	private void initializeContext(Context context,
									BrowserActivity browserActivity_) {
		
		mLogger_.debug("initialize context start");
		mActivityContext_ = context;
		
		CuemeWebView mainWebView = new CuemeWebView(context, this,
													browserActivity_, mAppContext_,
												mLogger_, mTargetJSONMode_);
		
		// getWebView(null) finds this webview only through this entry, under the id the webview
		// reports.
		mChildWebViews_.put(mainWebView.getViewId(), mainWebView);
		mBrowserView_ = new LinearLayout(context);
		mBrowserView_.setBackgroundColor(Color.WHITE);
		mBrowserView_.addView(mainWebView.getWebView(),
											new LinearLayout.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.MATCH_PARENT));
		// Without a UI at this point the layout is created but not attached anywhere here.
		if ( mParentView_ != null){
			mParentView_.setBrowserView(mBrowserView_);
		}
		
		// Initialize audio manager to know if haptic feedback and sound effects are enabled
		Application.getContext().runOnUiThread(new Runnable() {
			public void run() {
				// Reads the system settings on the UI thread; any failure only logs and leaves
				// both flags false, so haptic and sound calls are refused later.
				try {
					mLogger_.debug("BrowserViewComponent : initializeContext() : checking haptic and sound effect support...");
			        ContentResolver cr = Application.getContext().getContentResolver();
			        // The default of -1 makes a missing setting count as disabled; only the value
			        // 1 enables the feature.
			        isHapticSupported_ =(Settings.System.getInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, -1) == 1);
			        isAcousticSupported_ =(Settings.System.getInt(cr, Settings.System.SOUND_EFFECTS_ENABLED, -1) == 1);		
			        // The audio manager is fetched only when sound effects are enabled, which is
			        // why isSoundEffectSupported also checks it for null.
			        if (isAcousticSupported_)
			        	mAudioManager_ = (AudioManager) Application.getContext().getSystemService(Context.AUDIO_SERVICE);	    
			        mLogger_.debug("BrowserViewComponent : initializeContext() : checking haptic and sound effect support...done");

				}catch (Exception e) {
					mLogger_.error("BrowserViewComponent : initializeContext() : checking haptic and sound effect support...exception %s", e);
					mLogger_.error(e);
				}
			}
		});
		
		mLogger_.debug("initialize context end");
		
	}

	/****************************************************************************
	 ** IIMComponent Impl
	 ****************************************************************************/
	
	public String getSourceId() {
		// Identifies this component to the IM, and matches the source id used in raiseIMEvent.
		return VIEW_ID;
	}

	/**
	 * Base for resolving the relative URLs in start, addHelp and removeHelp; saved and restored
	 * with the component state.
	 */
	public void setBase(String pBase) {
		mBase_ = pBase;
	}

	public String getBase() {
		return mBase_;
	}

	/**
	 * Only enqueues the event and returns at once; the work happens later in processMessage, and
	 * any result goes back as a separate IM event.
	 */
	public void handleEvent(IMEvent pEvent) {
		mEventsQueue_.addMessageToQueue(pEvent);
	}
	
	
	
	/**
	 * createCookieSyncManager
	 */
	public void createCookieSyncManager() {
		// Installs the shared static manager as the JVM-wide java.net default; every caller in
		// this class first checks that no default is set.
		mLogger_.debug("BrowserViewComponent : createCookieSynchManager() : begin");
		CookieManager.setDefault(DEFAULT_COOKIE_MANAGER);
		// Builds a client bound to the default cookie manager; the client itself is not kept.
		@SuppressWarnings("unused")
		OkHttpClient httpClient = new OkHttpClient.Builder().cookieJar(new JavaNetCookieJar(DEFAULT_COOKIE_MANAGER)).build();
		mLogger_.debug("BrowserViewComponent : createCookieSynchManager() : end");
	}

	/**
	 * Returns the shared static manager, which may or may not be the installed default.
	 */
	public CookieManager getDefaultCookieManager() {
		return DEFAULT_COOKIE_MANAGER;
	}

	
		/**
		 * Drops null events silently, and drops every event once logout has cleared
		 * mHandleEvents_; a type name with no matching constant becomes NONE and reaches the
		 * default branch.
		 */
		private void doProcessEvent(IMEvent pEvent) {
			
			mLogger_.debug("BrowerViewComponent doProcessEvent : %s", pEvent);
			
			if ((pEvent != null) && (mHandleEvents_)) {
				String target = pEvent.getTarget();
				String[] derivedValues = null;
				Object data = pEvent.getData();
				// get never returns null, since it falls back to NONE, so the switch below cannot
				// fail on an unknown or null type name.
				InEventName eventName = InEventName.get(pEvent.getTypeStr());

				switch (eventName) {
					// These three share the target parsing; in non-JSON mode "_win1.btn" gives
					// viewId "_win1" and target "btn", while "btn" gives viewId null, which means
					// the main webview.
					case execute:
					case getField:
					case setField: {
	
						mLogger_.debug("Event is %s:", eventName);						
						String viewId = null;
						// processTargetForViewId calls trim on the target, so a null target throws
						// here, and processMessage logs the exception.
						derivedValues = processTargetForViewId(target);
						if ( derivedValues != null){
							viewId = derivedValues[0];
							target = derivedValues[1];
							
							// Happens for "_win1" with no dot, or for JSON without a "target"
							// field; this break leaves the whole outer switch, so the event is
							// dropped with only an error log.
							if ( target == null){
								mLogger_.error("BrowserViewComponent : doProcessEvent()#%s  Invalid target: %s", pEvent.getTypeStr(), pEvent.getTarget());
								break;
							}
						}
						
						switch( eventName) {
							case execute:{
															
								// The raw event target is passed along with the parsed pair, so
								// the webview can answer with the target exactly as the sender
								// wrote it.
								doExecuteScript(pEvent.getTarget(), viewId, target, data, pEvent.isSecure());
								break;
							}
							case getField:{															
								doGetField(pEvent.getTarget(), viewId, target);
								break;
							}
							case setField:{
								// The data is cast to String, so non-string data throws
								// ClassCastException, which processMessage catches and logs.
								doSetField(pEvent.getTarget(), viewId, target, (String) data);															
								break;
							}
							default:
								break;
						} // switch
		
						break;
					}
	
					// ---------------------------------------------------------
					// Use addHelp to add a new file to the help topic table
					// ---------------------------------------------------------
					case addHelp: {
						// The help file is fetched synchronously on the queue's thread; the text
						// comes from the HttpAgent as a string, or else from the raw response
						// bytes, and nothing is stored if neither gives any text.
						mLogger_.debug("EventAddHelp");
						String helpUrl = (String) pEvent.getData();
						if (helpUrl != null) {
							if (!mHelpTable_.containsKey(helpUrl)) {
								String url = BrowserViewUtil.getCompleteUrl(mBase_, helpUrl, mLogger_);
								IURLHandler agent = UrlAgent.getUrlHandler(url, 1,	mAppContext_, mLogger_);
								agent.execute();
								byte[] response = null;
								String helpTxt = null;
	
								if (agent instanceof HttpAgent) {
									helpTxt = ((HttpAgent) agent).getResponseAsString();
								} else {
									response = agent.getResponse();
									if (response != null) {
										// new String(byte[]) decodes with the platform default
										// charset.
										helpTxt = new String(response);
									}
								}
	
								if (helpTxt != null) {
									// Stored under the resolved URL, the same key that removeHelp
									// computes for the same input.
									mHelpTable_.put(url, helpTxt);
								}
							}
						}
						break;
					}
					// ---------------------------------------------------------
					// The startup URL can be passed to the view via an start
					// event
					// ---------------------------------------------------------
					case start: {
						// The startup URL is resolved against mBase_; SCXML documents go to the
						// IM, and any other URL loads in the main webview.
						mLogger_.debug("EventStart");
						if (data != null) {
							String url = BrowserViewUtil.getCompleteUrl(mBase_,
																(String) data, mLogger_);
							if (BrowserViewUtil.isScxml(url)) {
								mLogger_.debug("Scxml Start Event");
								mIMHandler_.processSCXML(url, null);
							} else {
								mLogger_.debug("EventStart : Call set url : %s", url);
								
								// Default
								CuemeWebView webView = getWebView(null);
								if ( webView != null){
									webView.setUrl(url);
								}else{
									mLogger_.error("BrowserViewComponent : doProcessEvent()#start : Webview/Activity is not created : Failed to start url = %s", url);
								}
							}
						}
						break;
					}
					// ---------------------------------------------------------
					// Ask the local UI to display a help message
					// ---------------------------------------------------------
					case help: {
						mLogger_.debug("EventHelpMessage");
						if (mParentView_ != null)
							mParentView_.showHelp(BrowserViewUtil.getHelpText(
									"I can say:", mHelpTable_));
						break;
					}
					case message: {
						mLogger_.debug("EventMessage");
						// A null message or no UI means nothing is shown and no event is raised.
						if ((data != null) && (mParentView_ != null))
							mParentView_.showMessage((String) data);
						break;
					}
					case removeHelp: {
						mLogger_.debug("EventRemoveHelp");
						if (data != null) {
							String url = BrowserViewUtil.getCompleteUrl(mBase_,
									(String) data, mLogger_);
							// Resolved the same way addHelp resolves the URL it stores, so the key
							// matches for the same input.
							mHelpTable_.remove(url);
						}
						break;
					}
					case showWorkbench:{
						 mLogger_.debug("EventShowWorkbench");
						 // The request is passed straight to the IM as a showWorkbench event with
						 // no target or data.
						 raiseIMEvent(S_EventShowWorkbench, null, null);
						break;
					}
					case getDevicePhoneNumber: {
						mLogger_.debug("EventGetDevicePhoneNumber");
						// Falls back to the SIM serial when no number is returned; if both are
						// null, the response is still raised with null data.
						String phoneNo = PlatformService.getDevicePhoneNumber(mLogger_);
						if (phoneNo == null) {
							phoneNo =  PlatformService.getSimSerialNumber(mLogger_);
							mLogger_.debug("Phone number is null. Using sim serial number %s", phoneNo);
						}
						raiseIMEvent(S_EventGetDevicePhoneNumberResponse,
								target, phoneNo);
						break; 
					}
					case getDeviceID: {
						mLogger_.debug("Event GetDeviceID");
						// mCuemeInfo_ comes from the init config; optString gives "" when
						// "deviceId" is absent.
						raiseIMEvent(S_EventGetDeviceIDResponse, target,
								mCuemeInfo_.optString("deviceId"));
						break;
					}
					case getDeviceParam: {
						mLogger_.debug("EventGetDeviceParam");
						// The target is the property name; a null target raises no response at
						// all.
						if (target != null) {
							raiseIMEvent(S_EventGetDeviceParamResponse, target,
									PropertyReader.getProperty(target));
						}
						break;
					}
					case logoutWorkbench:{
						mLogger_.debug("Handle logout event.");
						// The flag is cleared before the event is raised, so no event queued after
						// this one is processed, including any the logout itself causes.
						mHandleEvents_ = false;
						raiseIMEvent(S_EventLogoutWorkbench, null, null);
						break;
					}
					case log: {
						// Writes the event data to the debug log as is; the data is cast to
						// String.
						mLogger_.debug((String) pEvent.getData());
						break;
					}
					case disableButton: {
						// Needs the activity to be registered, since mBrowserAcrtivity_ is used
						// without a null check.
						mBrowserAcrtivity_.disableButton((String) data);
						break;
					}
					case enableButton: {
						mBrowserAcrtivity_.enableButton((String) data);
						break;
					}
					case setOrientation: {
						mLogger_.debug("EventSetOrientation");
						// The data is the orientation name, passed on to the activity on the UI
						// thread.
						setDeviceOrientation((String) data);
						break;
					}
					case UIEvent: {
						mLogger_.debug("EventUIEvent");
						if (mParentView_ != null) {
							// Forwards the target and the string data to the active UI; without a
							// UI the event is dropped.
							mParentView_.handleUIEvent(target, (String) data);
						}
						break;
					}		
					case openWindow:{
						try{
							// Only the window name and the configuration are checked on this
							// thread; the window itself is built later in startChild, which raises
							// windowOpened or openWindowFailed from the UI thread.
							mLogger_.debug("BrowserViewComponent : doProcessEvent()#openWindow : opening window...");
							String windowName_ = getChildWindowName(target);
							openWindow(data, windowName_, pEvent.getTarget());
							mLogger_.debug("BrowserViewComponent : doProcessEvent()#openWindow : opening window...done");	 
						}catch (Exception ex) {
							mLogger_.debug("BrowserViewComponent : doProcessEvent()#openWindow : opening window...exception %s",ex);
							// Notify the script with error message
							raiseIMEvent(S_OpenWindowFailed, pEvent.getTarget(), ex.toString());
						}
						break;
					}
					case showWindow:{
						try{
							mLogger_.debug("BrowserViewComponent : doProcessEvent()#showWindow : showing window...");
							// A blank target means the main window; any other target must pass
							// getChildWindowName.
							if (StringUtil.isBlankOrNull(pEvent.getTarget())){
								mLogger_.debug("BrowserViewComponent : doProcessEvent()#showWindow : target is null : showing mainWindow...");
								showWindow(CuemeWebView.MAIN_WEBVIEW_NAME);
								mLogger_.debug("BrowserViewComponent : doProcessEvent()#showWindow : target is null : showing mainWindow...done");
							}else{
								mLogger_.debug("BrowserViewComponent : doProcessEvent()#showWindow : showing childWindow...");
								String windowName_ = getChildWindowName(target);
								showWindow(windowName_);
								mLogger_.debug("BrowserViewComponent : doProcessEvent()#showWindow : showing childWindow...done");								 
							}													
							mLogger_.debug("BrowserViewComponent : doProcessEvent()#showWindow : showing window...done");
						}catch (Exception ex){
							// Failures here, such as an unknown window name, are only logged; no
							// event is raised back.
							mLogger_.debug("BrowserViewComponent : doProcessEvent()#showWindow : showing window : target=%s : exception : %s",ex);
						}
						break;
					}
					case closeWindow:{
						try{
							// closeWindow raises windowClosed itself when it succeeds; failures
							// such as an unknown or main window name are only logged.
							mLogger_.debug("BrowserViewComponent : doProcessEvent()#closeWindow : showing window...");
							String windowName_ = getChildWindowName(target);
							closeWindow(windowName_, pEvent.getTarget());
							mLogger_.debug("BrowserViewComponent : doProcessEvent()#closeWindow : showing window...done");
						}catch (Exception ex){
							mLogger_.debug("BrowserViewComponent : doProcessEvent()#closeWindow : showing window...exception %s",ex);
						}
						
						break;
					}
					case useView: {
						// useView runs on the queue's thread and can block it while it waits for
						// the activity to finish the switch.
						useView((String)pEvent.getData());
						break;
					}
					case getView: {
						// names() of a JSONObject built from the class map gives a JSONArray of
						// the view keys, including any "default" alias that initialize added.
						if (MapUtils.isNotEmpty(mViewClasses_)) {
							JSONObject obj= new JSONObject(mViewClasses_);
							raiseIMEvent(S_EventViewList, null, obj.names() );
						} else {
							raiseIMEvent(S_EventViewList, null, null);
						}
						break;
					}
					case useJsonTargetMode: {
						// Boolean.valueOf returns true only for "true" in any case; null or any
						// other text turns JSON target mode off.
						setTargetJSONMode( Boolean.valueOf((String) data) );
						break;
					}

					case syncWebviewCookies:{
						try{
							String url = (String) pEvent.getData();
							// Copies the webkit cookies for the URL into the java.net default
							// store, e.g. "a=1; b=2" splits into "a=1" and " b=2", and each piece
							// is given as one Set-Cookie value for that URI.
							if (url != null && url.trim().length() > 0){
								
								// Check cookie handler
								if (CookieManager.getDefault() == null) {
									mLogger_.debug("BrowserViewComponent : doProcessEvent()#syncWebviewCookies : setting default cookie handler...");
									createCookieSyncManager();
									mLogger_.debug("BrowserViewComponent : doProcessEvent()#syncWebviewCookies : setting default cookie handler...done");
								}
								
								// URI.create throws IllegalArgumentException for a malformed URL;
								// the catch below only logs it, so no fail event is raised in that
								// case.
								URI uri = URI.create(url);									
								android.webkit.CookieManager webkitManager = android.webkit.CookieManager.getInstance();
								String combinedCookie = webkitManager.getCookie(url.trim());
								// When webkit holds no cookie for the URL, neither a success nor a
								// fail event is raised.
								if ( combinedCookie != null && combinedCookie.trim().length() > 0){
									
									String[] cookies = combinedCookie.split(";");
									if (cookies !=  null && cookies.length >0){
										mLogger_.debug("BrowserViewComponent : doProcessEvent()#syncWebviewCookies : setting cookies...");
										
										List<String> cookiesList = new ArrayList<String>();					
										for (int i=0; i < cookies.length;i++){
											String cookie = cookies[i];
											mLogger_.debug("BrowserViewComponent : syncCookies() : cookie=%s",cookie);
											cookiesList.add(cookie);
										}
										
										Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
										// Passing the values under a Set-Cookie response header is
										// how java.net.CookieManager.put takes in cookies for a
										// URI.
										headers.put("Set-Cookie", cookiesList);
										CookieManager.getDefault().put(uri, headers);
										raiseIMEvent(S_EventSyncWebviewCookiesSuccess, pEvent.getTarget(), "success");
										mLogger_.debug("BrowserViewComponent : doProcessEvent()#syncWebviewCookies : setting cookies...done");
									}
								}
							}else{
								raiseIMEvent(S_EventSyncWebviewCookiesFail, pEvent.getTarget(), "Invalid url data, empty/null.");
							}
						}catch (Exception ex){
							mLogger_.error("BrowserViewComponent : doProcessEvent()#syncWebviewCookies : setting cookies...exception " + ex);
						}
						break;
					
					}
					case addHttpCookies:{
					
						// Expects data such as {"url": "...", "cookies": ["k=v; Path=/", ...]};
						// each failed check raises addHttpCookiesFail with a reason and stops.
						try{
							String value = (String) pEvent.getData();
							if (value != null && value.trim().length() > 0){
								
								// JSONUtils returns null for text that does not parse, and that
								// becomes the "Invalid JSON data" failure.
								JSONObject jsonData = JSONUtils.getJsonObject(value, mLogger_);
								if ( jsonData == null){
									raiseIMEvent(S_EventAddHttpCookiesFail, pEvent.getTarget(), "Invalid JSON data");
									break;
								}
								
								
								// The null default makes a missing "url" field fail the check
								// below instead of becoming an empty string.
								String url = jsonData.optString("url", null);
								if (url != null && url.trim().length() > 0){
									JSONArray cookies = jsonData.optJSONArray("cookies");
									if ( cookies != null && cookies.length() > 0){
										
										// Check cookie handler
										if (CookieManager.getDefault() == null) {
											mLogger_.debug("BrowserViewComponent : doProcessEvent()#addHttpCookies : setting default cookie handler...done");
											createCookieSyncManager();
											mLogger_.debug("BrowserViewComponent : doProcessEvent()#addHttpCookies : setting default cookie handler...done");
										}
										
										URI uri = URI.create(url);				
										mLogger_.debug("BrowserViewComponent : doProcessEvent()#addHttpCookies : setting cookies...");
										
										List<String> cookiesList = new ArrayList<String>();					
										for (int i=0; i < cookies.length();i++){
											// Each array entry is taken as one full Set-Cookie
											// header value; optString turns entries that are not
											// strings into text.
											String cookie = cookies.optString(i);
											mLogger_.debug("BrowserViewComponent : syncCookies() : cookie=%s",cookie);
											cookiesList.add(cookie);
										}
										
										Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
										headers.put("Set-Cookie", cookiesList);
										// Stores the cookies in the default handler, which the
										// check above has set up if it was missing.
										CookieManager.getDefault().put(uri, headers);
										raiseIMEvent(S_EventAddHttpCookiesSuccess, pEvent.getTarget(), "success");
										mLogger_.debug("BrowserViewComponent : doProcessEvent()#addHttpCookies : setting cookies...done");
									}else{
										raiseIMEvent(S_EventAddHttpCookiesFail, pEvent.getTarget(), "Invalid JSON data, 'cookies' list is missing or empty.");
										break;
									}
									
								}else{
									raiseIMEvent(S_EventAddHttpCookiesFail, pEvent.getTarget(), "Invalid JSON data, 'url' field is missing.");
									break;
								}
							}else{
								raiseIMEvent(S_EventAddHttpCookiesFail, pEvent.getTarget(), "Invalid data");
								break;
							}
						}catch (Exception ex){
							mLogger_.error("BrowserViewComponent : doProcessEvent()#addHttpCookies : setting cookies...exception " + ex);
						}
						break;
					
					} // Case
					case clearCache: {
					
						 // Posted to the UI thread because WebView methods must run there; the
						 // success or fail event is raised from that thread after this case has
						 // returned.
						 Application.runOnUiThread(new Runnable() {
						            @Override
						            public void run() {
											
						            	mLogger_.debug("BrowserViewComponent : clearWebViewCache() :  begin");
										try{
										
											if ( mChildWebViews_ != null ){
												
												// Use main webView to clear application cache
												CuemeWebView mainWebview = getWebView(null);
												// Clearing through the main webview is taken to
												// clear the cache for the whole application; if the
												// main webview is missing, no event is raised.
												if (mainWebview != null){
													
													mLogger_.debug("BrowserViewComponent : clearWebViewCache() : clearing cache...");
													mainWebview.clearWebViewCache();
													mLogger_.debug("BrowserViewComponent : clearWebViewCache() : clearing cache...done");
														
													raiseIMEvent(S_EventClearCacheSuccess, pEvent.getTarget(), "success");
												}
											}else{
												raiseIMEvent(S_EventClearCacheFail, pEvent.getTarget(), "No InAppBrowser available. Try after some time.");
											}
										}catch (RuntimeException ex){
											mLogger_.error("BrowserViewComponent : clearWebViewCache() : RuntimeException %s", ex);
											raiseIMEvent(S_EventClearCacheFail, pEvent.getTarget(), ex.getMessage());
										}catch (Exception ex){
											mLogger_.error("BrowserViewComponent : clearWebViewCache() : exception %s", ex);
											raiseIMEvent(S_EventClearCacheFail, pEvent.getTarget(), ex.getMessage());
										}catch (Error error){
											mLogger_.error("BrowserViewComponent : clearWebViewCache() : error %s", error);
											raiseIMEvent(S_EventClearCacheFail, pEvent.getTarget(), error.getMessage());
										}
										mLogger_.debug("BrowserViewComponent : clearWebViewCache() :  end");
									}
						    });
						break;
					} // case
					 
					default:
						// Unknown names and any constant without its own case end up here and are
						// only logged.
						mLogger_.debug("No matching case found for event name= %s", pEvent.getTypeStr());

				} // Switch
			}
		}

		public void setIMHandler(IM pContainer) {
			// Must be called before any event is raised, since raiseIMEvent and the SCXML calls
			// use this handler without a null check.
			mIMHandler_ = pContainer;
		}
		
		/**
		 * Read by the webviews and child windows to learn which target syntax scripts will use.
		 */
		protected boolean getTargetJSONMode(){
			return mTargetJSONMode_;
		}
		
		
	/**
	 * Set the device orientation on the UI Thread.
	 */
	public void setDeviceOrientation(final String data) {
		// The orientation change is posted to the UI thread because it acts on the activity; any
		// Exception or Error is only logged.
		Application.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					try{
						Activity activity = Application.getDelegateContext();
						if (activity == null){
							activity = Application.getContext();
						}
					}catch (Exception ex){
						mLogger_.error("BrowserViewComponent : setDeviceOrientation() : setting winow background...exception " + ex.getMessage());
					}catch(Error error){
						mLogger_.error("BrowserViewComponent : setDeviceOrientation() : setting winow background...error " + error.getMessage());
				}
			}
				
			// The orientation name is passed to the activity as is; its meaning is decided by
			// BrowserActivity.setOrientation.
			try{
				mLogger_.debug("BrowserViewComponent : setDeviceOrientation() : setting orientation...");
				mBrowserAcrtivity_.setOrientation(data);				
				mLogger_.debug("BrowserViewComponent : setDeviceOrientation() : setting orientation...done");
			}catch(Exception ex){
				mLogger_.error("BrowserViewComponent : setDeviceOrientation() : setting orientation...exception %s", ex );
			}catch(Error error){
				mLogger_.error("BrowserViewComponent : setDeviceOrientation() : setting orientation...error %s", error );
			}
		   }
		});
	}

	/**
	 * Function to handle Device orientation change
	 *  
	 * @param orientation
	 */
	
	public synchronized void handleScreenOrientationChange(int orientation) {
		// Maps the Configuration constant to a name and tells the foreground webview, e.g.
		// ORIENTATION_LANDSCAPE gives "landscape"; synchronized so overlapping calls cannot
		// interleave their notifications.
		mLogger_.debug("BrowserViewComponent : handleScreenOrientationChange() : begin : orientation=" + orientation);
		String orientationName = null;
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			orientationName = "landscape";
		} else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			// Any value other than these three leaves the name null.
			orientationName ="portrait";
		}else if (orientation == Configuration.ORIENTATION_UNDEFINED) {
			
			orientationName = "undefined";
		}
		
		// Notify cuemeSDK with new orientation
		CuemeWebView webView_ = getWebView(mCurrentViewId_);
		if ( webView_ != null){
			webView_.handleScreenOrientationChange(orientationName);
		}
		
		mLogger_.debug("BrowserActivity : setOrientation() : End");
	}

	/**
	 * Set json target mode. If targetMode=true, component allows developer to pass 'target' as 
	 * stringified JSON e.g. {'viewId' : 'x-childWindow02', 'target' : 'button01'}. 
	 * 
	 * @param pTargetJSONMode_
	 */
	
	private void setTargetJSONMode(boolean pTargetJSONMode_) {
		mLogger_.debug("BrowserViewComponent : setTargetJSONMode() : Begin : value=%s", pTargetJSONMode_);
		try{
			// The field is set first so that createBrowserListener below parses each nodeId with
			// the new mode.
			mTargetJSONMode_ = pTargetJSONMode_;
			// Set this to all open child windows
			for (String viewId : mChildWebViews_.keySet()){
				CuemeWebView webView_ = mChildWebViews_.get(viewId);
				if ( webView_ != null){
					webView_.setTargetJsonMode(pTargetJSONMode_);
					// Each webview is switched to the new mode and its DOM listeners are reset
					// before the registry below is rebuilt and attached again.
					webView_.resetDomEvents();
				}
			}

			// Recreate the registered DOM listeners for the new target mode
			if (MapUtils.isNotEmpty(mDomEvents_)) {
				for (String key: mDomEvents_.keySet() ) {
					BrowserListener tmpValue = mDomEvents_.get(key);
					// Each stored nodeId is parsed again in the new mode under the same key, e.g.
					// "_win.btn" in JSON mode does not start with "{", so it becomes a target on
					// the main webview; when the parse yields null, the old entry is kept.
					tmpValue = createBrowserListener(tmpValue.getNodeId(), tmpValue.getEventType() );
					if (tmpValue!=null){
						mDomEvents_.put(key, tmpValue);
					}
				}
			}
			
		}catch(Exception ex){
			mLogger_.debug("BrowserViewComponent : setTargetJSONMode() : exception %s", ex);
		}
		mLogger_.debug("BrowserViewComponent : setTargetJSONMode() : End");
	}

	/**
	 * Open a new child window. The data is either the startup url or a JSON string:
	 * 
	 * Data = {
     *	"url": "...",
     *   "scriptToInject": "...",
     *   "showClose": false,
     *   "hideOnWindowReady": true,
     *   "disableCuemeInteraction": false,
     *   "toolbar" : {...}
     *  }
	 */
	protected void openWindow( Object urlConfigData, String windowName, String eventTarget) throws Exception{
		
		// Runs on the queue's thread and throws for a bad name or URL, which the openWindow event
		// case turns into openWindowFailed; the window itself is built later in startChild.
		mLogger_.debug("BrowserViewComponent : openWindow() : begin : target.window=%s, target.url=%s", windowName, urlConfigData);
		
		// The main window name is rejected so that a child can never replace the main webview in
		// mChildWebViews_.
		if (StringUtil.isBlankOrNull(windowName) || windowName.equals(CuemeWebView.MAIN_WEBVIEW_NAME)){
			throw new Exception("Invalid child window name : " + windowName);
		}
		
		if ( urlConfigData == null){
			throw new Exception("Invalid startup url for open window : windowName=" + windowName + " url=" + urlConfigData);
		}
		
		// JSON data
		String startupUrl_ = null;
		String customScriptUrl_ = null;
		boolean disableCuemeInteraction_ = false;
		boolean showCloseButton_ = false;
		boolean hideOnWindowReady_ = false;	
		JSONObject toolbarConfig = null;
		JSONObject childWindowConfig_ = null; 
		
		// For JSON data, fields that are absent keep the defaults above, so all three flags
		// default to false and the toolbar to null.
		if ( BrowserViewUtil.isJson(urlConfigData)){
			childWindowConfig_ = new JSONObject(BrowserViewUtil.getStringData(urlConfigData));
			// A missing "url" leaves startupUrl_ null, so the check below throws.
			startupUrl_ = childWindowConfig_.optString("url", startupUrl_);
			customScriptUrl_ = childWindowConfig_.optString("scriptToInject", customScriptUrl_);
			disableCuemeInteraction_ = childWindowConfig_.optBoolean("disableCuemeInteraction", disableCuemeInteraction_);
			showCloseButton_ = childWindowConfig_.optBoolean("showClose", showCloseButton_);
			hideOnWindowReady_ = childWindowConfig_.optBoolean("hideOnWindowReady", hideOnWindowReady_);
			toolbarConfig = childWindowConfig_.optJSONObject("toolbar");
		}else{
			startupUrl_ = BrowserViewUtil.getStringData(urlConfigData);
		}
		
		if ( startupUrl_ == null || startupUrl_.trim().equals("")){
			throw new Exception("Invalid startup url for open window : windowName=" + windowName + " url=" + startupUrl_);
		}
		
		// Get the child window
		CuemeWebView childView = mChildWebViews_.get(windowName);
		startChild(childView, windowName, eventTarget, startupUrl_, 
				customScriptUrl_, disableCuemeInteraction_, 
				showCloseButton_, hideOnWindowReady_, toolbarConfig, childWindowConfig_);
		
		mLogger_.debug("BrowserViewComponent : openWindow() : end ");	
	}
	
	/**
	 * Does all view work on the activity's UI thread and returns at once; the result reaches the
	 * IM only as windowOpened or openWindowFailed.
	 */
	private void startChild(final CuemeWebView childView, final String target, final String eventTarget, 
			final String startupUrl, final String customScriptUrl, final boolean disableCuemeInteraction,
			final boolean enableCloseButton, final boolean hideOnWindowReady, 
			final JSONObject toolbarConfig, final JSONObject childWindowConfig){
		
		mBrowserAcrtivity_.runOnUiThread(new Runnable(){
			public void run() {
				
				try{
					
					// Create new child window and add it to the list
					CuemeWebView childView_ = childView;
					// A new webview gets the close button setting and the toolbar configuration
					// when it is built.
					if ( childView_ == null){
						mLogger_.error("BrowserViewComponent : startChild() : created new window : %s", target);					
						// Create new webView
						 childView_ = new  CuemeWebView(target, mActivityContext_,
								BrowserViewComponent.this, mBrowserAcrtivity_,  mAppContext_,	
								mLogger_, mTargetJSONMode_, enableCloseButton, toolbarConfig);
						 
						 // A new child is marked ready at once, while the main webview waits for
						 // imReady.
						 childView_.setCuemeReady(true);
					}else{
						mLogger_.error("BrowserViewComponent : startChild() : child window is already exist : %s", target);					
						// Existing window is reused with the new settings
					}
					
					childView_.disableCuemeInteraction(disableCuemeInteraction);	
					childView_.setCloseable(enableCloseButton);
					
					// If custom js is provided then inject it in the renderer
					childView_.setCustomScriptUrl(customScriptUrl);
					// Hands the shared DOM listener registry to the window, so listeners
					// registered for it before it opened can apply.
					childView_.setDOMEvents(mDomEvents_);
				    
					// Load the startup url in the child
					childView_.setUrl(startupUrl, childWindowConfig);
					
					// Store this object
					mChildWebViews_.put(childView_.getViewId(), childView_);
																		
					// Before adding to view hierarchy check the view which is hidden by this window 
					CuemeWebView hidingWebView_ = getWebView(mCurrentViewId_);
					String childViewId_ = childView_.getViewId();
					String hidingViewId_ = (hidingWebView_ != null) ? hidingWebView_.getViewId() : null;
										
					// The window is already in front, so the view is not swapped and no visible
					// callback is made; only the opened callback and event are sent.
					if ((hidingViewId_ != null ) && (hidingViewId_.equals(childViewId_))){
						// Child window is already in foreground; only notify about window status
						mLogger_.debug("BrowserViewComponent : startChild() : Child window = %s is already running and in foreground.", childViewId_);						
						mParentView_.onWindowOpened(childViewId_);								
						raiseIMEvent(S_WindowOpened, eventTarget, "Success");
					}else{	
						
						// Bring the child to foreground unless it should stay hidden
						boolean visible_ = true;
						
						// A hidden window is still registered and announced as opened, and a later
						// showWindow can bring it forward.
						if (hideOnWindowReady){
							visible_ = false;
						}
						
						if ( visible_ ){							
							mLogger_.error("BrowserViewComponent : startChild() : bringing child window to foreground : %s", target);

							// Display child view in foreground																					
							changeBrowserView(childView_.getWebView());
							// Set right after the swap so that later getWebView(mCurrentViewId_)
							// calls return this child.
							mCurrentViewId_ = childViewId_;
							
							// Notify the screen that the previous window is hidden
							if (hidingWebView_ != null){										
								// The UI gets null when the hidden window is the main webview, and
								// the child's id otherwise.
								hidingViewId_ = (hidingWebView_.isChildWebview()) ? hidingWebView_.getViewId() : null;
								mParentView_.onWindowHidden(hidingViewId_);								
							}
						}else{
							mLogger_.error("BrowserViewComponent : startChild() : created child window = %s : visible=%b ", target, visible_);
						}
						
						// Notify screen that new window is open
						mParentView_.onWindowOpened(childViewId_);
						raiseIMEvent(S_WindowOpened, eventTarget, "Success");
						
						if (visible_==true){
							// Sent only when the child was actually brought to the front, after
							// the opened callback.
							mParentView_.onWindowVisible(childViewId_);							
						}
						
						mLogger_.error("BrowserViewComponent : startChild() : started child window sucessfully : %s", target);	
					}						
				}catch (Exception ex){
					mLogger_.error("BrowserViewComponent : startChild() : starting child window : %s : exception : %s", target,ex);
					// Any failure on the UI thread, including one while building the webview, is
					// reported back with the exception text.
					raiseIMEvent(S_OpenWindowFailed, eventTarget, ex.toString());
				}
			}		
		});
	}
	
	/**
	 * Touches the view tree, so it must run on the UI thread; every caller in this class posts it
	 * there first.
	 */
	private void changeBrowserView(View webView){
		mBrowserView_.removeAllViews();
		mBrowserView_.addView(webView);
	}
	
	/**
	 * Show window content to foreground
	 * 
	 * @param windowName
	 * @throws Exception
	 */
	
	protected void showWindow( String windowName) throws Exception{
		
		// Runs on the queue's thread; it throws when no window has the name, and the showWindow
		// event case only logs that.
		mLogger_.debug("BrowserViewComponent : showWindow(): begin : windowName = %s", windowName);
		
		// Normalizes a blank current id to the main name, so asking for the main window while it
		// is in front matches below, e.g. current null and target MAIN_WEBVIEW_NAME does nothing.
		if ( StringUtil.isBlankOrNull(mCurrentViewId_)){
			mCurrentViewId_ = CuemeWebView.MAIN_WEBVIEW_NAME;
		}
		
		// Check is window is already visible
		if (StringUtil.equals(windowName, mCurrentViewId_)){
			mLogger_.debug("BrowserViewComponent : showWindow():  windowName = %s is already in foreground.", windowName);
		}else{
			// Get child window by window name
			CuemeWebView childView = getWebView(windowName);
			if (childView ==  null){
				throw new Exception("BrowserViewComponent : showWindow(): There is no open window with name '" + windowName + "'");
			}
			
			// Bring window to foreground on UI Thread
			showWindow(childView, windowName);
			mLogger_.debug("BrowserViewComponent : showWindow: end");
		}
	}
	
	/**
	 * Swaps the visible view, updates mCurrentViewId_, and then sends the hide status to the
	 * previous webview and the show status to the new one, with matching UI callbacks in which
	 * null stands for the main window.
	 */
	private void showWindow(final CuemeWebView childView, final String target){
		
		mBrowserAcrtivity_.runOnUiThread(new Runnable(){
			public void run() {
				
				String visibleViewId_ = null;
				try{	
					mLogger_.debug("BrowserViewComponent : showWindow() : bringing window %s to foreground...", target);					
																
					changeBrowserView(childView.getWebView());
					
					// Update the current window
					CuemeWebView prevoiusView = getWebView(mCurrentViewId_);
					// Updated before the notifications, so callbacks that read the current window
					// already see the new one.
					mCurrentViewId_ = target; // child.viewId
					
					if (prevoiusView != null){
						
						// The previous webview gets "hideWindow" only when it is a different
						// window from the one now shown.
						if ( !prevoiusView.getViewId().equals(childView.getViewId())){
							prevoiusView.windowStatusUpdate("hideWindow");
							visibleViewId_ =  (prevoiusView.isChildWebview()) ? prevoiusView.getViewId() : null;
							mParentView_.onWindowHidden(visibleViewId_);																	
						}
					}
					
					visibleViewId_ =  (childView.isChildWebview()) ? childView.getViewId() : null;
					childView.windowStatusUpdate("showWindow");
					mParentView_.onWindowVisible(visibleViewId_);
					
					mLogger_.debug("BrowserViewComponent : showWindow() : bringing window %s to foreground...done", target);
				}catch(Exception ex){
					mLogger_.error(ex);
				}
			}
			
		});
	}
	
	/**
	 * Close single instance of child window.
	 */
	
	protected void closeWindow(String windowName, final String eventTarget) throws Exception{
		// Runs on the queue's thread or from raiseKeyPressedEvent; a blank name, the main window
		// name (in any case) or an unknown name throws.
		mLogger_.debug("BrowserViewComponent : closeWindow() : start : windowName=%s", windowName);
		
		// Validate input
		if (StringUtil.isBlankOrNull(windowName)){
			throw new Exception("BrowserViewComponent : closeWindow() : Invalid window name " + windowName);
		}
		
		if( StringUtil.equalsIgnoreCase(windowName, CuemeWebView.MAIN_WEBVIEW_NAME)){
			throw new Exception("BrowserViewComponent : closeWindow() : Invalid window name " + windowName + ", Closing main window is not allowed.");
		}
				
		// Get the object
		final CuemeWebView childView = mChildWebViews_.remove(windowName);
		if ( childView == null){
			throw new Exception("BrowserViewComponent : closeWindow() : Closing window " + windowName + " failed. This window must be already closed or does not exist.");
		}
		
		mLogger_.debug("BrowserViewComponent : closeWindow() : closing window %s ...", windowName);
		// When the window being closed is in front, the main webview is put back on the UI thread,
		// and the events are raised there after this method returns; otherwise they are raised at
		// once on this thread.
		if (mCurrentViewId_ != null && mCurrentViewId_.equals(windowName)){
			
			// Application is running this view, revert back to main window and set the mCurrentView to default again
			mBrowserAcrtivity_.runOnUiThread(new Runnable(){
				public void run() {
					
					// Get mainWindow now
					final CuemeWebView mainView = getWebView(null);
					View view = mainView.getWebView();
					changeBrowserView(view);					
					// null marks the main webview as current again.
					mCurrentViewId_ = null;
					mainView.windowStatusUpdate("showWindow");
					
					mParentView_.onWindowVisible(null); // It means MainWindow is now showing
					mParentView_.onWindowClosed(childView.getViewId());
													
					raiseIMEvent(S_WindowClosed, eventTarget, null);					
					// Close the window now
					childView.dispose();		
					
					mLogger_.debug("BrowserViewComponent : closeWindow() : closing window %s ...done", windowName);
				}
			});
		}else{
			// A background window is not on screen, so only the callbacks, the event and the
			// disposal are needed.
			mParentView_.onWindowClosed(childView.getViewId());				
			raiseIMEvent(S_WindowClosed, eventTarget, null);
			
			// Close the window now
			childView.dispose();					
			mLogger_.debug("BrowserViewComponent : closeWindow() : closing window %s ...done", windowName);
		}
		
		mLogger_.debug("BrowserViewComponent : closeWindow() : end ");
	}
	
	private void useView(final String viewName) {
		String calledbackKey = viewName;
		try {
			// Every outcome is reported as usingView or failToUseView, with the resolved key as
			// target where one exists.
			mLogger_.debug("BVC: useView Requested=%s, Current=", viewName,mCurrentViewKey_);
			
			//check if Custom Views are configured
			if( MapUtils.isEmpty(mViewClasses_)) {
				raiseIMEvent(S_EventFailToUseView, viewName, "Custom Views are not configured." );
				return;
			}
	
			// if key is "default" and application provided default view id then take calledbackkey as default key  
			calledbackKey = (StringUtil.equalsIgnoreCase(viewName, "default") && StringUtil.isNotBlank(mDefaultViewKey_)) ? mDefaultViewKey_ : viewName;
	
			if (StringUtil.isBlankOrNull(calledbackKey)) {
				raiseIMEvent(S_EventFailToUseView, viewName, "View id empty/null");	
			}else if ( StringUtil.equalsIgnoreCase(calledbackKey, mCurrentViewKey_)) {
				//requested view is already active. 
				mCurrentViewKey_=calledbackKey;
				raiseIMEvent(S_EventUsingView, calledbackKey, null );
			}  else {
				Class<?> newUiClass = mViewClasses_.get(calledbackKey);
				IBrowserUI browserViewUI=null;
				if (newUiClass!=null){
					// newInstance needs a public no-argument constructor; a class that is not an
					// IBrowserUI throws ClassCastException, caught below as a failure.
					browserViewUI= (IBrowserUI)newUiClass.newInstance();
				}
				mLogger_.debug("Successfully created view : %s, %s", viewName, browserViewUI);
				
				if (browserViewUI != null) {
					mBrowserAcrtivity_.switchView(browserViewUI, mBrowserView_);
	
					// Counts poll rounds of 100 ms each, so the wait can last up to 5000 × 100 ms,
					// about 500 seconds, while this thread is blocked.
					int timeout=5000;
					while (!mThreadComplete_) {
						Thread.sleep(100);
						if (--timeout == 0) {
							mLogger_.debug("Failed to switch , error timeout");
							break;
						}
					}
	
					if (mThreadComplete_){
						
						// The new UI becomes current before the old one is closed; a failure while
						// closing the old UI is only logged and does not undo the switch.
						IBrowserUI lastView=mParentView_;
						mParentView_=browserViewUI;
						mCurrentViewKey_=calledbackKey;
						if(lastView!=null){
							try {
								lastView.closeView();
							} catch (Exception e) {
								mLogger_.error (e);
							}
						}
						// Reset so that the next switch waits for a fresh completion signal.
						setThreadComplete(false);
						raiseIMEvent(S_EventUsingView, calledbackKey, null );						
					}else{
						raiseIMEvent(S_EventFailToUseView, calledbackKey, "Failed to switch view.");
					}
				}else{		
					raiseIMEvent(S_EventFailToUseView, calledbackKey, "View not found." );					
				}
				mLogger_.debug( "UseView Parent =%s", mParentView_);
			}
			
		} catch(Exception e){
			// Any exception, including an interrupted sleep or a bad class, ends as a failure
			// event with the key worked out so far.
			raiseIMEvent(S_EventFailToUseView, calledbackKey, "Failed to switch view");
		}
	}
	
	/**
	 * Written under the monitor, while useView reads the volatile field without locking.
	 */
	public synchronized void setThreadComplete (boolean switchstatus){ 
		mThreadComplete_= switchstatus;
	}
	/**
	 * Set the delegate for the parent view. Can be used by switchview to reset the delegate
	 */
	public void setDelegate(IBrowserUI newDelegate) {
		// Makes this component the delegate of the given UI; a null argument throws
		// NullPointerException.
		newDelegate.setBrowserUIDelegate(this);	
	}
	
	/****************************************************************************
	 ** Component lifecycle
	 ****************************************************************************/
	 public void init(Hashtable<String, Object> pConfig) throws Exception {

		 // A refresh request only swaps in the new auth token and sends "cuemeOnline" to every
		 // webview; any other call runs the full initialize, and every exception is logged instead
		 // of thrown.
		 try{
		   if (DMUtils.isCuemeRefreshRequest(pConfig)){
			   mLogger_.debug("Refresh request receive in BrowserViewComponent");
			   
			   mAuthToken_ =(JSONObject) pConfig.get ("authToken");
			   if ( mChildWebViews_ != null){
				   CuemeWebView webView_ = null;
				   for (String key: mChildWebViews_.keySet()){
					   webView_ = mChildWebViews_.get(key);
					   try{
						   // A failure on one webview is logged and the loop goes on with the
						   // rest.
						   webView_.setAuthToken(mAuthToken_); // Update InAppBrowser instance with new auth token.
						   webView_.windowStatusUpdate("cuemeOnline");		
					   }catch (Exception ex){
						   mLogger_.error(ex);
					   }
				   }
			   }
					
		   }else{			
				// Kept for getInitData and saved in onSaveState.
				mAppLaunchParams_ =(String) pConfig.get ("appLaunchParams");
				initialize(pConfig);
		   }
		 }catch(Exception ex){
			 mLogger_.error(ex);
		 }
	 }
	 
	 private void initialize(Hashtable<String, Object> pConfig) throws Exception {
		 	
		// The app context must be set first, because getLogger reads it, and every later step logs
		// through mLogger_.
		mAppContext_ = (IApplicationContext) pConfig.get("appContext");

		// getLogger returns null when the config has no "appContext", and then the first log call
		// below throws.
		mLogger_ = getLogger("com.cydara.mmi.browser");		
		
		mAuthToken_ = (JSONObject) pConfig.get("authToken");
		mAuthInfo_ = (JSONObject) pConfig.get("authInfo");
		mCuemeInfo_ = (JSONObject)pConfig.get("cuemeInfo");	
		
		
		// Create cookie manager 
		if ( CookieManager.getDefault() == null){
			mLogger_.debug("BrowserViewComponent : initialize() : creating default cookie handler...");
			createCookieSyncManager();
			mLogger_.debug("BrowserViewComponent : initialize() : creating default cookie handler...done");
		}
		
		JSONObject mViewConfig_ = DMUtils.getCustomViewsConfiguration(pConfig, mLogger_);
		mLogger_.debug("BrowserViewComponent : initialize() : All CustomViews : %s", mViewConfig_);
		// Keeps only the configured classes that implement IBrowserUI.
		mViewClasses_ = DMUtils.validateCustomViews(mViewConfig_, com.cydara.mmi.browser.ui.IBrowserUI.class,mLogger_);
		mLogger_.debug("BrowserViewComponent : initialize() :  Valid CustomViews : %s", mViewClasses_);

		if( MapUtils.isNotEmpty(mViewClasses_)){
			// retrieve app default ui
			mDefaultViewKey_ =  DMUtils.getAppDefaultView(pConfig, mViewConfig_, mLogger_);
			Class<?> viewClass_ = mViewClasses_.get(mDefaultViewKey_);
			try {
				mParentView_ = (IBrowserUI)viewClass_.newInstance();
				mCurrentViewKey_ = mDefaultViewKey_;
				// The "default" alias lets useView("default") and getView resolve the app's
				// default class.
				mViewClasses_.put("default", viewClass_);
			} catch (Exception e) {
				mLogger_.error("BrowserViewComponent : initialize() : Failed to create view for class %s : exception %s", viewClass_, e);								
			}
		}
		
		// The "default" entry is added only when other custom views exist, so getView still
		// reports none when no custom views are configured.
		if ( mParentView_ == null){
			mParentView_ = new PlainBrowserUI();
			mCurrentViewKey_ = "default";
			if( MapUtils.isNotEmpty(mViewClasses_)){
				mViewClasses_.put("default", PlainBrowserUI.class);
				mDefaultViewKey_ = "default";
			}
		}
		
		
		if (mParentView_ != null)
			mParentView_.setBrowserUIDelegate(this);

		HashMap<String,Object> addlParams = new HashMap<String, Object>();
		addlParams.put("component", this);
		// The component is passed to the activity through the extra parameters; the wait below
		// ends once registerBrowserActivity has stored the activity.
		this.mAppContext_.startActivity(this.getSourceId(),  BrowserActivity.class, null,	addlParams);

		// Wait for this to go through the main thread
		int timeout = 5000;
		while (this.mBrowserAcrtivity_ == null && timeout > 0) {
			try {
				Thread.sleep(100);
			} catch (Exception ex) {

			}
			if (--timeout == 0) {
				mLogger_.error("BrowserViewComponent : initialize() : Failed to launch Renderer activity, error timeout");
				break;
			}
		}

		// Read the cuemeJS file
		getCuemeJs();
	 }
	 
	/**
	 * Utility method to read the JS file from the raw resources and return it as string value.
	 */
	protected synchronized String getCuemeJs() {
		
		// Loaded once and cached; synchronized so two callers cannot both read the resource, and a
		// failed read leaves null so the next call tries again.
		if (mCuemeJsFile_ == null) {
			mCuemeJsFile_ = getRawFileData( R.raw.androidmmi);
		}
		return mCuemeJsFile_;
	}
	
	/**
	 * Prefers the delegate activity's resources and falls back to the application activity; any
	 * failure returns null, and the stream is closed in finally either way.
	 */
	private String getRawFileData(int rawFile){
		
		Activity activity = Application.getDelegateContext();
		if ( activity == null){
			activity = Application.getContext();
		}
		
		String data = null;		
		InputStream is = null;
		try{
		
			is = activity.getResources().openRawResource(rawFile);
			data = FileUtils.readFileStringData(is,mLogger_);		
		}catch (Exception ex){
			mLogger_.error(ex);
		}finally{
			FileUtils.closeQuitely(is, mLogger_);
		}
		return data;
	}
	
	/**
	 * Reads a classpath resource from the root, e.g. "a.js" opens "/a.js"; failures give null, and
	 * the stream is closed in finally.
	 */
	private String getFileData(String fileName){
		String data = null;		
		InputStream is = null;
		try{
		
			is = getClass().getResourceAsStream("/" + fileName);
			data = FileUtils.readFileStringData(is,mLogger_);		
		}catch (Exception ex){
			mLogger_.error(ex);
		}finally{
			FileUtils.closeQuitely(is, mLogger_);
		}
		return data;
	}
	
	
	
	// Handle key press event
	protected boolean raiseKeyPressedEvent(boolean evtDisabled, Integer key) {		
		
		// Order of handling: the IM is told about the key, BACK is offered to the foreground
		// webview first, then the UI may consume the key, and finally an unconsumed BACK in a
		// child window closes that window.
		mLogger_.debug("BrowserViewComponent : raiseKeyPressedEvent() : Begin : key=%d  evtDisabled=%b ", key, evtDisabled);
		CuemeWebView webView_ = getWebView(mCurrentViewId_);
		boolean consumedEvent_ = false;
		// Notify the IM about the pressed key
		switch (key) {
			
			// MENU, HOME and SEARCH are only reported to the IM and never count as consumed here.
			case KeyEvent.KEYCODE_MENU: {
				raiseIMEvent(S_EventKeyPressed, null, "menu");
				break;
			}
			// The webview gets BACK first; the IM sees "back" only when the webview does not
			// consume it.
			case KeyEvent.KEYCODE_BACK: {
				consumedEvent_ = (webView_ != null) && webView_.handleKeyPress(key);
				if (!consumedEvent_){
					raiseIMEvent(S_EventKeyPressed, null, "back");	
				}
				break;
			}
			case KeyEvent.KEYCODE_HOME: {
				raiseIMEvent(S_EventKeyPressed, null, "home");
				break;
			}
			case KeyEvent.KEYCODE_SEARCH: {
				raiseIMEvent(S_EventKeyPressed, null, "search");
				break;
			}
		}
		
		
		// Get the any consumed key events by screen/parent_ui
		if (!evtDisabled && mParentView_ != null) {		
			// A key the webview consumed stays consumed; otherwise the UI may consume it.
			consumedEvent_ = mParentView_.handleKeyPress(key) || consumedEvent_;
		}
	
		// An unconsumed BACK in a child window closes it; with events disabled, this happens only
		// for a window opened with showClose, e.g. a plain child while events are disabled stays
		// open, yet the method still returns true.
		if (key.intValue() == KeyEvent.KEYCODE_BACK && !consumedEvent_ && webView_ != null && webView_.isChildWebview()) {
			
			if (!evtDisabled) {							
					try {
						mLogger_.debug("BrowserViewComponent : raiseKeyPressedEvent() : closing child window %s on back button press...", mCurrentViewId_);					
						// The window's own id serves as both the window name and the event target
						// of the windowClosed event.
						closeWindow(webView_.getViewId(), webView_.getViewId());
						mLogger_.debug("BrowserViewComponent : raiseKeyPressedEvent() : closing child window %s on back button press...done", mCurrentViewId_);
						consumedEvent_ = true;
					} catch (Exception e) {
							mLogger_.debug("BrowserViewComponent : raiseKeyPressedEvent() : closing child window %s on back button press...exception", mCurrentViewId_, e);
					}
				
			} else if (webView_.isCloseable()) {
				try {
					mLogger_.debug("BrowserViewComponent : raiseKeyPressedEvent() : closing 'showClose' enabled child window : %s  : on back button press...", mCurrentViewId_);
					closeWindow(webView_.getViewId(), webView_.getViewId());
					mLogger_.debug("BrowserViewComponent : raiseKeyPressedEvent() : closing 'showClose' enabled child window : %s  : on back button press...done", mCurrentViewId_);
					consumedEvent_ = true;
				} catch (Exception e) {
					mLogger_.debug("BrowserViewComponent : raiseKeyPressedEvent() : closing 'showClose' enabled child window : %s  : on back button press...exception", mCurrentViewId_, e);
				}
			}
		}

		mLogger_.debug("BrowserViewComponent : raiseKeyPressedEvent() : End");
		
		// With events disabled the key always counts as consumed, so the caller does no default
		// handling.
		return (evtDisabled? true : consumedEvent_);
	}
	
	/****************************************************************************
	 * Uninit
	 ****************************************************************************/
	public void unInit() throws Exception {
		
		// Only logs and runs cleanup, which stops the queue and finishes the activity.
		mLogger_.debug("BrowserViewComponent : unInit() : begin");
		cleanup();
		mLogger_.debug("BrowserViewComponent : unInit() : end");
	}
	
	/**
	 * This should release all the resources held by the view component.
	 */
	private void cleanup(){
		
		// The queue is stopped first so that no queued event runs while state is torn down; then
		// the main webview is destroyed, cached data and tables are cleared, and the activity is
		// finished.
		mLogger_.debug("BrowserViewComponent : cleanup() :  begin");
		if (mEventsQueue_ != null){
			mEventsQueue_.stopQueue();
		}
		// Looks up the main webview by name, the same entry getWebView(null) returns.
		CuemeWebView mainWebview = getWebView(CuemeWebView.MAIN_WEBVIEW_NAME);
		if ( mainWebview != null){
			mainWebview.onDestroy();
		}
								
		// Release all the objects
		mCuemeJsFile_ = null;
		mAuthToken_ = null;
		mAuthInfo_ = null;
		mCuemeInfo_ = null;
		if (mDomEvents_ != null) mDomEvents_.clear();
		if ( mHelpTable_ != null) mHelpTable_.clear();
		if (mBrowserAcrtivity_ != null){
			// Finishing the activity comes last, after the webview and state have been released.
			mBrowserAcrtivity_.finishActivity();
		}
		mLogger_.debug("BrowserViewComponent : cleanup() :  end");
	}
	

	public void raiseUIEvent(String target, String data) {
		// Carries an event from the UI to the IM with source "x-html".
		raiseIMEvent(S_EventUIEvent, target, data);	
	}
	
	protected void sendUIEventToScreen(String target, String data){
		// Carries an event from a webview to the active UI; it is dropped when no UI is present.
		if ( mParentView_ != null){
			mParentView_.handleUIEvent(target, data);
		}
	}
	
	/**
	 * Function to force exit renderer. Disposes all webviews and closes the parent view.
	 */
	
	protected void exitRenderer(){
		
		// Clears the tables, destroys the foreground webview, and then on the UI thread disposes
		// all webviews and closes the UI; mParentView_ becomes null at the end, so a second call
		// returns at the guard below.
		try{
			mLogger_.debug("BrowserViewComponent : exitRenderer() : begin");				
			if (mHelpTable_ != null ){
				mHelpTable_.clear();
			}
			
			if( mDomEvents_ != null ){
				
				mDomEvents_.clear();
			}
			
			// Missing activity or UI means an earlier exit already ran, so nothing else is torn
			// down.
			if (mBrowserAcrtivity_ == null || mParentView_ == null){
				mLogger_.debug("BrowserViewComponent : exitRenderer() : All Webviews are already disposed.");
				return;
			}
			
			CuemeWebView webView_ = getWebView(mCurrentViewId_);
			if (webView_ != null){
				webView_.onDestroy();
			}
								
			if ( Application.getContext() == null ){
				mLogger_.debug("BrowserViewComponent : exitRenderer() : container workbench is already exited!");
			}else{					
				mLogger_.debug("BrowserViewComponent : exitRenderer() : check#1");						
				
				// Do the cleanup on the UI thread as it touches UI components
				Application.getContext().runOnUiThread(new Runnable(){
						 public void run() {
									 
							 // Checked again on the UI thread because another exit posted earlier
							 // may have finished in the meantime.
							 if (mParentView_ == null){
								 mLogger_.debug("BrowserViewComponent : exitRenderer()#runOnUiThread: mParentView is already exited, cannot dispose the webview engines.");
							 }else{
								 mLogger_.debug("BrowserViewComponent : exitRenderer()#runOnUiThread : begin");
									
									try{

										if ( mBrowserView_ != null){
											mBrowserView_.removeAllViews();
										}
										
										mLogger_.error("BrowserViewComponent : exitRenderer() :  disposing webview engines...");
										if (mChildWebViews_ != null && !mChildWebViews_.isEmpty()){
											// Disposes every webview, including the one already
											// destroyed above, and then empties the map so later
											// lookups find nothing.
											for (CuemeWebView webview_ : mChildWebViews_.values()){
												if (webview_  != null ){
													webview_.dispose();
												}
											}										
											mChildWebViews_.clear();
										}
										mLogger_.error("BrowserViewComponent : exitRenderer() :  disposing webview engines...done");
										
										// Dispose hierarchy									
										mLogger_.error("BrowserViewComponent : exitRenderer() :  calling closeView()...");
										try{
											mParentView_.closeView();
										}catch (Exception ex){
											mLogger_.error("BrowserViewComponent : exitRenderer() :  calling closeView() : exception %s", ex);
										}
										mLogger_.error("BrowserViewComponent : exitRenderer() :  calling closeView()...done");
									}catch (Exception ex){
										mLogger_.error("BrowserViewComponent : exitRenderer() :  exception %s", ex);
									}finally{
										// Cleared in finally so that the UI reference is dropped
										// even when disposing or closing fails.
										mParentView_ = null;
									}															
									mLogger_.debug("BrowserViewComponent : exitRenderer()#runOnUiThread : end");
								}
						 }						
					 });
				 }
				
		}catch (Exception ex){			
			mLogger_.error("BrowserViewComponent : exitRenderer() : exception %s", ex);
		}catch(Throwable th){
			mLogger_.error("BrowserViewComponent : exitRenderer() : Throwable %s", th);
		}
	}
	
	private CuemeWebView getWebView(String viewId){
		
		// null means the main webview, e.g. getWebView(null) looks up MAIN_WEBVIEW_NAME; an
		// unknown id returns null.
		String s = (viewId == null) ? CuemeWebView.MAIN_WEBVIEW_NAME : viewId;			
		return mChildWebViews_.get(s);
	}
	
	protected View getRenderView() {
		
		// The view comes from the active UI, built with the activity context; it is null when no
		// UI is set.
		return (mParentView_ != null) ? mParentView_.startRender(mActivityContext_) : null;
	}
	
	/**
	 * This function is used to find out the targeted child window and real html element id
	 * if this target is specified in an IM event. In non-JSON mode a target starting with '_'
	 * is a period delimited string whose first section names the window. For example
	 * 
	 * 		target = '_childWindow01.button01';
	 * 
	 * Here _childWindow01 is targeted window and button01 is html element in this window.
	 *  
	 * JSON MODE : If component is set to 'useJsonTargetMode' = true, find the targeted viewId/window
	 * and target field in stringifed {'viewId' : '_childWindow01', 'target' : 'button01'}
	 *  
	 * @param target
	 * @return an array of string 
	 * 	              derivedValues[0] = targetedWindowId 
	 * 		          derivedValues[1] = htmlElementId in this window 
	 */

	
	protected String[] processTargetForViewId(String target) {
		
		// Both slots start null; slot 0 null means the main webview, and slot 1 null means no
		// element could be found, which callers treat as invalid.
		String[] retValue = new String[2];
		retValue[0] = retValue[1] = null;
		String s = target.trim();

		// In JSON mode, '{"viewId":"_w","target":"b"}' gives ["_w","b"]; getString throws on a
		// missing key, so without "viewId" the target is not read either and both slots stay null.
		if (mTargetJSONMode_ && s.startsWith("{")) {
			// This is JSON string
			try {
				JSONObject obj = new JSONObject(s);
				retValue[0] = obj.getString("viewId");
				retValue[1] = obj.getString("target");
			} catch (Exception ex) {
				// Missing fields are left null
			}
		} else if ((!mTargetJSONMode_) && s.startsWith("_")) {
			// Non json mode
			int index = s.indexOf('.');
			if (index == -1) {
				retValue[0] = s;
			} else {
				retValue[0] = s.substring(0, index);
				retValue[1] = s.substring(index + 1);
			}
		} else {
			// Any other text is an element on the main webview, e.g. "btn" gives [null,"btn"], and
			// so does "_w.btn" in JSON mode.
			retValue[1] = s;
		}// else
		return retValue;
	}

	/**
	 * Function to retrieve child window name from the target.
	 * 		  JSONTargetMode=false
	 * 			  Legal children name  =_ChildWindowName.
	 * 
	 * 		JSONTargetMode=true
	 * 		  Legal children name  ={'viewId' : 'viewId', 'target' : 'target'}.
	 */
	
	protected String getChildWindowName(String target) throws Exception{
		
		// Returns only the window name; e.g. in non-JSON mode "_child1" is returned as is and
		// "_child1.btn" is returned whole, since nothing is split here.
		if ( StringUtil.isBlankOrNull(target)){
			throw new Exception("Invalid child window name " + target);	
		}
		
		String windowName_ = target.trim();
		if ( mTargetJSONMode_ ){

			// In JSON mode the text must be wrapped in braces and must have a non-blank "viewId";
			// any "target" field is ignored here.
			if ( !windowName_.startsWith("{") || !windowName_.endsWith("}")){
				throw new Exception("Invalid target data. Component is set to 'useJsonTargetMode=true'. It allows target in JSON mode only.");	
			}
						
			JSONObject targetData = new JSONObject(windowName_);		
			
			windowName_ = targetData.optString("viewId", null);
			if (StringUtil.isBlankOrNull(windowName_)){
				throw new Exception("Invalid JSON target, Field 'viewId' is missing.");
			}
					
		}else{

			if ( !windowName_.startsWith("_")){				
				throw new Exception("Invalid child window name " + windowName_ + ". Child window name must start with '_' character in non-JSON target mode. Ex: '_childWindow01'.");
			}	
		}

		return windowName_;		
	}
	
	/**
	 * Add event listener to enable the native app to process DOM events
	 * click, focus, blur and change.
	 *      
	 * @param nodeId
	 * @param eventType
	 * 
	 * @return boolean
	 */
	
	public synchronized boolean addEventListener(String nodeId, String eventType) {
		
		// Only click, focus, blur and change are accepted, ignoring case, and the reserved ids
		// URLChanging and executeResponse are refused; returns true only when a new listener was
		// stored.
		mLogger_.debug("BrowserViewComponent : addEventListener() : begin : event=%s, target=%s", eventType, nodeId);
		boolean retValue = false;
		
		if (StringUtil.isBlankOrNull(eventType) ||  
			!(eventType.equalsIgnoreCase("click") || eventType.equalsIgnoreCase("focus")
			|| eventType.equalsIgnoreCase("blur")||  eventType.equalsIgnoreCase("change")) ) {
			
			mLogger_.debug("BrowserViewComponent : addEventListener() : Invalid eventType=%s. ", eventType);
			return false;
		}
		
		if (StringUtil.isBlankOrNull(nodeId)
			|| nodeId.equals("URLChanging") 
			|| nodeId.equals("executeResponse") ) {
			
			mLogger_.debug("BrowserViewComponent : addEventListener() : Invalid target=%s. eventType=%s", nodeId, eventType);
			return false;
		}
				
		if (mDomEvents_ == null) {
			mDomEvents_ = new Hashtable<String, BrowserListener>();
		}

		// The key is case-sensitive, so "Click" and "click" on the same node are stored
		// separately, and a repeat of the same pair returns false.
		String key = eventType + nodeId;
		if (!mDomEvents_.containsKey(key)) {
			try{
				// Parses the node id and attaches the listener to its webview now when that window
				// exists.
				BrowserListener listener_= createBrowserListener(nodeId, eventType);
			
				if ( listener_ == null){
					mLogger_.debug("BrowserViewComponent : addEventListener() : Failed to register listener : event=%s : target=%s : Invalid derived target. ", eventType, nodeId);
				}else{
					mDomEvents_.put(key, listener_);
					mLogger_.debug("BrowserViewComponent : addEventListener() : Registerd listener for event=%s target=%s successfully.", eventType, nodeId);
					retValue = true;
				}			
			}catch (Exception ex){
				mLogger_.error("BrowserViewComponent : addEventListener() : Failed to register listener : event=%s : target=%s : exception =%s", eventType, nodeId, ex);
			}
		}
		
		return retValue;
	}
	
	private BrowserListener createBrowserListener(String nodeId, String eventType){
		
		// Splits nodeId into window and element; an empty element gives null, a main-window target
		// attaches to the main webview, and a child target builds a listener that remembers its
		// view id.
		mLogger_.debug("BrowserViewComponent : createBrowserListener() : begin : event=%s, target=%s", eventType, nodeId);
		
		String viewId = null;
		String target = null;
		BrowserListener listener = null;
		
		try{
			// Derive the window and the target field
			String[] derivedValues = processTargetForViewId(nodeId);
			if ( derivedValues != null){
				viewId = derivedValues[0];
				target = derivedValues[1];
			}
						
			if ( StringUtil.isBlankOrNull(target)){
				mLogger_.debug("BrowserViewComponent : createBrowserListener() :  event=%s : target=%s : Invalid derived target. : derivedTarget=%s", eventType, nodeId, target);
				return listener;
			}
				
			// A missing window part or the main window name both attach to the main webview.
			if (StringUtil.isBlankOrNull(viewId) || StringUtil.equals(viewId, CuemeWebView.MAIN_WEBVIEW_NAME)){
				
				// Listener on the main webview
				listener = 	new BrowserListener(eventType, nodeId);
				CuemeWebView mainWebView = getWebView(null);
				mainWebView.addEventListener(listener);
			}else{
								
				listener = 	new BrowserListener(eventType, nodeId, viewId, target);
				CuemeWebView childWebview_ = getWebView(viewId);
				
				// Child window may not be open yet
				if ( childWebview_ != null){
					childWebview_.addEventListener(listener);
				}		
			}		
		}catch (Exception ex){
			mLogger_.error("BrowserViewComponent : createBrowserListener() : event=%s : target=%s : exception =%s", eventType, nodeId, ex);
		}
		mLogger_.debug("BrowserViewComponent : createBrowserListener() : BrowserListener :: %s", listener);
		return listener;
	}
	
	/**
	 * Remove event listener add using addEventListener(String, String)
	 * @param nodeId
	 * @param eventType
	 * 
	 * @return boolean
	 */
	
	public boolean removeEventListener(String nodeId, String eventType) {
		
		// Detaches from the webview named by the stored listener, the main one when its view id is
		// null; the registry entry is removed even when that webview is gone, and the result is
		// whatever the webview reports.
		mLogger_.debug("BrowserViewComponent : removeEventListener() : begin : event=%s, target=%s", eventType, nodeId);
		boolean returnValue = false;
		
		if (StringUtil.isBlankOrNull(eventType) || StringUtil.isBlankOrNull(nodeId)
				|| nodeId.equals("URLChanging")
				|| nodeId.equals("executeResponse")) {
			mLogger_.debug("BrowserViewComponent : removeEventListener() : Invalid eventType or target, null/empty: event=%s, target=%s", eventType, nodeId);
			return false;
		}

		String key = eventType + nodeId;
		if (mDomEvents_ != null && mDomEvents_.containsKey(key)) {
			
			BrowserListener listner_ = mDomEvents_.get(key);
			if (listner_ != null){
				CuemeWebView webView_ = getWebView(listner_.getViewId());
				if (webView_ != null){
					// The webview knows the listener by its parsed element id, not by the raw
					// nodeId used as the registry key.
					returnValue = webView_.removeEventListener(listner_.getDerivedNodeId(), eventType);					
				}					
			}
			mDomEvents_.remove(key);
		}
		mLogger_.debug("BrowserViewComponent : removeEventListener() : end");
		return returnValue;
	}
	
	/**
	 * Remove all the event listeners added using addEventListener(String, String)
	 */
	
	public synchronized boolean removeEventListeners() {
		// Detaches every listener from every open webview but leaves mDomEvents_ unchanged; always
		// returns true.
		mLogger_.debug("BrowserViewComponent : removeEventListeners() : begin");

		CuemeWebView webView_ = null;
		// Remove all listener from cuemeWebviews		
		for (String key : mChildWebViews_.keySet() ){
			
			webView_ = getWebView(key);
			if (webView_ != null){
				webView_.removeAllEventListeners();
			}
		}
		
		mLogger_.debug("BrowserViewComponent : removeEventListeners() : end");		
		return true;
	}
	
	/** 
	 * Clear the help table and the dom event references, and ask webviews to do the same.
	 */
	
	public void clearStateInfo() {
		
		// Empties the help table and the listener registry, then lets each webview clear its own
		// state; a failure is logged and stops the remaining steps.
		mLogger_.debug("BrowserViewComponent : clearStateInfo() : begin");
		try{
			mHelpTable_.clear();
			mDomEvents_.clear();
			
			// Ask all the webviews to perform cleanup
			for (String key : mChildWebViews_.keySet() ){
				
				CuemeWebView webview_ = getWebView(key);
				if (webview_ != null){
					webview_.clearStateInfo();
				}
			}
			
		} catch (Exception ex){
			mLogger_.error(ex);
		}
		mLogger_.debug("BrowserViewComponent : clearStateInfo() : end");		
	}
	
	/**
	 * Called when the IM is ready. Restores saved child windows, if any.
	 */
	
	public void imReady() {
		
		// Needs the activity and at least one webview; it enables the main webview's script
		// interface on the calling thread and then rebuilds saved child windows on the UI thread.
		mLogger_.debug("BrowserViewComponent : imReady() : arrived");		
		if ( mBrowserAcrtivity_ != null && mChildWebViews_ != null && mChildWebViews_.size() > 0){

			// Activate the script interface now
			CuemeWebView mainWebview = getWebView(null);
			// From here on the main webview's script interface is active; until now it has waited
			// for the IM.
			mainWebview.setCuemeReady(true);
			
			mBrowserAcrtivity_.runOnUiThread(new Runnable(){
				
				public void run() {
						
					// Restore runs once, since the finally below clears the saved data even after
					// a failure.
					if ( mRestoreData_ != null){
						try{
							JSONObject childViews = mRestoreData_.optJSONObject("childViews");
							if (childViews != null){
								
								Iterator<String> iter = childViews.keys();
								while ( iter.hasNext()){
							
									String viewName = iter.next();
									JSONObject viewDetails = childViews.getJSONObject(viewName);
									CuemeWebView childView;
									// The saved main entry reuses the existing main webview
									// instead of building a second one.
									if ( viewName.equals(CuemeWebView.MAIN_WEBVIEW_NAME)){
										childView = getWebView(null);
									}else{
										childView = new CuemeWebView(viewName, mActivityContext_, 
																	BrowserViewComponent.this,
																	mBrowserAcrtivity_, mAppContext_,
																	mLogger_, mTargetJSONMode_, false, null);
										
										childView.setCuemeReady(true);
										childView.setDOMEvents(mDomEvents_);	
										
										mLogger_.debug("Bringing the Child Window : %s to the foreground.", viewName);
										changeBrowserView(childView.getWebView());
										mChildWebViews_.put(viewName, childView);
										// Each rebuilt child becomes the foreground window in
										// turn, so the last one the JSONObject iterator returns
										// ends up in front, and org.json does not promise key
										// order.
										mCurrentViewId_ = viewName;
									}
									
									// Restore individual windows with urls
									childView.setTargetJsonMode(viewDetails.optBoolean("targetJSONMode"));			
									if (viewDetails.has("curPageUrl"))
										childView.setUrl(viewDetails.optString("curPageUrl"));
									
									mLogger_.debug("startChild: webview");
									try{
										// Waits 100 ms on the UI thread between windows.
										Thread.sleep(100);
									}catch (Exception ex){}
								}
							}
								
							
							
						} catch (Exception ex){
							mLogger_.error(ex);
						} finally{
							mRestoreData_ = null;
						}						
					}
				}				
			});
			mLogger_.debug("BrowserViewComponent : imReady() : setCuemeReady() raised.");
		}else{
			mLogger_.error("BrowserViewComponent : imReady() : Activity/Webview is not available, it looks like activity is already closed.");
		}
	}


	@Override
	public int processMessage(Object pMessage) {
		
		mLogger_.debug("BrowserViewComponent : processMessage() : begin");
		try {
			IMEvent message = (IMEvent) pMessage;
			doProcessEvent(message);
		} catch (Exception ex) {
			mLogger_.error("BrowserViewComponent : processMessage() : exception  : %s ", ex);
			mLogger_.error(ex);
		}
		mLogger_.debug("BrowserViewComponent : processMessage() : end");
		return 0;
	}
	
	
	/**
	 * Returns logger instance
	*/
	public Logger getLogger(String category) {		
		// Returns null until initialize has set the app context.
		Logger logger = null;		
		if ( mAppContext_ != null ){			
			logger =  mAppContext_.getLogger(category);
		}		
		return logger;		
	}
	
	
	private void doExecuteScript(String eventTarget, String viewId, String derivedTarget, Object data, boolean isSecure){
		
		// An unknown view id silently drops the script; null selects the main webview.
		CuemeWebView webview = getWebView(viewId);
		if (webview  != null){
			webview.executeScript(eventTarget, derivedTarget, data, isSecure);
		}		
	}
	
	private void doGetField(String eventTarget, String viewId, String derivedTarget){
		
		// The webview answers the read with the original event target.
		CuemeWebView webview = getWebView(viewId);
		if (webview  != null){
			webview.getField(eventTarget, derivedTarget);
		}
	}
	
	private void doSetField(String eventTarget, String viewId, String derivedTarget, String value){
		// As with the read, an unknown view id means the value is dropped with no response.
		CuemeWebView webview = getWebView(viewId);
		if (webview  != null){
			webview.setField(eventTarget, derivedTarget, value);
		}
	}
	
	protected void onProgressChanged(String url,final int progress){
		// Forwards page load progress to the UI; it assumes a UI is set.
		mParentView_.pageLoadProgress(url, progress);
	}
	
	protected void processSCXML(String url, String cuemeState){
		// Lets a webview hand an SCXML document URL and its state to the IM.
		mIMHandler_.processSCXML(url, cuemeState);
	}
	
	protected void processState(String doc){
		 // Passes a state document from a webview to the IM as is.
		 mIMHandler_.processState(doc);
	}
	
	/**
	 * Returns the init data passed to the web page.
	 * 
	 * @return
	 */
	
	protected JSONObject getInitData(){
		// org.json removes a key whose value is null in put, so a missing token, info or launch
		// parameter is simply absent from the result.
		JSONObject initData = new JSONObject();
		try{
			initData.put("authToken", mAuthToken_);
			initData.put("authInfo", mAuthInfo_);	
			initData.put("cuemeInfo", mCuemeInfo_);
			initData.put("launchParams", mAppLaunchParams_);
			initData.put("isJSONMode", mTargetJSONMode_);
			
		}catch(JSONException e){
			mLogger_.error(e);
		}
		
		return initData;
	}
	
	public void onApplicationBackground() throws Exception{
		mLogger_.debug("onApplicationBackground :: BrowserViewComponent ");
		// Only forwarded once an activity is registered; otherwise nothing happens.
		if ( mBrowserAcrtivity_ != null ){
			mBrowserAcrtivity_.onApplicationBackground();
		}
	}
	
		
	public void onApplicationForeground() throws Exception{	
		
		mLogger_.debug("onApplicationForeground :: BrowserViewComponent ");				
		// Same as the background case: nothing happens without a registered activity.
		if ( mBrowserAcrtivity_ != null){
			mBrowserAcrtivity_.onApplicationForeground();		
		}
	}
	
	/** 
	 * Save component and its sub component state details, then release the
	 * resources held by the component.
	 */
	
	public JSONObject onSaveState() throws Exception{
		
		// Collects help data, per-window state, base, target mode, current view and launch
		// parameters, then runs cleanup, so the component must be restored before it is used
		// again.
		mLogger_.debug("BrowserViewComponent : onSaveState() : start");
		
		JSONObject data = new JSONObject();		
		if (mHelpTable_ != null && mHelpTable_.size() > 0){
			JSONObject helpData = new JSONObject();
			
			for (String key : mHelpTable_.keySet()){
				helpData.put(key, mHelpTable_.get(key));
			}
			data.put("helpData", helpData);
		}
		
		if ( mChildWebViews_ != null && mChildWebViews_.size() > 0){
			JSONObject childViews = new JSONObject();
			
			for ( String key : mChildWebViews_.keySet()){
				// Each window saves its own state under its view id, and imReady later rebuilds
				// each window from that key.
				childViews.put(key, mChildWebViews_.get(key).getStateInfo());
			}
			data.put("childViews", childViews);
		}
			
		data.put("base", mBase_);
		data.put("targetJSONMode", mTargetJSONMode_);
		// A null current view id is dropped by put, so on restore optString gives "", which
		// showWindow treats as blank and so as the main window.
		data.put("currentViewId", mCurrentViewId_);
		data.put("appLaunchParams", mAppLaunchParams_);	
	
		if ( mBrowserAcrtivity_ != null){
			data.put("browserActivity", mBrowserAcrtivity_.onSaveState());
		}

		// Runs only after the activity state has been saved into the result, since cleanup
		// finishes the activity.
		cleanup();
		mLogger_.debug("BrowserViewComponent : onSaveState() : end: %s", data);
		return data;
	}
	
	public boolean onRestoreState(Hashtable<String, Object> config, JSONObject stateInfo) throws Exception{
		
		// initialize runs first, starting the activity and the main webview, and then the saved
		// fields overwrite the fresh ones; child windows are rebuilt later in imReady from
		// mRestoreData_.
		initialize(config);
		mLogger_.debug("BrowserViewComponent : onRestoreState() : start: %s", stateInfo);
		mRestoreData_ = stateInfo;		
		mBase_ = stateInfo.optString("base");
		mCurrentViewId_ = stateInfo.optString("currentViewId");
		// The main webview was already built with the old mode during initialize; imReady applies
		// each saved window's own mode.
		mTargetJSONMode_ = stateInfo.optBoolean("targetJSONMode");
		mAppLaunchParams_ = stateInfo.optString("appLaunchParams");
		JSONObject helpData = stateInfo.optJSONObject("helpData");
		if ( helpData != null){
			Iterator<?> iter = helpData.keys();
			
			String key = null;
			while ( iter.hasNext()){
				key = (String) iter.next();
				// Help entries keep their saved resolved URLs as keys, so removeHelp still matches
				// them.
				mHelpTable_.put(key, helpData.optString(key));
			}
				
		}
		
		// Restore the activity state
		if ( mBrowserAcrtivity_ != null){
			// The activity gets its saved part only when initialize's wait ended with an activity.
			mBrowserAcrtivity_.onRestoreState(stateInfo.optJSONObject("browserActivity"));
		}
		
		// Child windows are restored in imReady()
		mLogger_.debug("BrowserViewComponent : onRestoreState() : end");
		return true;
	}

	@Override
	public void onContainerBackground() throws Exception {
		// Background and foreground calls for the container only log here.
		mLogger_.debug(" BrowserViewComponent : onContainerBackground : inside");
	}

	@Override
	public void onContainerForeground() throws Exception {
		mLogger_.debug(" BrowserViewComponent : onContainerForeground : inside");
	}

	/**
	 * This method is used to return the status of system setting in mobile. Whether system settings
	 * for haptic feedback is enabled or not. 
	 * 
	 */
	public boolean isHapticFeebbackSupported(){
		// Filled on the UI thread by initializeContext, so it reads false until that check has
		// run.
		return isHapticSupported_;
	}
		
	/**
	 * This method is used to return the status of system setting in mobile. Whether system settings
	 * for sound effects is enabled or not.
	 * 
	 * @return
	 */
	
	public boolean isSoundEffectSupported(){
		// Needs the setting on and an audio manager; the manager is fetched only when the setting
		// is on.
		return (isAcousticSupported_ && mAudioManager_ != null);
	}
	
	/**
	 * Play audio feedback on mobile, if system setting is enabled for sound effects
	 * 
	 * 
	 * @param type
	 * @throws Exception
	 */
	
	public void playSound(String type) throws Exception{
		
		// Checks run in this order: empty type, sound disabled, then type; "click" and "tap",
		// trimmed and ignoring case, both play FX_KEY_CLICK.
		if (type == null || type.trim().equals("")){
			throw new Exception("Invalid sound type null/empty.");
		}
		
		if ( !isSoundEffectSupported()){
			throw new Exception("SoundEffects is disabled.");
		}
		
		if ( !type.trim().equalsIgnoreCase("click") &&
			 !type.trim().equalsIgnoreCase("tap")){
			throw new Exception("Unsupported sound type. " + type);
		}
			
		mAudioManager_.playSoundEffect(AudioManager.FX_KEY_CLICK);
		
	}
	
	/**
	 * Play haptic effect on mobile, if system setting is enabled
	 * 
	 * @param view
	 * @param makeFeedback
	 * @throws Exception
	 */
		
	
	public void playHaptic(View view, String makeFeedback) throws Exception{
		
		// After checking the arguments and the system setting, maps trimmed, case-insensitive
		// names: tap, click and keyboardTap give KEYBOARD_TAP; longTap and longPress give
		// LONG_PRESS; virtualKey gives VIRTUAL_KEY; any other name throws.
		if ( makeFeedback == null || makeFeedback.trim().equals("")){
			throw new Exception("Invalid sound type null/empty.");
		}
		
		if ( view == null){
			throw new Exception("Invalid target view.");
		}
			
		if (!isHapticFeebbackSupported()){
			throw new Exception("System Haptic feedback is not enabled.");
		}
		
		// Start haptic if supported. KEYBOARD_TAP ~ TextView Tap.
		if ((makeFeedback != null) && (makeFeedback.trim().equalsIgnoreCase("tap") || makeFeedback.trim().equalsIgnoreCase("click")|| makeFeedback.trim().equalsIgnoreCase("keyboardTap"))) {
			view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
		
		} else if (makeFeedback != null && (makeFeedback.trim().equalsIgnoreCase("longTap") || makeFeedback.trim().equalsIgnoreCase("longPress")) ) {
				view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		
		}else if (makeFeedback != null && ( makeFeedback.trim().equalsIgnoreCase("virtualKey"))) {
			
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}else{
			throw new Exception("Unsupported haptic feedback type.");
		}
	}
		
	/**
	 * Incoming event names must match these constants exactly, since valueOf is case-sensitive; a
	 * constant with no case in doProcessEvent ends up in its default branch.
	 */
	private enum InEventName {
		start,
		setOrientation,
		enableButton,
		disableButton,
		log,
		logoutWorkbench,
		getDeviceParam,
		getDeviceID,
		getDevicePhoneNumber,
		showWorkbench,
		removeHelp,
		addHelp,
		execute,
		setFields,
		setField,
		getField,
		help,
		message,
		UIEvent,
		getCuemeInfo,
		openWindow,
		closeWindow,
		showWindow, // target is the window name
		useJsonTargetMode, // Boolean.valueOf('false')
		useView,
		getView,
		syncWebviewCookies, // url
		addHttpCookies, // 'value' : {'url' : 'urlString', 'cookies' : []}
		clearCache, // all cache
		/**
		 * Sentinel that get returns for an unknown or null name.
		 */
		NONE;
		
		/**
		 * valueOf throws for an unknown name and NullPointerException for null, and both are
		 * turned into NONE.
		 */
		public static InEventName get(String event) {
			InEventName eventName = NONE;	
			try {
				eventName = InEventName.valueOf(event);
			} catch (Exception ex) {
				eventName = NONE;
			}
			return eventName;
		}
	}
}
