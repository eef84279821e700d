/*
 * Turns incoming hub events into Android system actions: launching apps or URLs, sharing links or
 * files, composing email or SMS, setting, showing or dismissing alarms, printing PDFs or images,
 * opening settings screens, and opening or closing custom browser tabs. handleEvent only puts each
 * event on a MessageQueue built around this instance; processMessage, the MessageProcessor hook,
 * unwraps queued objects and calls doProcessEvent, which switches on the event name and runs one
 * helper. Each handled case reports back through imHandler with a success or fail event under the
 * source id 'x-launchapp', except closeBrowser, which only logs. init must run first, since it
 * sets appContext, logger and the queue. File features stage bytes in a file-provider folder that
 * init and unInit both empty.
 */
package com.cydara.mmi.launchapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.TypedValue;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.launchapp.helper.BitmapPrinter;
import com.cydara.mmi.launchapp.helper.CustomTabHelper;
import com.cydara.mmi.launchapp.print.StreamPrintAdapter;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the IM component and the queue's processor; init passes this same instance to its
 * own MessageQueue. State is shared through imHandler, appContext, logger and the lazily built
 * customTabHelper.
 */
public class MinoVel implements IIMComponent, MessageProcessor {

    /**
     * Numeric values accepted in a print request's 'scale' field. print maps NONE and FILL to the
     * literals 0 and 2, and FIT to BitmapPrinter.SCALE_MODE_FIT. Any other number matches no
     * branch, so no scale mode is set.
     */
    private static final int SCALE_MODE_NONE = 0;
    private static final int SCALE_MODE_FIT = 1;
    private static final int SCALE_MODE_FILL = 2;
    
    /**
     * Stays null until init assigns it from appContext, so every method here that logs depends on
     * init having run first.
     */
    Logger logger = null;

    /**
     * Passed to appContext.getLogger in init to pick this component's logger. It is not used to
     * build any intent.
     */
    private static final String PACKAGE_NAME = "com.cydara.mmi.launchapp";

    /**
     * Outgoing event names come in success/fail pairs, one pair per feature. Launch and share
     * replies use the request data text as the event target; the other cases use the incoming
     * event's target.
     */
    private static final String DID_LAUNCH_SUCCESS = "didLaunchSuccess";

    // launchApp failed, launched url is passed as target parameter
    private static final String DID_LAUNCH_FAIL = "didLaunchFail";

    private static final String SHARE_SUCCESS = "shareSuccess";
    private static final String SHARE_FAIL = "shareFail";

    private static final String ADD_CONTACT_SUCCESS = "addContactSuccess";
    private static final String ADD_CONTACT_FAIL = "addContactFail";

    private static final String SET_ALARM_SUCCESS = "setAlarmSuccess";
    private static final String SET_ALARM_FAIL = "setAlarmFail";

    private static final String SHOW_ALARM_SUCCESS = "showAlarmSuccess";
    private static final String SHOW_ALARM_FAIL = "showAlarmFail";

    private static final String DELETE_ALARM_SUCCESS = "deleteAlarmSuccess";
    private static final String DELETE_ALARM_FAIL = "deleteAlarmFail";

    private static final String EMAIL_SUCCESS = "emailSuccess";
    private static final String EMAIL_FAIL = "emailFail";

    private static final String SMS_SUCCESS = "smsSuccess";
    private static final String SMS_FAIL = "smsFail";

    private static final String PRINT_SUCCESS = "printSuccess";
    private static final String PRINT_FAIL = "printFail";

    private static final String OPEN_APP_SETTINGS_SUCCESS = "openAppSettingsSuccess";
    private static final String OPEN_APP_SETTINGS_FAIL = "openAppSettingsFail";

    private static final String OPEN_DEVICE_SETTINGS_SUCCESS = "openDeviceSettingsSuccess";
    private static final String OPEN_DEVICE_SETTINGS_FAIL = "openDeviceSettingsFail";

    private static final String OPEN_BROWSER_SUCCESS = "openBrowserSuccess";
    private static final String OPEN_BROWSER_FAIL = "openBrowserFail";
    
    private static final String BROWSER_CLOSED = "browserClosed";
    
    private static final String CLOSE_BROWSER_SUCCESS = "closeBrowserSuccess";
    private static final String CLOSE_BROWSER_FAIL = "closeBrowserFail";
    
    /**
     * Sent with the JSONArray that getLaunchSupport builds as data, or with the exception or error
     * message when building it fails.
     */
    private static final String GET_LAUNCH_SUPPORT_RESPONSE = "getLaunchSupportResponse";
    private static final String GET_LAUNCH_SUPPORT_ERROR = "getLaunchSupportError";

    /**
     * Source id attached to every event this component emits, through getSourceId in sendEvent and
     * in each direct addEvent call.
     */
    private static String SOURCE_ID = "x-launchapp";

    /**
     * Request codes passed to Application.startActivityForResult together with a callback object:
     * app settings, device settings, open browser and close browser. The four values are distinct.
     * The two settings codes are package-visible rather than private.
     */
    static int APP_SETTINGS_REQUEST_CODE = 1001;
    static int DEVICE_SETTINGS_REQUEST_CODE = 2001;
    private static int BROWSER_REQUEST_CODE = 3001;
    private static int CLOSE_BROWSER_REQUEST_CODE = 3002;

    /**
     * Set by setIMHandler. sendEvent and every direct addEvent call dereference it, so it must be
     * set before the first event is processed.
     */
    private IM imHandler;
    /**
     * Taken from init's Hashtable under 'appContext'. It supplies the logger and readFile, which
     * is used for 'src' URIs in email, share, print and alarm ringtones.
     */
    private IApplicationContext appContext;
    /**
     * Created and started in init and stopped in unInit. handleEvent puts every incoming event on
     * it.
     */
    private MessageQueue messageQueue;
    
    // Property key holding the file provider authority.
    private static String FILE_PROVIDER_AUTHORITY_KEY = "file.provider.authority";

    // Property key holding the folder name used for the file provider.
    private static String FILE_PROVIDER_PATH_KEY = "file.provider.authority.path";

    // Grouped supported imaged types when converting them into PDF files.
    private static List SUPPORTED_IMAGE_TYPES = new ArrayList();
    
    /**
     * Built on the first openBrowser call with the context current at that moment, then reused for
     * every later call.
     */
    private CustomTabHelper customTabHelper = null;

    static {
        // add most commonly used image types.
        SUPPORTED_IMAGE_TYPES.add("image/png");
        // Matching uses List.contains, which is exact and case-sensitive. Only these lowercase
        // strings count as images for sendEmail's PDF conversion and print's content-type check.
        // For example, 'image/JPEG' or 'image/jpg' do not match here, although print still falls
        // back to the file extension.
        SUPPORTED_IMAGE_TYPES.add("image/gif");
        SUPPORTED_IMAGE_TYPES.add("image/jpeg");
        SUPPORTED_IMAGE_TYPES.add("image/bmp");
    }

    /**
     * Incoming event names. A constant's name must equal the event's type string exactly, because
     * get uses valueOf. Names that have no case in doProcessEvent's switch end in its default
     * branch and are only logged.
     */
    static enum InEventName {
        launch,
        share,
        addContact,
        setAlarm,
        showAlarm,
        deleteAlarm,
        snoozeAlarm,
        email,
        sms,
        print,
        openAppSettings,
        openDeviceSettings,
        openBrowser,
        closeBrowser,
        getLaunchSupport,
        NONE;

        /**
         * valueOf is case-sensitive. It throws IllegalArgumentException for an unknown name and
         * NullPointerException for null. Both are caught and mapped to NONE, so 'Launch', 'LAUNCH'
         * or null all yield NONE.
         */
        static InEventName get(String name) {
            InEventName eventName;
            try {
                eventName = valueOf(name);
            }
            catch (Exception ex) {
                eventName = NONE;
            }

            return eventName;
        }
    };

	/**
	 * Error value that carries a numeric code, a short machine key and a readable description. It
	 * is rendered as JSON for fail event data, as the settings cases do.
	 */
	static class MinoVelException
		extends Exception
	{
		private static final long serialVersionUID = 1L;

		private static String errorCodeKey = "errorCode";
		private static String errorMessageKey = "errorMessage";
		private static String errorDescriptionKey = "errorDescription";

		public final int errorCode;
		public final String errorMessage;
		public final String errorDescription;

		public MinoVelException(int errorCode, String errorMessage, String errorDescription, Throwable cause)
		{
			// The description doubles as the Throwable message, so getMessage() returns
			// errorDescription and the cause is kept for stack traces.
			super(errorDescription, cause);
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
			this.errorDescription = errorDescription;
		}

		/**
		 * Builds an instance with no cause. The shared instances in General are made this way.
		 */
		static MinoVelException create(int errorCode, String errorMessage, String errorDescription)
		{
			return new MinoVelException(errorCode, errorMessage, errorDescription, null);
		}

		/**
		 * putOpt leaves out a key whose value is null, so a null message or description is simply
		 * absent from the object. Any JSONException is swallowed, and because the object exists
		 * before the try, the method returns an object in every case, possibly with fewer keys.
		 */
		public JSONObject toJson()
		{
			JSONObject json = new JSONObject();
			try
			{
				json.putOpt(MinoVelException.errorCodeKey, this.errorCode);
				json.putOpt(MinoVelException.errorMessageKey, this.errorMessage);
				json.putOpt(MinoVelException.errorDescriptionKey, this.errorDescription);
			}
			catch (Exception e)
			{}

			return json;
		}

		/**
		 * Works like toJson() except that a non-null newErrorDescription replaces the stored
		 * description. For example, SHOW_APP_SETTINGS_ERROR.toJson("No activity") gives
		 * {errorCode:1005, errorMessage:"settings_error", errorDescription:"No activity"}. Passing
		 * null keeps "show app settings error".
		 */
		public JSONObject toJson(String newErrorDescription)
		{
			JSONObject json = new JSONObject();
			try
			{
				json.putOpt(MinoVelException.errorCodeKey, this.errorCode);
				json.putOpt(MinoVelException.errorMessageKey, this.errorMessage);
				json.putOpt(MinoVelException.errorDescriptionKey,
						(newErrorDescription == null) ? this.errorDescription : newErrorDescription
						);
			}
			catch (Exception e)
			{}

			return json;
		}

		/**
		 * Adds a 'request' object only when eventName is non-null. String and JSONObject data keep
		 * their type, and any other object is stored as text through concatenation, so Integer 5
		 * becomes "5". Null eventData leaves the eventData key out, giving {eventName:…} alone.
		 */
		public JSONObject toJson(String newErrorDescription, String eventName, Object eventData)
		{
			JSONObject json = this.toJson(newErrorDescription);

			try
			{
				if (null != eventName)
				{
					JSONObject event = new JSONObject();
					event.putOpt("eventName", eventName);
					if (eventData != null)
					{
						if (eventData instanceof String)
						{
							event.putOpt("eventData", (String) eventData);
						}
						else if (eventData instanceof JSONObject)
						{
							event.putOpt("eventData", (JSONObject) eventData);
						}
						else
						{
							event.putOpt("eventData", "" + eventData);
						}
					}

					json.putOpt("request", event);
				}
			}
			catch (Exception e)
			{}

			return json;
		}

		public String toJsonString()
		{
			return this.toJson().toString();
		}

		@Override
		public String toString()
		{
			// Shows only the JSON form, so logging an instance prints the code, key and
			// description but never the cause.
			return "MinoVelException: " + this.toJsonString();
		}

		/**
		 * Pre-built error values shared by every caller. Since one instance is reused, callers
		 * change only the description, through toJson(String). Codes are 1000 to 1006, plus 8888
		 * and 9999. The two settings errors share the key 'settings_error' and differ only by code
		 * and description.
		 */
		static final class General
		{
			public static final MinoVelException INVALID_EVENT_TARGET = MinoVelException.create(1000, "invalid_event_target", "Invalid event target");
			public static final MinoVelException INVALID_EVENT_DATA = MinoVelException.create(1001, "invalid_event_data", "Invalid event data.");
			public static final MinoVelException SDK_ERROR = MinoVelException.create(1002, "sdk_error", "SDK error.");
			public static final MinoVelException PRINT_ERROR = MinoVelException.create(1003, "print_error", "print error");
			public static final MinoVelException EMAIL_ERROR = MinoVelException.create(1004, "email_error", "Email error.");
			public static final MinoVelException SHOW_APP_SETTINGS_ERROR = MinoVelException.create(1005, "settings_error", "show app settings error");
			public static final MinoVelException SHOW_DEVICE_SETTINGS_ERROR = MinoVelException.create(1006, "settings_error", "show device settings error");
			public static final MinoVelException PERMISSIONS_ERROR = MinoVelException.create(8888, "permission_error", "User denied requested permissions.");
			public static final MinoVelException UNKNOWN_ERROR = MinoVelException.create(9999, "unknown_error", "unknown error.");
		}
	}

    /**
     * Shorthand for imHandler.addEvent with this component's source id. Data may be a String, a
     * JSONObject or a JSONArray, depending on the caller.
     */
    final void sendEvent(String event, String target, Object data) {
        imHandler.addEvent(getSourceId(), event, target, data);
    }
    
    /**
     * On API 21 and later it reads the framework colorAccent attribute. Below that it looks up an
     * attribute named 'colorAccent' in the app's package, and getIdentifier returns 0 when no such
     * attribute is declared. The current theme resolves the attribute with reference-following on.
     * TypedValue.data is returned as a packed ARGB int, and it keeps its initial 0 if nothing
     * resolves.
     */
    private static int getAccentColor(Context context) {
    	int attr = -1;
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		attr = android.R.attr.colorAccent;
    	}else {
    		Resources resources = context.getResources();
	    	String packageName = context.getPackageName();
	    	attr = resources.getIdentifier("colorAccent", "attr", packageName);    	
    	}
    	
    	TypedValue typedValue = new TypedValue();
    	Resources.Theme theme = context.getTheme();
    	theme.resolveAttribute(attr, typedValue, true);
    	return typedValue.data;
    }

    /**
     * Treats a value as JSON when it already is a JSONObject or JSONArray, or when its text starts
     * and ends with matching braces or brackets. Nothing is parsed, so "{x}" passes here and fails
     * later in the JSONObject constructor. Text with leading spaces, such as " {..}", does not
     * pass. Null returns false.
     */
    private static boolean isJsonPayload(Object dataObj){
        boolean jsonPayload = false;
        if(dataObj != null){
            if((dataObj instanceof JSONObject)||(dataObj instanceof JSONArray)){
                jsonPayload = true;
            }else{
                String dataString = null;
                if(dataObj instanceof String){
                    dataString = (String)dataObj;
                }else{
                    dataString = dataObj.toString();
                }
                if((dataString.startsWith("{") && dataString.endsWith("}"))||
                        (dataString.startsWith("[") && dataString.endsWith("]"))){
                    jsonPayload = true;
                }
            }
        }

        return jsonPayload;
    }

    // Restriction checks are not implemented; nothing is restricted.
    private static boolean isRestricted() {
    	return false;
    }
    
    /**
     * Asks the custom-tab management activity to close the tab registered under targetName, by
     * starting it with closeRequest extras. CLEAR_TOP with SINGLE_TOP brings an existing instance
     * forward instead of stacking a new one. The method returns true once the request has started.
     * No success event is sent here. Class.forName throws ClassNotFoundException if that activity
     * class is absent.
     */
    private boolean closeBrowser(String targetName) throws Exception {
    	logger.debug("MinoVel : closeBrowser() : begin");
    	Activity currentActivity = Application.getContext();
        Intent closeBrowserIntent = new Intent(currentActivity, Class.forName("com.cydara.mmi.gui.CustomTabManagementActivity"));
        closeBrowserIntent.putExtra("closeRequest", true);
        closeBrowserIntent.putExtra("closeRequestTargetName", targetName);
        closeBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
    	// close the browser.
        Application.startActivityForResult(closeBrowserIntent, CLOSE_BROWSER_REQUEST_CODE, 
				new CloseBrowserResultCallback(this));    	
    	logger.debug("MinoVel : closeBrowser() : end");
    	return true;
    }

    /**
     * Starts an activity for either an 'intent:' URI or any other URI string, and returns true
     * once startActivity returns. Blank input throws, so the launch case replies didLaunchFail. If
     * startActivity finds no handler it throws ActivityNotFoundException, and the caller reports
     * that the same way.
     */
    private boolean launchUri(String launchUri, Context currentContext) throws Exception {
        boolean success = false;
        logger.debug("MinoVel : launchApp() :  begin : url=" + launchUri);
        if (launchUri == null || launchUri.trim().equals("")) {
            logger.error("MinoVel : launchApp() : Invalid launchUri=%s", launchUri);
            throw new Exception("Invalid launchUrl : " + launchUri);
        }
        if (launchUri.trim().startsWith("intent:")) {
            logger.debug("MinoVel : launchApp() :  launching intent url...");
            // parseUri decodes the action, data, categories and extras from the string, and throws
            // URISyntaxException when the string is malformed. The caller catches that exception.
            Intent intent = Intent.parseUri(launchUri, Intent.URI_INTENT_SCHEME);
            if (intent != null) {
                // The page names what to open, not which component opens it.
                intent.setComponent(null);
                intent.setSelector(null);
                currentContext.startActivity(intent);
                success = true;
            }
            logger.debug("MinoVel : launchApp() :  launching intent url...done");
        } else {
            logger.debug("MinoVel : launchApp() :  launching url...");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(launchUri));
            currentContext.startActivity(intent);
            success = true;
            logger.debug("MinoVel : launchApp() :  launching url...done");
        }
        logger.debug("MinoVel : launchApp() :  end");
        return success;
    }

    /**
     * Validates the request, builds a custom-tab intent with toolbar options and hands it, nested
     * as an extra, to the custom-tab management activity for a result. openBrowserSuccess is sent
     * as soon as that activity has been started, not when the page loads. Any exception from
     * validation or class lookup reaches the openBrowser case, which replies openBrowserFail.
     */
    private boolean openBrowser(String targetName, JSONObject openBrowserData) throws Exception{
    	logger.debug("MinoVel : openBrowser() : begin");
    	
    	// 1. ensure mandatory arguments.
    	String url = null;
    	url = openBrowserData.optString("url", null);
    	if(url == null || url.trim().length() == 0)
    		throw new Exception("Invalid url empty/null.");

    	url = url.trim();
    	logger.debug("MinoVel : openBrowser() : url=" + url);
    	if(!(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
    		throw new Exception("Invalid url. Url must be a valid HTTP(S) url.");
    	}
    	
    	JSONObject toolbar = null;
    	toolbar = openBrowserData.optJSONObject("toolbar");
    	// A missing toolbar object falls back to an empty one, so showTitle defaults to false and
    	// backgroundColor to null, which selects the theme accent color.
    	toolbar = toolbar!=null?toolbar:new JSONObject();
    	boolean showTitle = toolbar.optBoolean("showTitle", false);
    	String backgroundColor = toolbar.optString("backgroundColor", null);
    	
    	// 2. create custom tab builder.
    	Context context = Application.getContext();
    	if(this.customTabHelper == null){
    		this.customTabHelper = new CustomTabHelper(context, this.logger);
    	}
        Uri urlUri = Uri.parse(url);
        CustomTabsIntent.Builder intentBuilder = this.customTabHelper.createTabBuilder(urlUri);

        // 3. Update builder with params
        intentBuilder.setShowTitle(showTitle);
        // Color.parseColor accepts forms such as '#RRGGBB' and '#AARRGGBB' and a set of color
        // names. An unknown string throws IllegalArgumentException, which is logged, and the
        // builder keeps its default color, so a bad color never fails the request.
        if(backgroundColor != null){
            try {
                int backgroundColorValue = Color.parseColor(backgroundColor);
                intentBuilder.setToolbarColor(backgroundColorValue);
            } catch (Exception exception) {
                // error setting custom color from CSS.
                logger.error("MinoVel : openBrowser() : setting custom background color failed : exception " + exception.toString());
            } catch (Error error) {
                // error setting custom color from CSS.
                logger.error("MinoVel : openBrowser() : setting custom background color failed : error " + error.toString());
            }
        }else {
            // fall back to the app theme accent color.
            try {
            	// Errors as well as exceptions are caught around the theme lookup, so a failure to
            	// resolve the accent color cannot abort the open.
            	int backgroundColorValue = getAccentColor(context);
                intentBuilder.setToolbarColor(backgroundColorValue);            	        
            } catch (Exception exception) {
                logger.error("MinoVel : openBrowser() : setting default app theme background color failed : exception " + exception.toString());
            } catch (Error error) {
                logger.error("MinoVel : openBrowser() : setting default app theme background color failed : error " + error.toString());
            }        	
        }
        
        // The built intent is pinned to one fixed browser package and given the URL as data before
        // it is nested as a Parcelable extra for the management activity.
        CustomTabsIntent customTabsIntent = intentBuilder.build();
        final Intent customTabIntent = customTabsIntent.intent;
        customTabIntent.setPackage("com.android.chrome");
        customTabIntent.setData(urlUri);
        
        // The management activity receives the tab intent together with openRequest and
        // targetName. targetName is the same value that closeBrowser later sends as
        // closeRequestTargetName.
        Intent customTabsManagementActivityIntent = new Intent(context, Class.forName("com.cydara.mmi.gui.CustomTabManagementActivity"));
        customTabsManagementActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);        
        customTabsManagementActivityIntent.putExtra("customTabIntent", customTabIntent);
        customTabsManagementActivityIntent.putExtra("openRequest", true);
        customTabsManagementActivityIntent.putExtra("targetName", targetName);
        
        // The result is returned through OpenBrowserResultCallback under BROWSER_REQUEST_CODE.
        Application.startActivityForResult(customTabsManagementActivityIntent, BROWSER_REQUEST_CODE, 
				new OpenBrowserResultCallback(this));
        sendEvent(OPEN_BROWSER_SUCCESS, targetName, "success");
    	return true;
    }

    /**
     * Builds an ACTION_SEND_MULTIPLE email intent from the JSON fields, stages each attachment as
     * a file in the provider folder, and opens a chooser with their content URIs.
     * ignoreAttachmentErrors defaults to true, so attachment failures are logged and that
     * attachment is skipped. Setting it to false makes the first failure abort the whole email
     * with that exception, which the email case reports as emailFail.
     */
    private boolean sendEmail(JSONObject input) throws Exception {
        logger.debug("MinoVel : sendEmail() : begin");
        
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // message/rfc822 limits the chooser to mail-capable handlers. In html mode this type is
        // later replaced with text/html.
        intent.setType("message/rfc822");

        boolean ignoreAttachmentsError = input.optBoolean("ignoreAttachmentErrors", true);

        // Each recipient list becomes a String array. optString turns non-string entries into
        // their text, so a number 42 becomes "42". A missing or empty array leaves that extra
        // unset.
        JSONArray toArray = input.optJSONArray("to");
        if (toArray != null && toArray.length()>0) {
            String[] toTokens = new String[toArray.length()];
            for(int i=0; i<toArray.length(); i++) {
            	toTokens[i] = toArray.optString(i);
            }
            intent.putExtra(Intent.EXTRA_EMAIL, toTokens);
        }

        JSONArray ccArray = input.optJSONArray("cc");
        if (ccArray != null && ccArray.length()>0) {
            String[] ccTokens = new String[ccArray.length()];
            for(int i=0; i<ccArray.length(); i++) {
            	ccTokens[i] = ccArray.optString(i);
            }
            intent.putExtra(Intent.EXTRA_CC, ccTokens);
        }

        JSONArray bccArray = input.optJSONArray("bcc");
        if (bccArray != null && bccArray.length()>0) {
            String[] bccTokens = new String[bccArray.length()];
            for(int i=0; i<bccArray.length(); i++) {
            	bccTokens[i] = bccArray.optString(i);
            }
            intent.putExtra(Intent.EXTRA_BCC, bccTokens);
        }

        // optString without a fallback gives "" when 'subject' is missing, so the subject extra is
        // always present.
        intent.putExtra(Intent.EXTRA_SUBJECT , input.optString("subject"));

        String body = input.optString("body");
        boolean isHtml = input.optBoolean("html", false);
        // Html.fromHtml turns the markup into a Spanned, so the receiving app gets styled text
        // rather than raw tags. The type switch to text/html overrides message/rfc822.
        if (isHtml) {
            logger.debug("MinoVel : sendEmail() : setting body as html...");
            intent.setType("text/html");
            @SuppressWarnings("deprecation")
            Spanned htmlText = Html.fromHtml(body);
            logger.debug("MinoVel : sendEmail() : setting body as html...");
            intent.putExtra(Intent.EXTRA_TEXT, htmlText);
            logger.debug("MinoVel : sendEmail() : setting body as html...done");
        } else {
            logger.debug("MinoVel : sendEmail() : setting body as plain text...");
            intent.putExtra(Intent.EXTRA_TEXT, body);
            logger.debug("MinoVel : sendEmail() : setting body as plain text...");
        }

        // Attachments.
        JSONArray attachmentArray = input.optJSONArray("attachments");
        // Added as EXTRA_STREAM even when it is empty, that is, when there are no attachments or
        // every attachment failed under the ignore flag.
        ArrayList<Uri> attachmentUris = new ArrayList<Uri>();

        if (attachmentArray != null && attachmentArray.length()>0) {
            for(int i=0; i<attachmentArray.length(); i++) {
                JSONObject tmp = null;
                tmp = attachmentArray.optJSONObject(i);

                // Attachment workflow:
                // 1. Gets the provider folder.
                // 2. Reads the attachment data, inline base64 or from the MMI data URI.
                // 2.1 Converts the image into PDF if it is to be emailed as PDF.
                // 3. Saves the file onto the folder.
                // 4. Attaches it through the file provider.
                // 5. On error, throws unless the ignore attachment flag is set.
                try {
                    // Entries that are not objects make optJSONObject return null and are skipped
                    // silently.
                    if(tmp != null) {
                        String inputUriStr = tmp.optString("src", null);
                        String attachmentName = tmp.optString("fileName", null);
                        String inputContentType = tmp.optString("contentType", null);
                        String altName = tmp.optString("emailAs", null);
                        // fileName falls back to the last path segment of src. If neither is set
                        // the name stays null, unless emailAs supplies one later.
                        if(attachmentName == null)
                            attachmentName = getFileName(inputUriStr);
                        // Check for inline attachments. Atleast one is expected to be set.
                        boolean isInline = (inputUriStr != null && inputUriStr.trim().length() > 0)?false:true;
                        if(isInline) {
                            inputUriStr = tmp.optString("data");
                            isInline = (inputUriStr != null && inputUriStr.trim().length() > 0)?true:false;
                        }

                        Activity currentActivity = Application.getContext();

                        // The folder is looked up again for every attachment. It is null when the
                        // path property is absent or blank.
                        File providerFolder =  getFileProviderFolder();
                        logger.debug("MinoVel : sendEmail() : provider.folder = %s", providerFolder);

                        byte[] attachmentData = null;
                        if (isInline) {
                            String base64Content = inputUriStr;
                            // check for data uri
                            int dataIndex = base64Content.lastIndexOf(',');
                            if(dataIndex != -1) {
                                base64Content = base64Content.substring(dataIndex + 1);
                            }
                            attachmentData = Base64.decode(base64Content, Base64.DEFAULT);
                        } else {
                            if (inputUriStr != null && inputUriStr.trim().length() > 0) {
                                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                                // Files named by src are read through appContext.readFile into
                                // memory in 1 KB chunks, and the loop ends when read returns 0 or
                                // -1.
                                InputStream inStream = appContext.readFile(inputUriStr, null, logger);
                                byte[] buffer = new byte[1024];
                                int count;

                                while ((count = inStream.read(buffer)) > 0) {
                                    outStream.write(buffer, 0, count);
                                }
                                outStream.flush();
                                attachmentData = outStream.toByteArray();
                                outStream.close();
                            }
                        }

                        // emailAs renames the staged file, keeping only its last path segment. The
                        // image is rasterized into a one-page PDF only when the new name ends in
                        // '.pdf' or '.PDF' and contentType is one of SUPPORTED_IMAGE_TYPES. Any
                        // other content type, or none, is written unchanged under the .pdf name. A
                        // mixed-case ending such as '.Pdf' is not checked.
                        if(altName != null && altName.trim().length() > 0) {
                            attachmentName = getFileName(altName);
                            logger.debug("FileServiceComponent : sendEmail() :" +
                                    " emailAs=%s  input.contentType=%s", attachmentName, inputContentType );
                            if (attachmentName.trim().endsWith(".pdf") ||
                                    attachmentName.trim().endsWith(".PDF")) {
                                // check whether input is image that supports conversion to pdf
                                boolean convertImageToPdf = true;
                                if(inputContentType == null ||
                                        !SUPPORTED_IMAGE_TYPES.contains(inputContentType)){
                                    // input is pdf, skip conversion step and
                                    // save directly as pdf.
                                    convertImageToPdf = false;
                                }

                                if(convertImageToPdf){
                                    // input is image. convert to pdf.
                                    logger.debug("FileServiceComponent : sendEmail() :  converting image to pdf file...");
                                    // decodeByteArray returns null for bytes it cannot decode.
                                    // That null is turned into an exception here, so the ignore
                                    // flag decides whether the email still goes out.
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(attachmentData, 0, attachmentData.length);
                                    if(bitmap == null)
                                        throw new Exception("Invalid image file. Unable to decode the file.");
                                    byte[] pdfData = convertImageToPdf(bitmap);
                                    attachmentData = pdfData;
                                    logger.debug("FileServiceComponent : sendEmail() :  converting image to pdf file...done");
                                }else{
                                    logger.debug("FileServiceComponent : sendEmail() :  saving original pdf file as is.");
                                }
                            }
                        }

                        logger.debug("FileServiceComponent : sendEmail() :  saving onto content provider folder...");
                        // getProviderFile throws when the name would resolve outside the folder. A
                        // fileName given directly is used unchanged, so this check is what rejects
                        // a name such as '../x'.
                        File attachedFile = getProviderFile(providerFolder, attachmentName);
                        // An existing file with the same name is overwritten. Two attachments with
                        // the same name therefore both add a URI to the same file, which holds the
                        // last content written.
                        FileOutputStream fileWriter = new FileOutputStream(attachedFile);
                        fileWriter.write(attachmentData);
                        fileWriter.flush();
                        fileWriter.close();
                        logger.debug("FileServiceComponent : sendEmail() :  saving onto content provider folder...done");

                        // Without an authority the file is still written to the folder but no URI
                        // is added. An exception is raised only when errors are not ignored.
                        String authority = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY_KEY);
                        if(authority != null && authority.trim().length() > 0 ){
                            logger.debug("MinoVel : sendEmail() : attaching file : %s ...", attachedFile.getName());
                            attachmentUris.add(
                                    FileProvider.getUriForFile( currentActivity,
                                            authority, attachedFile ));
                            logger.debug("MinoVel : sendEmail() : attaching file : %s ...done", attachedFile.getName());
                        }else {
                            logger.error("MinoVel : doProcessEvent() : Failed to perform email attachment " +
                                    "as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
                            if(!ignoreAttachmentsError)
                                throw new Exception("Failed to perform email attachment " +
                                        "as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
                        }
                    }
                }catch(Exception exception) {
                    logger.error("MinoVel : doProcessEvent()#email : email attachment exception : %s", exception);
                    logger.error(exception);
                    // The original exception is rethrown when errors are not ignored, so its
                    // message becomes the emailFail data.
                    if(!ignoreAttachmentsError)
                        throw exception;
                }
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentUris);
        Activity currentActivity = Application.getContext();
        // createChooser wraps the intent, so the user picks the mail app each time. startActivity
        // is called on the Activity returned by Application.getContext.
        currentActivity.startActivity(Intent.createChooser(intent, "Compose email..."));
        logger.debug("MinoVel : sendEmail() : end");
        return true;
    }

    /**
     * Builds an intent from JSON fields. With 'package' it starts from that package's launch
     * intent, and otherwise from a new intent with 'action', which defaults to ACTION_VIEW. It
     * then layers on url, type, package or component, categories and extras. The method returns
     * true once startActivity returns, and exceptions propagate to the launch case.
     */
    private boolean launchAppFromJson(JSONObject data, Context currentContext) {
        logger.debug("MinoVel : launchAppJson()#check1 :  begin");
        String action = data.optString("action", Intent.ACTION_VIEW);
        String packageStr = data.optString("package", null);
        String type = data.optString("type", null);
        String url = data.optString("url", null);
        String component = data.optString("component", null);
        JSONArray categories = data.optJSONArray("category");
        JSONObject extras = data.optJSONObject("extras");

        Intent intent = (packageStr!=null)?
                currentContext.getPackageManager().getLaunchIntentForPackage(packageStr.trim()):
                new Intent(action);

        logger.debug("MinoVel : launchAppJson() :  intent=" + intent.toString());
        if (url != null && !url.trim().equals("")) {
            intent.setData(Uri.parse(url));
        }
        if (type != null && !type.trim().equals("")) {
            intent.setDataAndType(intent.getData(), type);
        }
        // The package restricts resolution to that app. A component is applied only together with
        // a package, and it must be a fully qualified class name, since ComponentName does not
        // expand a leading '.'.
        if (packageStr != null && !packageStr.trim().equals("")) {
            intent.setPackage(packageStr);
            if (component != null && !component.trim().equals("")) {
                intent.setComponent(new ComponentName(packageStr, component));
            }
        }

        if(categories != null && categories.length()>0) {
            for(int i=0; i<categories.length(); i++) {
                // Every entry is added as a category. Non-string entries are added as their text,
                // and missing entries are added as "".
                String entry = categories.optString(i, "");
                intent.addCategory(entry);
            }
        }

        if (extras != null) {
            Iterator<String> extrasIter = extras.keys();
            while (extrasIter.hasNext()) {
                String key = extrasIter.next();
                // Values are always put as strings, so a JSON number 5 reaches the receiving app
                // as the string "5".
                intent.putExtra(key, extras.optString(key, ""));
            }
        }
        logger.debug("MinoVel : launchAppJson():  starting activity...");
        currentContext.startActivity(intent);
        logger.debug("MinoVel : launchAppJson():  starting activity...done");
        logger.debug("MinoVel : launchAppJson():  end");
        return true;
    }
    
    /**
     * Draws the bitmap onto a single PDF page whose size in points equals the image size in
     * pixels, over a white fill, and returns the serialized document. An 800×600 image yields one
     * 800×600-point page. The finally block recycles the bitmap and closes the document in every
     * case, so the caller must not use the bitmap afterwards.
     */
    private byte[] convertImageToPdf(Bitmap imageBitmap) throws IOException {
        PdfDocument doc = null;
        Paint paint = null;
        try {
            doc = new PdfDocument();

            PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(imageBitmap.getWidth(), imageBitmap.getHeight(), 1).create();
            PdfDocument.Page page = doc.startPage(info);

            Canvas canvas = page.getCanvas();
            paint = new Paint();
            paint.setColor(Color.parseColor("#ffffff"));
            // drawPaint fills the whole page, so transparent areas of the image show white in the
            // PDF.
            canvas.drawPaint(paint);

            imageBitmap = Bitmap.createScaledBitmap(imageBitmap, imageBitmap.getWidth(), imageBitmap.getHeight(), true);

            paint.setColor(Color.BLACK);
            canvas.drawBitmap(imageBitmap, 0, 0, null);
            doc.finishPage(page);

            ByteArrayOutputStream docOutputStream = new ByteArrayOutputStream();
            doc.writeTo(docOutputStream);

            logger.debug("MinoVel : convertImageToPdf() : end");
            return docOutputStream.toByteArray();
        }catch(Exception exc) {
            logger.debug("MinoVel : convertImageToPdf() : exception " + exc);
            throw exc;
        }finally {
            if(imageBitmap != null)
                try{ imageBitmap.recycle();}catch(Exception exc){}
            if(paint != null)
                try{ paint.reset();}catch(Exception exc){}

            if(doc != null)
                try{ doc.close();}catch(Exception exc){}
            System.gc();
        }
    }
    
    /**
     * Parses a JSON array of {url} objects and asks the PackageManager which activities can handle
     * each one. It returns result objects in input order. Entries that are not objects are
     * skipped, so the output can be shorter than the input. Blank input, unparsable JSON and an
     * empty array throw. A failure on one entry becomes {support:false, error:message} without
     * stopping the others.
     */
    private JSONArray getLaunchSupport(String jsonData) throws Exception{
        logger.debug("MinoVel : getLaunchSupport() : begin");
        
        Context context = Application.getContext();
        if(jsonData == null || jsonData.trim().equals(""))
        	throw new Exception("Invalid data empty/null.");
        
        JSONArray inputArray = new JSONArray(jsonData);
        if(inputArray.length()<=0)
        	throw new Exception("Invalid json data.");
        
        PackageManager packageManager = context.getPackageManager();
        JSONArray responseArray = new JSONArray();
        for(int i=0;i<inputArray.length(); i++) {
        	JSONObject tmp = inputArray.optJSONObject(i);
        	if(tmp != null) {
        		JSONObject responseObj = new JSONObject();
	        	try {
	        		
	        		String url = tmp.optString("url", null);
	        		// A missing url gives support false with an error text and no url field.
	        		if(url == null) { 
	        			responseObj.putOpt("support", false);
	        			responseObj.putOpt("error", "Invalid url empty/null");
	        		}else {
	        			responseObj.putOpt("url", url);
	        			logger.debug("MinoVel : getLaunchSupport() :  checking url=%s", url);
	        			Intent intent;
	        			// 'intent:' strings are parsed as in launchUri, and any other url becomes
	        			// an ACTION_VIEW intent with that data.
	        			if (url.trim().startsWith("intent:")) {
	        				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
	        			}else {
	        				intent = new Intent(Intent.ACTION_VIEW);
	        				intent.setData(Uri.parse(url));
	        			}
	        			
	        			// Flags of 0 list every matching activity, not only those that handle the
	        			// default category. On newer Android versions the list is also limited by
	        			// the app's package visibility declarations.
	        			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
	        			boolean queryResponse = false;
	        			if(list.size()>0) {
	        				queryResponse = true;
	        				
	        				JSONArray detailsArray = new JSONArray();
	        				for(int j=0; j<list.size(); j++) {
	        					ResolveInfo resolveInfo = list.get(j);
                                if(resolveInfo !=null){
                                    JSONObject detailsObj = new JSONObject();
                                    // Each handler's package is taken from activityInfo, or from
                                    // serviceInfo when only that is present, in which case
                                    // isService is set. The entry also records isDefault, label,
                                    // preferredOrder and priority, as in {package:"…",
                                    // isDefault:true, label:"…", preferredOrder:0, priority:0}.
                                    if(resolveInfo.activityInfo != null){
                                        detailsObj.putOpt("package", resolveInfo.activityInfo.packageName);
                                    }else if(resolveInfo.serviceInfo != null){
                                        detailsObj.putOpt("isService", true);
                                        detailsObj.putOpt("package", resolveInfo.serviceInfo.packageName);
                                    }
                                    detailsObj.putOpt("isDefault", resolveInfo.isDefault);

                                    detailsObj.putOpt("label", resolveInfo.loadLabel(packageManager));
                                    detailsObj.putOpt("preferredOrder", resolveInfo.preferredOrder);
                                    detailsObj.putOpt("priority", resolveInfo.priority);

                                    detailsArray.put(detailsObj);
                                }
	        				}
                            responseObj.putOpt("supportedApps", detailsArray);
	        			}
	        			responseObj.putOpt("support", queryResponse);
	        		}
	        		
	        	}catch(Exception exc) {
	        		responseObj.putOpt("support", false);
	        		responseObj.putOpt("error", exc.getMessage());
	        	}finally {
        			// Appending in finally keeps one result per object entry, whether the check
        			// succeeded or failed.
        			responseArray.put(responseObj);
	        	}
        	}
        }
        logger.debug("MinoVel : getLaunchSupport() : end");
        return responseArray;
    }

    /**
     * Tries two SMS compose intents in order and throws the last recorded failure if neither
     * starts. Validation failures skip both attempts and are thrown: null input, a blank 'to', or
     * a blank 'message'. The method returns true only after an intent has been started. Opening a
     * compose screen does not send anything.
     */
    private boolean sendSms(JSONObject input) throws Exception {
        logger.debug("MinoVel : sendSmsIntent() : begin");

        Exception handledException = null;
        boolean success = false;
        if(input == null)
            handledException = new Exception("Invalid data, empty/null.");
        else {
            // Address is mandatory sms field.
            String smsAddress = input!=null ? input.optString("to", null) : null;
            if (smsAddress == null || smsAddress.trim().length() <= 0) {
                handledException = new Exception("Invalid data, sms 'to' phone number is missing.");
            } else {
                // sms body.
                String smsBody = input!=null ? input.optString("message") : null;
                if(smsBody == null || smsBody.trim().length() <= 0)
                    handledException = new Exception("Invalid data, sms 'message' is empty/null.");
                else {
                    // sms address and body are defined. Compose the sms.
                    Activity currentActivity = Application.getDelegateContext();
                    currentActivity = currentActivity != null ? currentActivity : Application.getContext();

                    PackageManager packageManager = currentActivity.getPackageManager();
                    // Attempt 1 : Send intent to compose sms with address and auto fill its body.
                    try {
                        // SMS via Intent attempt.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + smsAddress));
                        intent.putExtra("sms_body", smsBody);

                        // A null from resolveActivity means no app handles ACTION_SENDTO for
                        // 'smsto:'. success stays false and the second attempt runs.
                        if (intent.resolveActivity(packageManager) != null) {
                            logger.debug("MinoVel : sendSmsIntent()#1 :  composing sms...");
                            currentActivity.startActivity(intent);
                            logger.debug("MinoVel : sendSmsIntent()#1 :  composing sms...done");
                            success = true;
                            handledException = null;
                        }else{
                            logger.debug("MinoVel : sendSmsIntent()#1 :  composing sms...no resolver for ACTION_SEND intent");
                        }
                    }catch(Exception exception) {
                        handledException = exception;
                        logger.error("MinoVel : sendSmsIntent()#1 :  composing sms...exception %s", handledException);
                    }

                    if(!success){
                        // Attempt 2 : Send intent to compose sms with address and auto fill its body.
                        try {
                            // SMS via Intent attempt.
                            logger.debug("MinoVel : sendSmsIntent()#2 :  composing sms...");
                            // The second attempt uses the generic mms-sms view type with the
                            // address and text as extras. It starts with NEW_TASK from the main
                            // context instead of the delegate activity.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse("sms:"), "vnd.android-dir/mms-sms");
                            intent.putExtra("android.intent.extra.TEXT", smsBody);
                            intent.putExtra("address", smsAddress);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            Application.getContext().startActivity(intent);
                            logger.debug("MinoVel : sendSmsIntent()#2 :  composing sms...done");
                            success = true;
                            handledException = null;
                        }catch(Exception exception) {
                            handledException = exception;
                            logger.error("MinoVel : sendSmsIntent()#2 :  composing sms...exception %s", handledException);
                        }
                    }
                }
            }
        }

        // Falls back to a generic 'no intent resolver' exception when neither attempt recorded
        // one.
        if(!success){
            if(handledException == null)
                handledException = new Exception("Failed to compose sms, no intent resolver found.");
            throw handledException;
        }
    	return success;
    }

    /**
     * Resolves the staging folder as filesDir/<property value> and creates it if it is missing. It
     * returns null when the property is missing or blank, or when the lookup throws, and callers
     * pass that result on to getProviderFile.
     */
    private File getFileProviderFolder(){
    	File providerFileFolder = null;
        
        try {
            String folderName = PropertyReader.getProperty(FILE_PROVIDER_PATH_KEY);
            logger.debug("MinoVel : getFileProviderFolder() : FOLDER : %s", folderName);
            
            if(folderName != null && folderName.trim().length()>0){
                Context currentContext = Application.getContext();
                providerFileFolder = new File(currentContext.getFilesDir(), folderName);
                if(!providerFileFolder.exists()){
                	logger.debug("MinoVel : getFileProviderFolder() : creating file provider path folder...");	
                    providerFileFolder.mkdirs();
                    logger.debug("MinoVel : getFileProviderFolder() : creating file provider path folder...done");
                }
            }

        }catch(Exception exc) {
            logger.debug("MinoVel : getFileProviderFolder() : creating file provider path folder...exception %s", exc);
        }
        return providerFileFolder;
    }

    /**
     * Returns the last '/'-separated segment and ignores one trailing slash. 'a/b/c.pdf' gives
     * 'c.pdf', 'a/b/' gives 'b', and 'c.pdf' stays 'c.pdf'. Blank or null input returns null. Only
     * '/' is treated as a separator.
     */
    private static String getFileName(String fullPath) {
        String fileName;
        if(fullPath != null && fullPath.trim().length() > 0) {
            fileName = fullPath;
            if(fileName.endsWith("/"))
                fileName = fileName.substring(0, fileName.length()-1);

            int lastIndex = fileName.lastIndexOf('/');
            if(lastIndex != -1){
                fileName = fileName.substring(lastIndex + 1);
            }
        }else {
            fileName = null;
        }

        return fileName;
    }

    /**
     * Builds the file inside providerFolder and rejects any name whose canonical path leaves it.
     * With folder '/d/share', 'a.pdf' passes, while '../b' resolves to '/d/b' and throws
     * IOException. The separator is appended before startsWith, so a sibling such as '/d/share2/x'
     * does not count as inside. A null folder skips the check.
     */
    private static File getProviderFile(File providerFolder, String fileName) throws IOException {
        File file = new File(providerFolder, fileName);
        if (providerFolder != null) {
            String basePath = providerFolder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                throw new IOException("Invalid file name: " + fileName);
            }
        }
        return file;
    }

    /**
     * Cuts at the first dot, not the last, so 'report.v2.pdf' gives 'report'. A name that starts
     * with a dot, such as '.hidden', stays whole because index 0 is excluded.
     */
    private static String getBaseName(String fromPath) {
        String baseName = getFileName(fromPath);
        int index = baseName.indexOf('.');
        if(index > 0) {
            baseName = baseName.substring(0, index);
        }
        return baseName;
    }

    /**
     * First decides between PDF and image from contentType: any type containing 'pdf', or an exact
     * supported image type. It then falls back to the file-name extension, and anything else
     * throws before reading. Bytes come from inline base64 or from appContext.readFile, with src
     * taking priority. PDFs go to the system PrintManager through StreamPrintAdapter, and images
     * are decoded and sent to BitmapPrinter with the scale, monochrome and portrait options.
     */
    private boolean print(JSONObject input) throws Exception {
        logger.debug("MinoVel : print() : begin");

        // input parameters.
        String attachmentUriStr = input.optString("src", null);
        String attachmentName = input.optString("fileName", null);
        String inputContentType = input.optString("contentType", null);
        // scale takes the SCALE_MODE_* numbers. Any other value matches no branch below, so
        // BitmapPrinter keeps its own default.
        int scaleMode = input.optInt("scale", SCALE_MODE_NONE);
        boolean monochrome = input.optBoolean("monochrome", false);
        boolean portrait = input.optBoolean("portrait", false);

        if(attachmentName == null)
            attachmentName = getFileName(attachmentUriStr);

        // Lower-cased once, so the extension checks ignore case. For example, 'Scan.JPG' counts as
        // an image when contentType is absent.
        String attachmentNameStr = (attachmentName!=null)?attachmentName.trim().toLowerCase():"";

        boolean isPdf = false;
        boolean isImage = false;
        // contentType is checked before the name, so 'application/pdf' wins over a name such as
        // 'photo.png'. A contentType that is neither pdf nor listed still lets a known extension
        // decide.
        if(inputContentType != null && inputContentType.trim().toLowerCase().contains("pdf")) {
            isPdf = true;
            isImage = false;
        }else if(inputContentType != null &&
                SUPPORTED_IMAGE_TYPES.contains(inputContentType)){
            isImage = true;
            isPdf = false;
        }else if(attachmentName != null && attachmentNameStr.endsWith(".pdf")){
            isPdf = true;
            isImage = false;
        }else if(attachmentName != null &&
                (attachmentNameStr.endsWith(".jpg") ||
                        attachmentNameStr.endsWith(".jpeg") ||
                        attachmentNameStr.endsWith(".png") ||
                        attachmentNameStr.endsWith(".bmp") ||
                        attachmentNameStr.endsWith(".gif"))) {
            isImage = true;
            isPdf = false;
        }

        if(isPdf || isImage) {
            // determine file stream input, whether it is in-line or from src uri.
            boolean isInline = (attachmentUriStr != null && attachmentUriStr.trim().length() > 0)?false:true;
            if(isInline) {
                attachmentUriStr = input.optString("data");
                isInline = (attachmentUriStr != null && attachmentUriStr.trim().length() > 0)?true:false;
            }

            InputStream inStream = null;
            if(isInline){
                String base64Content = attachmentUriStr;
                // check for data uri
                int dataIndex = base64Content.lastIndexOf(',');
                if(dataIndex != -1) {
                    base64Content = base64Content.substring(dataIndex + 1);
                }
                byte[] fileBytes = Base64.decode(base64Content, Base64.DEFAULT);
                inStream = new ByteArrayInputStream(fileBytes);
            }else if(attachmentUriStr != null && attachmentUriStr.trim().length() > 0) {
                inStream = appContext.readFile(attachmentUriStr,
                        null,
                        logger);
            }

            // Reached when both src and data are blank, because neither branch then opens a
            // stream.
            if(inStream == null)
                throw new Exception("Failed to read src file " + attachmentUriStr);

            if(isPdf) {
                // The job name drops the extension, so 'invoice.pdf' becomes 'invoice'. The full
                // name is still passed to PrintManager.print.
                String jobName = getBaseName(attachmentName);
                Activity currentActivity = Application.getContext();
                PrintManager printManager = (PrintManager) currentActivity.getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter printAdapter =  new StreamPrintAdapter(jobName, inStream);
                // The stream is handed to the adapter and is not closed here, unlike in the image
                // branch.
                printManager.print(attachmentName, printAdapter, new PrintAttributes.Builder().build());
            }else if(isImage) {
                // decodeStream returns null for data it cannot decode, which the else branch below
                // reports as an exception.
                Bitmap bitmap = BitmapFactory.decodeStream(inStream);
                inStream.close();
                // file to be printed.
                if (bitmap != null) {
                    // Uses the delegate activity, which can differ from the main context used for
                    // PDF printing.
                    BitmapPrinter bitmapPrinter = new BitmapPrinter(Application.getDelegateContext());

                    if (scaleMode == SCALE_MODE_NONE) {
                        bitmapPrinter.setScaleMode(0);
                        logger.debug("MinoVel : print() : set scale mode to 'SCALE_MODE_NONE'.");
                    } else if (scaleMode == SCALE_MODE_FIT) {
                        bitmapPrinter.setScaleMode(BitmapPrinter.SCALE_MODE_FIT);
                        logger.debug("MinoVel : print() : set scale mode to 'SCALE_MODE_FIT'.");
                    } else if (scaleMode == SCALE_MODE_FILL) {
                        bitmapPrinter.setScaleMode(2);
                        logger.debug("MinoVel : print() : set scale mode to 'SCALE_MODE_FIT'.");
                    }

                    // Monochrome and portrait can only be switched on here. false leaves
                    // BitmapPrinter's defaults in place.
                    if (monochrome) {
                        // monochrome color mode
                        bitmapPrinter.setColorMode(BitmapPrinter.COLOR_MODE_MONOCHROME);
                        logger.debug("MinoVel : print() : set color mode to 'COLOR_MODE_MONOCHROME'.");
                    }

                    if (portrait) {
                        // portrait orientation
                        bitmapPrinter.setOrientation(BitmapPrinter.ORIENTATION_PORTRAIT);
                        logger.debug("MinoVel : print() : set color orientation to 'ORIENTATION_PORTRAIT'.");
                    }

                    String jobName = "Printing "+ attachmentName+"...";
                    bitmapPrinter.printBitmap(jobName, bitmap);
                }else{
                    throw new Exception("Failed to read image file Null/empty");
                }
                logger.debug("MinoVel : print() : end");
            }
        }else {
            throw new Exception("Invalid file contentType, printing is supported for images/pdf documents for now.");
        }

        return true;
    }

    /**
     * Empties the staging folder one entry at a time, deleting subfolders with
     * FileUtils.deleteDirectory, so one failed deletion does not stop the rest. If the folder does
     * not exist yet, it is created instead. All errors are logged and never thrown. Because init
     * and unInit both call this, staged attachments and ringtones last only until the component
     * restarts or shuts down.
     */
    private void clearFileProviderFolder() {
    	logger.debug("MinoVel : clearFileProviderFolder() : begin");
        try {
            String folderName = PropertyReader.getProperty(FILE_PROVIDER_PATH_KEY);
            logger.debug("MinoVel : clearFileProviderFolder() : " + FILE_PROVIDER_PATH_KEY + " = " + folderName);
            if(folderName != null && folderName.trim().length()>0){
                Context currentContext = Application.getContext();
                File providerFileFolder = new File(currentContext.getFilesDir(), folderName);
                if(!providerFileFolder.exists()){
                	logger.debug("MinoVel : clearFileProviderFolder() : creating file provider path folder...");	
                    providerFileFolder.mkdirs();
                    logger.debug("MinoVel : clearFileProviderFolder() : creating file provider path folder...done");
                }else{
                	logger.debug("MinoVel : clearFileProviderFolder() : clearing file provider folder content...");
                    File[] files = providerFileFolder.listFiles();
                    if(files != null && files.length>0) {
                        for (int i = 0; i < files.length; i++) {
                            try {
                                logger.debug("MinoVel : clearFileProviderFolder() :  deleting file : %s", files[i]);
                                if(files[i].isDirectory()) {
                                    FileUtils.deleteDirectory(files[i]);
                                }else {
                                    FileUtils.deleteFile(files[i]);
                                }
                                logger.debug("MinoVel : clearFileProviderFolder() :  deleting file : %s", files[i]);
                            }catch(Exception exc) {
                                logger.debug("MinoVel : clearFileProviderFolder() :  deleting file : %s : exception %s", files[i], exc);
                            }
                        }
                    }
                    logger.debug("MinoVel : clearFileProviderFolder() : clearing file provider folder content...done");
                }
            }
        }catch(Exception exc) {
        	logger.error("MinoVel : clearFileProviderFolder() : exception %s", exc);
        	logger.error(exc);
        }
    	logger.debug("MinoVel : clearFileProviderFolder() : end");
    }

    /**
     * Shares a URL as text/plain. 'url' is required, and 'title' sets the subject, falling back to
     * the url. Extras are copied as strings. When 'target' lists package names, each handler whose
     * package equals one of them, ignoring case, gets an explicit intent. These are sorted with
     * AppNameComparator and placed in the chooser as initial entries ahead of the generic list.
     * With no matches, a plain chooser opens.
     */
    private boolean shareLink(JSONObject data) throws Exception {
    	logger.debug("MinoVel : shareLink() : begin");
    	if(data == null)
    		throw new Exception("Invalid data empty/null");
    	
    	String link = data.optString("url", null);
    	if(link == null || link.trim().length()==0) 
    		throw new Exception("Invalid data, sharing link is empty/null.");
    	String subject = data.optString("title", link);
    	
    	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    	sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    	sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
    	sharingIntent.setType("text/plain");

        JSONObject extras = data.optJSONObject("extras");
        if (extras != null) {
            Iterator<String> extrasIter = extras.keys();
            while (extrasIter.hasNext()) {
                String key = extrasIter.next();
                sharingIntent.putExtra(key, extras.optString(key, ""));
            }
        }
        
    	List<Intent> targetedShareIntents = new ArrayList<Intent>();
    	PackageManager packageManager = Application.getContext().getPackageManager();
		List<ResolveInfo> resInfos = packageManager.queryIntentActivities(sharingIntent, 0);
		JSONArray targetArray = data.optJSONArray("target");
		if(targetArray != null && targetArray.length() > 0) {
			for(int i=0;i<targetArray.length(); i++) {
				String target = targetArray.optString(i);
				if(target != null && target.trim().length()>0) {
			    	if(!resInfos.isEmpty()){
						for (ResolveInfo info : resInfos) {
							// One package can expose several share activities, so one target can
							// add several intents, each naming its own activity class.
							String appName = info.activityInfo.packageName;
							
							if(target.trim().equalsIgnoreCase(appName)) {
								Intent targetedShareIntent = new Intent();
				                targetedShareIntent.setComponent(new ComponentName(appName, info.activityInfo.name));
				                // 'AppName' holds the user-visible label of the matched activity,
				                // read from the PackageManager.
				                targetedShareIntent.putExtra("AppName", info.loadLabel(packageManager).toString());
				                
				                targetedShareIntent.setAction(Intent.ACTION_SEND);
				                targetedShareIntent.setType("text/plain");
				                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, link);
				                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
	
				                targetedShareIntent.setPackage(appName);
				                targetedShareIntents.add(targetedShareIntent);
							}
						}
			    	}
				}
			}
		}
		// Duplicate package names in 'target' add the same matches again, because each target
		// scans the full handler list.
		if(!targetedShareIntents.isEmpty()){
    	    Collections.sort(targetedShareIntents, new AppNameComparator(this));
    	    Intent chooserIntent = Intent.createChooser(sharingIntent, "Share link...");
    	    // A Parcelable[] is required.
    	    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
    	    Activity currentActivity = Application.getContext();
            currentActivity.startActivity(chooserIntent);
    	} else { // Got empty Target list
    		Activity currentActivity = Application.getContext();
    		currentActivity.startActivity(Intent.createChooser(sharingIntent, "Share link..."));
    	}
    	
		logger.debug("MinoVel : shareLink() : end");
		return true;
    }
    /**
     * Stages each file as sendEmail stages attachments and shares them through
     * ACTION_SEND_MULTIPLE with one MIME type for all files, defaulting to image/jpeg. Unlike
     * email, ignoreFilesError defaults to false, so by default any failed file aborts the share
     * and becomes shareFail. Targeted intents for matching packages are built as in shareLink but
     * also carry the file URIs.
     */
    private boolean shareFiles(JSONObject data) throws Exception {
        logger.debug("MinoVel : shareFiles() : begin");
        
        // content type defaults to image/jpeg.
        String shareContentType = data.optString("contentType", "image/jpeg");
        // optString without a fallback gives "" when 'title' is missing, so the subject extra is
        // always set.
        String subject = data.optString("title");
        boolean ignoreFilesError = data.optBoolean("ignoreFilesError", false);

        Intent shareFilesIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareFilesIntent.setType(shareContentType);
        shareFilesIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        
        // Attachments.
        JSONArray files = data.optJSONArray("files");
        // Attached even when empty, which happens when 'files' is missing or every file failed
        // under the ignore flag.
        ArrayList<Uri> filesUris = new ArrayList<Uri>();
        
        if (files != null && files.length()>0) {
            for(int i=0; i<files.length(); i++) {
                JSONObject tmp = null;
                tmp = files.optJSONObject(i);

                // File workflow:
                // 1. Gets the provider folder.
                // 2. Reads the file data, inline base64 or from the MMI data URI.
                // 3. Saves the file onto the folder.
                // 4. Attaches it through the file provider.
                // 5. On error, throws unless the ignore files error flag is set.
                try {
                    if(tmp != null) {
                        String inputUriStr = tmp.optString("src", null);
                        String attachmentName = tmp.optString("fileName", null);
                        if(attachmentName == null)
                            attachmentName = getFileName(inputUriStr);
                        // Check for inline attachments. Atleast one is expected to be set.
                        boolean isInline = (inputUriStr != null && inputUriStr.trim().length() > 0)?false:true;
                        if(isInline) {
                            inputUriStr = tmp.optString("data");
                            isInline = (inputUriStr != null && inputUriStr.trim().length() > 0)?true:false;
                        }

                        Activity currentActivity = Application.getContext();

                        File providerFolder =  getFileProviderFolder();
                        logger.debug("MinoVel : sendEmail() : provider.folder = %s", providerFolder);

                        byte[] attachmentData = null;
                        if (isInline) {
                            String base64Content = inputUriStr;
                            // check for data uri
                            int dataIndex = base64Content.lastIndexOf(',');
                            if(dataIndex != -1) {
                                base64Content = base64Content.substring(dataIndex + 1);
                            }
                            attachmentData = Base64.decode(base64Content, Base64.DEFAULT);
                        } else {
                            if (inputUriStr != null && inputUriStr.trim().length() > 0) {
                                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                                InputStream inStream = appContext.readFile(inputUriStr, null, logger);
                                byte[] buffer = new byte[1024];
                                int count;

                                while ((count = inStream.read(buffer)) > 0) {
                                    outStream.write(buffer, 0, count);
                                }
                                outStream.flush();
                                attachmentData = outStream.toByteArray();
                                outStream.close();
                            }
                        }

                        logger.debug("FileServiceComponent : sendEmail() :  saving onto content provider folder...");
                        // The containment check rejects a fileName that would escape the staging
                        // folder.
                        File attachedFile = getProviderFile(providerFolder, attachmentName);
                        FileOutputStream fileWriter = new FileOutputStream(attachedFile);
                        fileWriter.write(attachmentData);
                        fileWriter.flush();
                        fileWriter.close();
                        logger.debug("FileServiceComponent : sendEmail() :  saving onto content provider folder...done");

                        String authority = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY_KEY);
                        if(authority != null && authority.trim().length() > 0 ){
                            logger.debug("MinoVel : sendEmail() : attaching file : %s ...", attachedFile.getName());
                            filesUris.add(
                                    FileProvider.getUriForFile( currentActivity,
                                            authority, attachedFile ));
                            logger.debug("MinoVel : sendEmail() : attaching file : %s ...done", attachedFile.getName());
                        }else {
                            logger.error("MinoVel : doProcessEvent() : Failed to perform email attachment " +
                                    "as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
                            if(!ignoreFilesError)
                                throw new Exception("Failed to perform email attachment " +
                                        "as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
                        }
                    }
                }catch(Exception exception) {
                    logger.error("MinoVel : doProcessEvent()#email : email attachment exception : %s", exception);
                    logger.error(exception);
                    if(!ignoreFilesError)
                        throw exception;
                }
            }
        }
        
        // The same URI list is put on the generic intent here and on each targeted intent below.
        shareFilesIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesUris);
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        PackageManager packageManager = Application.getContext().getPackageManager();
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(shareFilesIntent, 0);
        JSONArray targetArray = data.optJSONArray("target");
        if(targetArray != null && targetArray.length() > 0) {
            for(int i=0;i<targetArray.length(); i++) {
                String target = targetArray.optString(i);
                if(target != null && target.trim().length()>0) {
                    if(!resInfos.isEmpty()){
                        for (ResolveInfo info : resInfos) {
                            String appName = info.activityInfo.packageName;
                            if(target.trim().equalsIgnoreCase(appName)) {
                                Intent targetedShareIntent = new Intent();
                                targetedShareIntent.setComponent(new ComponentName(appName, info.activityInfo.name));
                                targetedShareIntent.putExtra("AppName", info.loadLabel(packageManager).toString());
                                
                                targetedShareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                targetedShareIntent.setType(shareContentType);

                                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                targetedShareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesUris);
                                
                                targetedShareIntent.setPackage(appName);
                                targetedShareIntents.add(targetedShareIntent);
                            }
                        }
                    }
                }
            }
        }
        
        if(!targetedShareIntents.isEmpty()){
            Collections.sort(targetedShareIntents, new AppNameComparator(this));
            Intent chooserIntent = Intent.createChooser(shareFilesIntent, "Share files...");
            // A Parcelable[] is required.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
            Activity currentActivity = Application.getContext();
            currentActivity.startActivity(chooserIntent);
        } else { // Got empty Target list
            Activity currentActivity = Application.getContext();
            currentActivity.startActivity(Intent.createChooser(shareFilesIntent, "Share files..."));
        }
        
        logger.debug("MinoVel : shareFiles() : end");
        return true;

    }
    
    /**
     * Accepts a registration without storing anything and always returns true.
     */
    @Override
    public boolean addEventListener(String event, String listener) {
        return true;
    }

    @Override
    public void clearStateInfo() {    	
    }
    
    /**
     * Handles one queued event by its type string. Each case catches its own failures and replies
     * with a success or fail event, except closeBrowser, which only logs. Launch and share replies
     * use the request data text as target, and the other cases use the event's target. Depending
     * on the case, data is accepted as a JSONObject or a String. addContact, showAlarm,
     * deleteAlarm, setAlarm, openDeviceSettings and getLaunchSupport cast it straight to String.
     */
    public void doProcessEvent(IMEvent e) {
        logger.debug("MinoVel : handleEvent() :  begin");
        logger.debug("MinoVel : handleEvent() :  eventName=" + e.getTypeStr() + " data=" + e.getData());
        if (e != null) {
        	String eventTarget = e.getTarget();
                switch (InEventName.get(e.getTypeStr())) {

                    case launch:
                        try {
                            logger.debug("MinoVel : handleEvent()#launch : launching...");
                            boolean success;
                            // check whether arguments are specified in JSON form or simple string form.
                            if (isJsonPayload(e.getData())) {
                                // arguments are defined as JSON arguments. extract them and proceed.
                                JSONObject data = new JSONObject(e.getData().toString());
                                success = launchAppFromJson(data, Application.getContext());
                            } else {
                                // launch url provided in simple string form
                                success = launchUri((String) e.getData(), Application.getContext());
                            }

                            if (success) {
                                imHandler.addEvent(getSourceId(), DID_LAUNCH_SUCCESS, String.valueOf(e.getData()), "" + success);
                            } else {
                                imHandler.addEvent(getSourceId(), DID_LAUNCH_FAIL, String.valueOf(e.getData()), "Failed to launch url.");
                            }
                            logger.debug("MinoVel : handleEvent()#launch :  launching...done : success=" + success);
                        } catch (Exception ex) {
                            logger.error("MinoVel : handleEvent()#launch :  exception : " + ex.toString());
                            logger.error(ex);
                            imHandler.addEvent(getSourceId(), DID_LAUNCH_FAIL, String.valueOf(e.getData()), ex.toString());
                        }
                    break;

                    case share:
                    	try {
                            logger.debug("MinoVel : handleEvent()#share : launching...");
                            boolean success = false;
                            
                            JSONObject data = null;
                            if (isJsonPayload(e.getData())) {
                            	data = JSONUtils.getJsonObject(e.getData().toString(), logger);
                            }
                            if(data == null) {
                            	sendEvent(SHARE_FAIL, eventTarget, "Invalid data json, empty/null.");
                            }else {
                            	// 'link' shares the url text. image, images, photos, pictures,
                            	// file, files, document and documents, in any case, all go to
                            	// shareFiles. Any other type starts nothing and still sends
                            	// shareSuccess with data "false".
                            	String type = data.optString("type");
                            	if(type == null || type.trim().length() <= 0)
                            		sendEvent(SHARE_FAIL, eventTarget, "Invalid data json, empty/null.");
                            	else {
                            		if(type != null && type.trim().equalsIgnoreCase("link")) {	
                                		success = shareLink(data);
                                	} else {
                                		if((type != null && (type.trim().equalsIgnoreCase("image") ||
                                				type.trim().equalsIgnoreCase("images") ||
                        						type.trim().equalsIgnoreCase("photos") ||
                        						type.trim().equalsIgnoreCase("pictures")))){
                                				success = shareFiles(data);
                                		} else if(type != null && (type.trim().equalsIgnoreCase("file") ||
                                				type.trim().equalsIgnoreCase("files") ||
                                				type.trim().equalsIgnoreCase("document") ||
                        						type.trim().equalsIgnoreCase("documents"))) {
                                			success = shareFiles(data);
                                		}
                                	}
                            		imHandler.addEvent(getSourceId(), SHARE_SUCCESS, String.valueOf(e.getData()), ""+success);
                                    logger.debug("MinoVel : handleEvent()#share :  launching...done : success="+success);
                            	}
                            }
                        } catch (Exception ex) {
                            logger.error("MinoVel : handleEvent()#share :  exception : " + ex.toString());
                            logger.error(ex);
                            imHandler.addEvent(getSourceId(), SHARE_FAIL, String.valueOf(e.getData()), ex.toString());
                        }
                    break;

                    case addContact:
                        try {
                            logger.debug("MinoVel : handleEvent()#addContact : adding contact...");
                            // Opens the contact insert-or-edit screen and copies every JSON key as
                            // a string extra without changing it. For example, {name:"A",
                            // phone:"1"} becomes extras 'name' and 'phone', which match the
                            // ContactsContract.Intents.Insert keys.
                            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

                            JSONObject data = new JSONObject((String) e.getData());
                            Iterator<String> extrasIter = data.keys();
                            while (extrasIter.hasNext()) {
                                String key = extrasIter.next();
                                intent.putExtra(key, data.optString(key, ""));
                            }
                            logger.debug("MinoVel : launchAppJson()#addContact :  starting activity...");
                            Context currentContext = Application.getContext();
                            currentContext.startActivity(intent);
                            logger.debug("MinoVel : launchAppJson():  starting activity...done");
                            logger.debug("MinoVel : handleEvent()#addContact : adding contact...");
                            imHandler.addEvent(getSourceId(), ADD_CONTACT_SUCCESS, e.getTarget(), "success");

                        } catch (Exception ex) {
                            logger.error("MinoVel : handleEvent()#addContact : adding contact...exception " + ex);
                            logger.error(ex);
                            imHandler.addEvent(getSourceId(), ADD_CONTACT_FAIL, e.getTarget(), ex.toString());
                        }
                    break;

                    case showAlarm:
                        try {
                            // Shows the alarm list. A non-blank title switches on label search
                            // mode with the title as the label. A null result from JSONUtils is
                            // replaced with an empty object, so no search extras are set.
                            JSONObject data = JSONUtils.getJsonObject(((String)e.getData()), logger);
                            data = data==null?new JSONObject():data;
                            
                            Intent alarmIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
                            String msg = data.optString("title");
                            if(!StringUtil.isBlankOrNull(msg)){
                            	alarmIntent.putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_LABEL);
                            	alarmIntent.putExtra(AlarmClock.EXTRA_MESSAGE, msg);
                            }

                            logger.debug("MinoVel : launchAppJson()#showAlarm :  starting activity...");
                            Context currentContext = Application.getContext();
                            currentContext.startActivity(alarmIntent);
                            logger.debug("MinoVel : launchAppJson():  starting activity...done");
                            logger.debug("MinoVel : handleEvent()#showAlarm : adding alarm...");
                            imHandler.addEvent(getSourceId(), SHOW_ALARM_SUCCESS, e.getTarget(), "success");
                        } catch (Exception ex) {
                            logger.error("MinoVel : handleEvent()#setAlarm : adding alarm...exception " + ex);
                            logger.error(ex);
                            imHandler.addEvent(getSourceId(), SHOW_ALARM_FAIL, e.getTarget(), ex.toString());
                        }
                    break;

                    case deleteAlarm:
                        try {
                            JSONObject data = JSONUtils.getJsonObject(((String)e.getData()), logger);
                            data = data==null?new JSONObject():data;
                            
                            // A non-blank title dismisses by label search, as showAlarm does.
                            // Without a title, the intent carries no search mode or message.
                            Intent deleteIntent = new Intent(AlarmClock.ACTION_DISMISS_ALARM);
                            String msg = data.optString("title");
                            if(!StringUtil.isBlankOrNull(msg)){
                            	deleteIntent.putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_LABEL);
                            	deleteIntent.putExtra(AlarmClock.EXTRA_MESSAGE, msg);
                            }

                            logger.debug("MinoVel : launchAppJson()#deleteAlarm :  starting activity...");
                            Context currentContext = Application.getContext();
                            currentContext.startActivity(deleteIntent);
                            logger.debug("MinoVel : launchAppJson():  starting activity...done");
                            logger.debug("MinoVel : handleEvent()#deleteAlarm : adding alarm...");
                            imHandler.addEvent(getSourceId(), DELETE_ALARM_SUCCESS, e.getTarget(), "success");
                        } catch (Exception ex) {
                            logger.error("MinoVel : handleEvent()#deleteAlarm : adding alarm...exception " + ex);
                            logger.error(ex);
                            imHandler.addEvent(getSourceId(), DELETE_ALARM_FAIL, e.getTarget(), ex.toString());
                        }
                    break;

                    case setAlarm:
                        try {
                            logger.debug("MinoVel : handleEvent()#setAlarm : adding alarm...");
                            Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);

                            // A malformed or non-String payload throws here, before any extra is
                            // set, and replies setAlarmFail.
                            JSONObject data = new JSONObject((String) e.getData());
                            /**
                             *  Supported parameters:
                             * - title
                             * - hour
                             * - minute
                             * - am_pm
                             * - skip_ui
                             * - repeatOn
                             * - vibrate
                             * - ringtone
                             * - silent
                             * - ignoreRingtoneErrors
                             */

                            String msg = data.optString("title");
                            // optInt gives 0 when 'hour' or 'minute' is missing, so an empty
                            // object asks for hour 0 and minute 0.
                            int hour = data.optInt("hour");
                            int minutes = data.optInt("minute");
                            String amOrPm = data.optString("am_pm", "am");
                            // EXTRA_IS_PM is true only when am_pm is 'pm', compared without regard
                            // to case. The hour is passed unchanged, so hour 7 with 'pm' sends
                            // EXTRA_HOUR 7 and EXTRA_IS_PM true.
                            boolean amPm = ((amOrPm != null)&&(amOrPm.trim().toLowerCase().equals("pm")))?true:false;
                            boolean skipUI = data.optBoolean("skip_ui", false);
                            boolean vibrate = data.optBoolean("vibrate", true);
                            String ringToneUri = data.optString("ringtone", null);
                            boolean ringtoneSilent = data.optBoolean("silent", false);
                            boolean ignoreRingtoneErrors = data.optBoolean("ignoreRingtoneErrors", false);

                            intent.putExtra(AlarmClock.EXTRA_MESSAGE, msg);
                            intent.putExtra(AlarmClock.EXTRA_HOUR, hour);
                            intent.putExtra(AlarmClock.EXTRA_MINUTES, minutes);
                            intent.putExtra(AlarmClock.EXTRA_IS_PM, amPm);
                            intent.putExtra(AlarmClock.EXTRA_SKIP_UI, skipUI);
                            
                            // i.e. set repeat on Sat, Sun. parameter as repeatOn: ["Saturday", "Sunday"].
                            JSONArray repeatDaysArray = data.optJSONArray("repeatOn");
                            // Day names map to Calendar constants, from SUNDAY=1 to SATURDAY=7,
                            // ignoring case. Unknown names are dropped, so
                            // ["Saturday","funday","sunday"] gives [7, 1]. EXTRA_DAYS is set
                            // whenever the array is non-empty, even if every name was dropped.
                            if(repeatDaysArray != null && repeatDaysArray.length() > 0 ){
                            	ArrayList<Integer> daysArrayList = new ArrayList<Integer>();
                            	for(int i =0 ; i < repeatDaysArray.length(); i++){
                            		String repeatDay = repeatDaysArray.optString(i);
                            		if(repeatDay != null && repeatDay.trim().toUpperCase().equals("SUNDAY"))
                            			daysArrayList.add(Calendar.SUNDAY);	
                            		else if(repeatDay != null && repeatDay.trim().toUpperCase().equals("MONDAY"))
                            			daysArrayList.add(Calendar.MONDAY);
                            		else if(repeatDay != null && repeatDay.trim().toUpperCase().equals("TUESDAY"))
                            			daysArrayList.add(Calendar.TUESDAY);
                            		else if(repeatDay != null && repeatDay.trim().toUpperCase().equals("WEDNESDAY"))
                            			daysArrayList.add(Calendar.WEDNESDAY);
                            		else if(repeatDay != null && repeatDay.trim().toUpperCase().equals("THURSDAY"))
                            			daysArrayList.add(Calendar.THURSDAY);
                            		else if(repeatDay != null && repeatDay.trim().toUpperCase().equals("FRIDAY"))
                            			daysArrayList.add(Calendar.FRIDAY);
                            		else if(repeatDay != null && repeatDay.trim().toUpperCase().equals("SATURDAY"))
                            			daysArrayList.add(Calendar.SATURDAY);
                            	}
                            	intent.putExtra(AlarmClock.EXTRA_DAYS , daysArrayList);
                            }
                            
                            
                            // if silent, do not vibrate.
                            intent.putExtra(AlarmClock.EXTRA_VIBRATE, (vibrate && !ringtoneSilent));
                            Activity currentActivity = Application.getDelegateContext();
                            currentActivity = currentActivity==null?Application.getContext():currentActivity;
                            
                            if(ringToneUri != null && ringToneUri.trim().length()>0 && 
                            		ringToneUri.trim().toLowerCase().startsWith("cuemedata://")) {
                                // 1. Reads the ringtone data.
	                            InputStream radioToneData = appContext.readFile(ringToneUri.trim(),
	                                    null,
	                                    logger);
	                            
		                        // 2. Saves the ringtone onto the provider folder.
		                        logger.debug("FileServiceComponent : setAlarm() :  saving onto content provider folder...");
		                        File providerFolder =  getFileProviderFolder();
	
		                        String fileName = getFileName(ringToneUri);
	                            File attachedFile = getProviderFile(providerFolder, fileName);
	                            FileUtils.writeToFile(radioToneData, attachedFile, logger);
	                            logger.debug("FileServiceComponent : setAlarm() :  saving onto content provider folder...done");
	
		                        // 3. Passes its file provider uri as the ringtone.
		                        String authority = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY_KEY);
		                        if(authority != null && authority.trim().length() > 0 ){
		                            logger.debug("MinoVel : setAlarm() : attaching file : %s ...", attachedFile.getName());
		                            // EXTRA_RINGTONE expects a string, so the provider URI is
		                            // converted with toString.
		                            Uri attachmentUri = FileProvider.getUriForFile(currentActivity, authority, attachedFile ); 
		                            intent.putExtra(AlarmClock.EXTRA_RINGTONE, attachmentUri.toString());
		                            logger.debug("MinoVel : setAlarm() : attaching file : %s ...done", attachedFile.getName());
		                        }else {
		                            logger.error("MinoVel : doProcessEvent() : Failed to perform email attachment " +
		                                    "as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
		                            if(!ignoreRingtoneErrors)
		                                throw new Exception("Failed to perform email attachment " +
		                                        "as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
		                        }
		                        
                            }else{
                            	// check for content:// uri and set it.
                            	if(ringToneUri != null && ringToneUri.trim().toLowerCase().startsWith("content://")) {
                            		intent.putExtra(AlarmClock.EXTRA_RINGTONE, ringToneUri);
                            	}                            	
                            }            		
                            
                            logger.debug("MinoVel : launchAppJson()#setAlarm :  starting activity...");
                            Context currentContext = Application.getContext();
                            currentContext.startActivity(intent);
                            logger.debug("MinoVel : launchAppJson():  starting activity...done");
                            logger.debug("MinoVel : handleEvent()#setAlarm : adding alarm...");
                            imHandler.addEvent(getSourceId(), SET_ALARM_SUCCESS, e.getTarget(), "success");
                        } catch (Exception ex) {
                            logger.error("MinoVel : handleEvent()#setAlarm : adding alarm...exception " + ex);
                            logger.error(ex);
                            imHandler.addEvent(getSourceId(), SET_ALARM_FAIL, e.getTarget(), ex.toString());
                        }
                    break;

                    case sms:
                        try {
                            logger.debug("MinoVel : handleEvent()#sms : composing sms...");
                            JSONObject data = null;
                            
                            // Accepts a JSONObject or a JSON string. Any other type leaves data
                            // null and replies smsFail. A malformed string throws JSONException,
                            // which is also reported as smsFail with its message.
                            if (e.getData() instanceof JSONObject) {
                                data = (JSONObject) e.getData();
                            } else if (e.getData() instanceof String) {
                                data = new JSONObject((String) e.getData());
                            }
                            
                            boolean success = false;
                            if (data == null) {
                                logger.debug("MinoVel : handleEvent()#email : Invalid sms input json.");
                                sendEvent(SMS_FAIL, eventTarget, "Invalid sms json data.");
                            } else {
                            	success = sendSms(data);
                            	// smsSuccess means a compose screen was started, not that a
                            	// message was sent.
                            	sendEvent(SMS_SUCCESS, eventTarget, "Success");
                                logger.debug("MinoVel : handleEvent()#sms : composing sms....done : sucess="+success);
                            }
                        } catch (Exception ex) {
                            logger.error("MinoVel : handleEvent()#sms : composing sms...exception %s", ex);
                            logger.error(ex);
                            sendEvent(SMS_FAIL, eventTarget, ex.getMessage());
                        }
                    break;
                      
                    case email:
                        try {
                            logger.debug("MinoVel : handleEvent()#email : opening email...");
                            JSONObject data = null;
                            if (e.getData() instanceof JSONObject) {
                                data = (JSONObject) e.getData();
                            } else if (e.getData() instanceof String) {
                                data = new JSONObject((String) e.getData());
                            }
                            
                            boolean success = false;
                            if (data == null) {
                                logger.debug("MinoVel : handleEvent()#email : Invalid email input json.");
                                sendEvent(EMAIL_FAIL, eventTarget, "Invalid email json data.");
                            } else {
                            	// emailSuccess is sent once the chooser has started, even if the
                            	// user then cancels.
                            	success = sendEmail(data);
                            	sendEvent(EMAIL_SUCCESS, eventTarget, "Success");
                                logger.debug("MinoVel : handleEvent()#email : opening email....done : sucess="+success);
                            }
                        } catch (Exception ex) {
                            logger.error("MinoVel : handleEvent()#email : opening email...exception %s", ex);
                            logger.error(ex);
                            sendEvent(EMAIL_FAIL, eventTarget, ex.getMessage());
                        }
                    break;
                    
                    case print:
                    	try {
                            logger.debug("MinoVel : handleEvent()#print : printing file...");
                            JSONObject data = null;
                            if (e.getData() instanceof JSONObject) {
                                data = (JSONObject) e.getData();
                            } else if (e.getData() instanceof String) {
                                data = new JSONObject((String) e.getData());
                            }
                            
                            boolean success = false;
                            if (data == null) {
                                logger.debug("MinoVel : handleEvent()#print : Invalid print json data.");
                                sendEvent(PRINT_FAIL, eventTarget, "Invalid print json data.");
                            } else {
                            	// printSuccess is sent once the job is handed to PrintManager or
                            	// BitmapPrinter, not when it finishes printing.
                            	success = print(data);
                            	sendEvent(PRINT_SUCCESS, eventTarget, "Success");
                                logger.debug("MinoVel : handleEvent()#print : pening email....done : sucess="+success);
                            }
                        } catch (Exception ex) {
                            logger.error("MinoVel : handleEvent()#print : opening email...exception %s", ex);
                            logger.error(ex);
                            sendEvent(PRINT_FAIL, eventTarget, ex.getMessage());
                        }
                    break;	

                    case openAppSettings:
                        try {
                            logger.debug("MinoVel : handleEvent()#openAppSettings : showAppSettings...");
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Opens this app's own details screen through a 'package:' URI built
                            // from the package name. The result goes to AppSettingsResultCallback
                            // along with the target, so no success event is sent here.
                            Uri uri = Uri.fromParts("package", Application.getContext().getApplicationContext().getPackageName(), null);
                            intent.setData(uri);
                            Application.startActivityForResult(intent, APP_SETTINGS_REQUEST_CODE, new AppSettingsResultCallback(MinoVel.this, eventTarget));
                        }catch (Exception ex) {
                            logger.error("MinoVel : handleEvent()#openAppSettings : opening app settings...exception %s", ex);
                            logger.error(ex);
                            sendEvent(OPEN_APP_SETTINGS_FAIL, eventTarget, MinoVelException.General.SHOW_APP_SETTINGS_ERROR.toJson(ex.getMessage()));
                        }
                    break;
                    case openDeviceSettings: {
                        try {
                            logger.debug("MinoVel : handleEvent()#openDeviceSettings : showDeviceSettings ...");
                            // The data is optional JSON with an 'android' object that holds
                            // 'action', defaulting to ACTION_SETTINGS, and string 'extras'.
                            // {android:{action:"android.settings.WIFI_SETTINGS"}} opens that
                            // screen, and a blank payload opens the main settings.
                            String deviceSettingsJSONString = (String) e.getData();

                            JSONObject deviceSettingsJSON = null;
                            if(!StringUtil.isBlankOrNull(deviceSettingsJSONString)) {
                                deviceSettingsJSON = JSONUtils.getJsonObject(deviceSettingsJSONString, logger);
                            }

                            String action = Settings.ACTION_SETTINGS;
                            Bundle options = null;
                            if(deviceSettingsJSON!=null){
                                //Extract settings and extras
                                JSONObject androidSettings = deviceSettingsJSON.optJSONObject("android");
                                if(androidSettings!=null){

                                    action = androidSettings.optString("action",Settings.ACTION_SETTINGS);

                                    JSONObject extras = androidSettings.optJSONObject("extras");
                                    if (extras != null) {
                                        // Each extra becomes a String in a Bundle added with
                                        // putExtras. A failure on one key is swallowed and the
                                        // loop moves on.
                                        options = new Bundle();
                                        Iterator<String> extrasIter = extras.keys();
                                        while (extrasIter.hasNext()) {
                                            try{
                                                String key = extrasIter.next();
                                                options.putString(key, extras.optString(key, ""));

                                            }catch(Exception exception){
                                                //Do nothing
                                            }
                                        }
                                    }
                                }

                            }

                            logger.debug("MinoVel : handleEvent()#openDeviceSettings : action=%s", action);
                            Intent intent = new Intent(action);


                            if (options != null) {
                                intent.putExtras(options);
                            }

                            // The result goes to DeviceSettingsResultCallback with the target. An
                            // unknown action throws from startActivity and is reported as
                            // openDeviceSettingsFail.
                            Application.startActivityForResult(intent, DEVICE_SETTINGS_REQUEST_CODE, new DeviceSettingsResultCallback(MinoVel.this, eventTarget));
                        } catch (Exception ex) {
                            logger.error("MinoVel : handleEvent()#openDeviceSettings : opening email...exception %s", ex);
                            logger.error(ex);
                            sendEvent(OPEN_DEVICE_SETTINGS_FAIL, eventTarget, MinoVelException.General.SHOW_DEVICE_SETTINGS_ERROR.toJson(ex.getMessage()));
                        }
                    }
                    break;
                    
                    case openBrowser: {
                    	try {
                            logger.debug("MinoVel : handleEvent()#openBrowser : opening browser...");
                            JSONObject data = null;
                            if (e.getData() instanceof JSONObject) {
                                data = (JSONObject) e.getData();
                            } else if (e.getData() instanceof String) {
                                data = JSONUtils.getJsonObject((String) e.getData(), logger);
                            }
                            
                            if (data == null) {
                                logger.debug("MinoVel : handleEvent()#openBrowser : Invalid browser json data.");
                                sendEvent(OPEN_BROWSER_FAIL, eventTarget, "Invalid browser json data.");
                            } else {
                            	// Success is reported inside openBrowser. This case handles only
                            	// failures, Error subclasses included.
                            	openBrowser(e.getTarget(), data);
                                logger.debug("MinoVel : handleEvent()#openBrowser : open browser....done : sucess="+true);
                            }
                        } catch (Exception ex) {
                            logger.error("MinoVel : handleEvent()#openBrowser : open browser...exception %s", ex);
                            sendEvent(OPEN_BROWSER_FAIL, eventTarget, ex.getMessage());
                        } catch (Error err) {
                            logger.error("MinoVel : handleEvent()#openBrowser : open browser...error %s", err);
                            sendEvent(OPEN_BROWSER_FAIL, eventTarget, err.getMessage());
                        }    				
                    }                	
                    break;

                    case closeBrowser: {
                    	try {
                            logger.error("MinoVel : handleEvent()#closeBrowser : closing browser...");
                            boolean success = false;
                            // No event is sent whether closing works or not; exceptions and errors
                            // are only logged.
                            success = closeBrowser(e.getTarget());
                            logger.error("MinoVel : handleEvent()#closeBrowser : closing browser...done : "+success);
                            logger.error("MinoVel : handleEvent()#closeBrowser : closing browser...done");
                        } catch (Exception ex) {
                            logger.error("MinoVel : handleEvent()#closeBrowser : closing browser...exception %s", ex);
                        } catch (Error err) {
                            logger.error("MinoVel : handleEvent()#closeBrowser : closing browser...error %s", err);
                        }    				
                    }                	
                    break;  
                    
                    case getLaunchSupport: {
                    	// check whether the url from applet can be handled or not.
                    	try {
	            			logger.error("MinoVel : handleEvent()#getLaunchSupport : closing browser...");
                    		// The data must be a String. The JSONArray response is sent as event
                    		// data, so listeners receive the support list for each url.
                    		JSONArray response = getLaunchSupport((String)e.getData());
                    		logger.error("MinoVel : handleEvent()#getLaunchSupport : closing browser...done : " + response);
                    		sendEvent(GET_LAUNCH_SUPPORT_RESPONSE, eventTarget, response);
                    	}catch(Exception exc) {
	            			logger.error("MinoVel : handleEvent()#getLaunchSupport : closing browser...exception %s", exc);
	                    	sendEvent(GET_LAUNCH_SUPPORT_ERROR, eventTarget, exc.getMessage());   
	            		}catch(Error err) {
	            			logger.error("MinoVel : handleEvent()#getLaunchSupport : closing browser...error %s", err);
	                    	sendEvent(GET_LAUNCH_SUPPORT_ERROR, eventTarget, err.getMessage()); 
	            		}
                    }
                    break;

                    default:
                        logger.error("MinoVel : handleEvent()#unhandledEvent : event=%s", e.getTypeStr());
                }
        }
    }


    @Override
    public String getBase() {
        // No base is kept, and setBase ignores its argument.
        return null;
    }

    @Override
    public String getSourceId() {
        return SOURCE_ID;
    }

    /**
     * Only puts the event on the queue created in init. Nothing is handled on the caller's side,
     * and calling this before init fails because messageQueue is still null.
     */
    @Override
    public void handleEvent(IMEvent e) {
        messageQueue.addMessageToQueue(e);
    }

    @Override
    public void imReady() {
        // Only logs. setCuemeReady stores nothing, so readiness does not affect how events are
        // handled.
        logger.debug("MinoVel : imReady() : arrived");
        setCuemeReady(true);
        logger.debug("MinoVel : imReady() : setCuemeReady() raised.");
    }

    @Override
    public void init(Hashtable initInfo) {
        // initInfo must hold the IApplicationContext under 'appContext'. The logger is derived
        // from it before anything else logs, and the queue is started next.
        appContext = (IApplicationContext)initInfo.get("appContext");
        logger = appContext.getLogger(PACKAGE_NAME);

        logger.debug("MinoVel : init() : begin");
        messageQueue = new MessageQueue(this);
        messageQueue.startRunning();

        // Clear files left in the provider folder, if any.
        clearFileProviderFolder();

        logger.debug("MinoVel : init() : end");
    }

    @Override
    public void onApplicationBackground() {

    }

    @Override
    public void onApplicationForeground() {

    }

    @Override
    public void onContainerBackground() {

    }

    @Override
    public void onContainerForeground() {

    }

    @Override
    public boolean onRestoreState(Hashtable componentData, JSONObject state) {
        // No state is saved or restored. false and null are returned unconditionally.
        return false;
    }

    @Override
    public JSONObject onSaveState() {
        return null;
    }

    @Override
    public int processMessage(Object obj) {
    	// Catches any exception from doProcessEvent, so none propagates back to the queue, and
    	// returns 0 in every case.
    	try{
            doProcessEvent((IMEvent)obj);
    	}catch(Exception e){
        	logger.error(e);
    	}
        return 0;
    }

    @Override
    public boolean removeEventListener(String event, String listener) {
        return true;
    }

    @Override
    public boolean removeEventListeners() {
        return true;
    }

    @Override
    public void setBase(String id) {

    }

    /**
     * Logs the flag only. Nothing is stored.
     */
    public synchronized void setCuemeReady(boolean ready) {
        logger.debug("setCuemeReady() : isCuemeReady flag=%b", ready);
    }
    @Override
    public void setIMHandler(IM imHandler) {
        // Must be called before events are processed, since every reply goes through this handler.
        this.imHandler = imHandler;
    }

    @Override
    public void unInit() {
        logger.debug("MinoVel : unInit() : begin");
        // Stops the queue first, then deletes staged files, so URIs shared earlier point to files
        // that no longer exist after teardown.
        messageQueue.stopQueue();

        // Clear files left in the provider folder, if any.
        clearFileProviderFolder();
        logger.debug("MinoVel : unInit() : end");
    }
    
    
}
