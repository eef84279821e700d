package com.cydara.cueme.config;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cydara.cueme.config";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prod";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final boolean ENABLE_WEBVIEW_DEBUG = false;
    public static final boolean ENABLE_LOGCAT_DEBUG = false;
    public static final String CONTAINER_ID = "com.example.eva.mobile";
    public static final String FILE_PROVIDER_PATH = "com.example.eva.mobile.fileprovider";
    public static final String DM_SERVER_URL = "https://app.vendor.example/MobileDMWeb/dmserver";
    public static final String NOTIFICATION_SENDER_ID = "YOUR_NOTIFICATION_SENDER_ID";
}
