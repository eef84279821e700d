package com.cydara.cueme.config;

import com.datatheorem.android.trustkit.TrustKit;

import java.util.Hashtable;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * Builds the fixed property tables the container reads at startup. Every value is a String, so
 * consumers must parse numbers and flags themselves.
 */
public class CuemeConfigurator {

    /**
     * The JSON argument is ignored, so the result is always the build-time URL.
     */
    public static String getDMServerUrl(JSONObject jsonObject) {
        return BuildConfig.DM_SERVER_URL;
    }

    /**
     * A new table is built on each call, so callers may change their copy without affecting later
     * calls.
     */
    public static Hashtable<String, String> getCuemeWorkbenchProperties() {

        Hashtable<String, String> cuemeWorkbenchProperties = new Hashtable<>();

        /**
         * To support offline authentication property
         */
        cuemeWorkbenchProperties.put("MultiUserAuthentication", "false"); // false - single user logon, true - multi user logon
        // Reaching 3 failed online logins clears all user data, so raising this value widens the
        // number of guesses allowed before a wipe.
        cuemeWorkbenchProperties.put("online.authentication.maxFailAttempts", "3"); // app will clear all user data on failed attempts exceed/reach maxAttempts
        cuemeWorkbenchProperties.put("offline.authentication", "true"); // to enable or disable offline support
        // Milliseconds: 5 min × 60 s × 1000 = 300000.
        cuemeWorkbenchProperties.put("offline.authentication.interval", "300000"); //to set the interval in which workbench authenticates the credentials (Millis) - 5mins
        cuemeWorkbenchProperties.put("offline.authentication.maxFailAttempts", "3"); // app will clear all user data on failed attempts exceed/reach maxAttempts
        cuemeWorkbenchProperties.put("offline.authentication.useAdditionalPasscode", "false"); // to perform offline authentication with user credentials after certain attempts


        /**
         * To disable the component and resource updates
         */
        cuemeWorkbenchProperties.put("disable.component.updates", "true");
        // Resource updates stay on while component updates are off. The all-updates switch below
        // must stay false or it overrides both.
        cuemeWorkbenchProperties.put("disable.resource.updates", "false");
        // True here would stop resource updates even though the line above leaves them on.
        cuemeWorkbenchProperties.put("disable.all.updates", "false");

        /**
         * To enable Polling for pending Notifications
         */
        cuemeWorkbenchProperties.put("notifications.poll.enable", "true");
        // Milliseconds, the same 5 minute period as offline re-authentication: 300000 = 5 × 60000.
        cuemeWorkbenchProperties.put("notifications.poll.interval", "300000"); //to set the interval in which workbench checks for pending notifications (Millis) - 5mins

        /**
         *
         * This property is used to set the interval of token validation in the workbench. Interval value in milliseconds
         */
        cuemeWorkbenchProperties.put("tokenvalidation.interval", "1800000"); //30mins

        /***
         * FLAG to clear the cache when the user is logged out.
         */
        cuemeWorkbenchProperties.put("clearCache.onLogout", "false");

        /***
         * FLAG to clear the cache when the user exits the EVA App
         */
        cuemeWorkbenchProperties.put("clearCache.onExit", "false");

        // Workbench waits 1000 milliseconds (1 second) before reporting queued events to the server.
        // waiting time starts once the event is added to the queue.
        cuemeWorkbenchProperties.put("report.events.waiting.time", "1000");

        /**
         * Container Id.
         */
        cuemeWorkbenchProperties.put("ContainerId", BuildConfig.CONTAINER_ID);

        /***
         * Container Optimization Settings
         */
        cuemeWorkbenchProperties.put("container.optimization.extractPrepackageOnStartup", "true");
        // Component status reporting is off as an optimisation, so the server gets no
        // per-component status from this container.
        cuemeWorkbenchProperties.put("container.optimization.disableComponentStatusReporting", "true");
        cuemeWorkbenchProperties.put("container.optimization.useTransactionsForWorkbenchDb", "true");
        // Printed on every call, with no check tied to the debug flags.
        System.out.println("getCuemeWorkbenchProperties. success ");

        return cuemeWorkbenchProperties;
    }

    /**
     * The log level here is 4, the same value as LogHelper.ERROR, if the two scales match.
     */
    public static Hashtable<String, String> getLogProperties() {

        // Size is in kilobytes: 3 files × 1024 KB caps local logs at about 3 MB.
        Hashtable<String, String> logProperties = new Hashtable<>();

        /**
         * Log level setting
         */
        logProperties.put("log.level", "4");

        /**
         * Size of the log files in Kilobytes
         */
        logProperties.put("log.file.size", "1024");

        /**
         * Number of log files to be maintained
         */
        logProperties.put("log.file.count", "3");

        /**
         * This property specifies how often the client logs must be uploaded to DM Server
         * The value is in milliseconds
         */
        logProperties.put("log.upload.interval", "60000");

        /**
         * Change this to log the application's package
         */
        logProperties.put("log.package.root", "com.cydara");

        // Upload interval 60000 ms means one upload per minute.
        System.out.println("getLogProperties. success ");
        return logProperties;
    }

    /**
     * Browser and container behaviour flags. Keys are read by name, so a typo silently falls back
     * to whatever the consumer does for a missing key.
     */
    public static Hashtable<String, String> getMMIBrowserProperties() {

        //MMI Specific Properties
        Hashtable<String, String> browserProperties = new Hashtable<>();

        /***
         * Flag to show title bar actions.
         */
        browserProperties.put("workbench.titlebar.visible", "false");

        // The notification bar stays visible while the title bar above is hidden.
        browserProperties.put("workbench.notificationbar.visible", "true");

        // This property enables the screenshot capture
        browserProperties.put("screenshot.enable", "true");

        /**
         *  Cookie sent with dm server requests for the container login extension.
         *  Important: Product Cookies will not be sent with DM server requests when this property is added.
         */
        browserProperties.put("security.cookie", "SMSESSION");

        /***
         * Container splash screen feature. It displays a progress circle when the container is first launched.
         * Use 'startOnContainerLaunch' to enable display of the splash screen when the container launches.
         * Use 'stopOnAppLaunch' to disable the splash screen when user first launches an App.
         * Use type to specify image or webview to display splash.
         */
        browserProperties.put("container.splash.enable", "true");
        // The splash appears at container launch and, because stopOnAppLaunch is false, is not
        // dismissed when the first App starts.
        browserProperties.put("container.splash.startOnContainerLaunch", "true");
        browserProperties.put("container.splash.stopOnAppLaunch", "false");
        // Must be "image" or "webview", per the property description above.
        browserProperties.put("container.splash.type", "webview");
        // Hex RGB colour string.
        browserProperties.put("container.splash.backgroundColor", "#201d27");

        /***
         * Orientation preference. Set to portrait, landscape, or auto.
         * Use auto for auto orientation.
         * Use landscape for lock landscape orientation during installation.
         * Use portrait for lock portrait orientation during installation.
         */
        browserProperties.put("container.orientation.preference", "portrait");

        /**
         * Container Analytics Settings
         */
        browserProperties.put("container.analytics.enable", "false");
        // Named even though analytics is disabled; it only matters if the enable flag above
        // becomes true.
        browserProperties.put("container.analytics.plugin", "com.cydara.container.analytics.adobe.CuemeAnalyticsAgent");

        /***
         * Container Security Settings
         */
        browserProperties.put("container.security.maskApplicationScreenOnBackground", "false"); // set to true to mask or cover the application's face on minimize or move to background
        // Changing the encryption scheme may leave data written under the other scheme unreadable.
        browserProperties.put("container.security.useEncryptionWithHMAC", "true"); // container utilizes this flag to use encryptionWithHMAC algorithm.
        // Pinning relies on getSSLSocketFactoryWithSSLPinning below, which needs TrustKit
        // initialised first.
        browserProperties.put("container.security.enableSSLPinning", "true"); // container utilizes this flag to enable or disable SSLPinning. Set to true to enable SSL pinning.
        // False blocks plain HTTP, so every server URL, including the DM server, must be https.
        browserProperties.put("container.security.cleartextTrafficPermitted", "false"); // set to false to disable all cleartext traffic to and from your app.

        // Both database encryption switches are negative flags: false keeps encryption on.
        browserProperties.put("disable.workbench.database.encryption", "false");
        browserProperties.put("disable.application.database.encryption", "false"); //set true to disable application datastore encryption.

        //max number of applications that are allowed to be installed in container.
        browserProperties.put("multiple.applications.limit", "5");

        //flag to install multiple application (true)
        browserProperties.put("workbench.multiple.applications", "false");

        //application pause support
        browserProperties.put("AppPauseSupported", "false");

        //======================
        // Recorder settings
        // ======================
        browserProperties.put("recorder.encoding", "THREEGPP");
        // 8-bit mono at 8000 Hz gives 8000 bytes per second of raw audio before encoding.
        browserProperties.put("recorder.bits", "8");
        browserProperties.put("recorder.rate", "8000");
        browserProperties.put("recorder.channel", "1");

        // ======================
        // Free tts settings
        // ======================
        browserProperties.put("tts.encoding", "PCM");
        // 16-bit mono at 8000 Hz PCM gives 16000 bytes per second.
        browserProperties.put("tts.bits", "16");
        browserProperties.put("tts.rate", "8000");
        browserProperties.put("tts.channel", "1");

        // Client->DM Server HTTP(S) maximum transmission timeout- 1 minute
        browserProperties.put("dmserver.timeout", "60000");

        // Determines to use Bluetooth device name for Application Download. true or false.
        browserProperties.put("use.bluetooth.for.deviceName", "false");

        /**
         * File provider authority and path used by the container.
         */
        browserProperties.put("file.provider.authority", BuildConfig.FILE_PROVIDER_PATH);
        // Relative folder under the FileProvider authority. The trailing slash is part of the
        // value.
        browserProperties.put("file.provider.authority.path", "sharefolder/");

        /**
         * Notification Sender Id. Required for push notification.
         * Set property to true to use application label as notification title
         * Set property to true to enable Firebase Cloud Messaging (fcm)
         */
        browserProperties.put("notification.sender.id", BuildConfig.NOTIFICATION_SENDER_ID);
        // Sender id comes from BuildConfig; FCM is enabled here, so push needs a real id there.
        browserProperties.put("notification.useAppLabelAsTitle", "false");
        browserProperties.put("notification.enableFCM", "true");

        // BackButton support in integration apps.
        browserProperties.put("disable.application.backButton", "true");

        /**
         * Voice Biometrics property, Purpose - Enrollment Liveness - To validate voice Passphrase for Enrollment
         */
        browserProperties.put("eva.biometricauth.enrollment.liveness", "true");

        // Enrollment passphrase and instruction shown to the user
        browserProperties.put("eva.biometricauth.enrollment.passphrase", "Nova, its me");
        // The instruction repeats the passphrase text, so both values must be changed together.
        browserProperties.put("eva.biometricauth.enrollment.instruction.message", "You can say \"Nova it's me\" three times to enroll.");

        // Enrollment allows 60 s, while each authentication attempt gets 15 s.
        browserProperties.put("eva.biometricauth.enrollment.timeout", "60000");
        browserProperties.put("eva.biometricauth.authentication.timeout", "15000");


        /**
         * file extension related preference setting.
         * content-type format: fileExtension:content/type
         */
        browserProperties.put("file.ext.content.type", "pdf:application/pdf");

        // Lets child windows open non-http schemes such as tel.
        browserProperties.put("browser.allowCustomUriFromChildWindow", "true"); // allow custom URI schemes (e.g. tel) from child windows
        // True or unset selects AES-256, and false selects plain AES. Switching may affect reading
        // an existing workbench database.
        browserProperties.put("database.encryption.useAes256", "true"); // WorkbenchDataBase Encryption Type. use aes 256 if true/not-set and AES is set if false
        browserProperties.put("browser.allowThirdpartyCookies", "true");
        browserProperties.put("browser.enableCache", "true");


        System.out.println("getMMIBrowserProperties. success ");
        return browserProperties;
    }

    /**
     * Keys are numeric strings. 116 and 126 are absent, so looking up those codes returns null.
     */
    public static Hashtable<String, String> getErrorCodes() {

        Hashtable<String, String> errorCodes = new Hashtable<>();

        errorCodes.put("101", "Invalid response");
        errorCodes.put("102", "Connection Failure");
        errorCodes.put("103", "Update Failed. Contact admin.");
        errorCodes.put("104", "Invalid response from server.");
        errorCodes.put("105", "Invalid Content-Type");
        errorCodes.put("106", "Internal Error");
        errorCodes.put("107", "Failed download");
        errorCodes.put("108", "Failed to open Workbench Datastore.");
        errorCodes.put("109", "DM server url is not set.");
        errorCodes.put("110", "Connection Failure. Offline login is not allowed.");
        errorCodes.put("111", "Invalid offline code.");
        errorCodes.put("112", "Authentication failed. Please do online login.");
        errorCodes.put("113", "OfflineLogin not allowed. Reason : Date Expired.");
        errorCodes.put("114", "Token Validation Failure.");
        errorCodes.put("115", "Protocol version not supported.");
        errorCodes.put("117", "delete Component failed.");
        errorCodes.put("118", "Application Uninstall failed.");
        errorCodes.put("119", "Installation of Application/Component failed.");
        errorCodes.put("120", "Another Update in progress.");
        errorCodes.put("121", "Workbench Resource Not found.");
        errorCodes.put("122", "Page Load Error.");
        errorCodes.put("123", "Application Launch Failed : Application is marked for deletion." );
        errorCodes.put("124", "Application Launch Failed : Maximum application launch limit exceeded." );
        errorCodes.put("125", "Application Launch Failed : Application is an Online app." );
        errorCodes.put("127", "Application Launch Failed" );
        errorCodes.put("128", "Unique ID generation failed.");
        errorCodes.put("129", "Container Login Extension Error: Unhandled preLogin result data.");
        errorCodes.put("130", "Failed to migrate MAC address change.");
        System.out.println("getErrorCodes. success ");
        return errorCodes;
    }


    /**
     * Always empty, so no extension plugins are registered.
     */
    public static  Hashtable<String, String> getContainerPlugins() {
        Hashtable<String, String> extensionPlugins = new Hashtable<>();
        return extensionPlugins;
    }

    /**
     * TrustKit must already be initialised or getInstance fails. Pins are looked up per host name.
     */
    public static SSLSocketFactory getSSLSocketFactoryWithSSLPinning(String hostName){

        return TrustKit.getInstance().getSSLSocketFactory(hostName);
    }
}
