package com.cydara.mmi.launchapp;

/**
 * Shared error instances; each create call builds a new exception once, and its stack trace is
 * captured here, not where it is reported.
 */
final class MinoVel$MinoVelException$General
{
	public static final MinoVel$MinoVelException INVALID_EVENT_TARGET = MinoVel$MinoVelException.create(1000, "invalid_event_target", "Invalid event target");
	public static final MinoVel$MinoVelException INVALID_EVENT_DATA = MinoVel$MinoVelException.create(1001, "invalid_event_data", "Invalid event data.");
	public static final MinoVel$MinoVelException SDK_ERROR = MinoVel$MinoVelException.create(1002, "sdk_error", "SDK error.");
	public static final MinoVel$MinoVelException PRINT_ERROR = MinoVel$MinoVelException.create(1003, "print_error", "print error");
	public static final MinoVel$MinoVelException EMAIL_ERROR = MinoVel$MinoVelException.create(1004, "email_error", "Email error.");
	/**
	 * The app and device settings errors share the message key and differ only in code and
	 * description.
	 */
	public static final MinoVel$MinoVelException SHOW_APP_SETTINGS_ERROR = MinoVel$MinoVelException.create(1005, "settings_error", "show app settings error");
	public static final MinoVel$MinoVelException SHOW_DEVICE_SETTINGS_ERROR = MinoVel$MinoVelException.create(1006, "settings_error", "show device settings error");
	/**
	 * Permission and unknown errors use codes outside the 1000 range.
	 */
	public static final MinoVel$MinoVelException PERMISSIONS_ERROR = MinoVel$MinoVelException.create(8888, "permission_error", "User denied requested permissions.");
	public static final MinoVel$MinoVelException UNKNOWN_ERROR = MinoVel$MinoVelException.create(9999, "unknown_error", "unknown error.");
}
