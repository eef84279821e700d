package com.cydara.cueme.platform.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

import java.util.List;

/**
 * This Utility is for Wireless Network Communication.
 */
public class WLanUtil {
	/*
	 * Singleton instance of this class. The object instantiation is done in
	 * {@link getInstance}.
	 */
	private static WLanUtil instance = null;

	/** Provides access to the Wireless services. */
	private WifiManager wifiManager = null;

	/*
	 * Logger instance to log statements in this class.
	 */
	private Logger logger = null;

	/*
	 * To check whether it is initialized or not.
	 */
	public boolean initialized_ = false;

	/**
	 * Gets a String for signal quality (0,1,2,3,4,5) given the concerned
	 * android's wifi signal level value.
	 * 
	 * 
	 * @param rssiLevel
	 *            the rssi level.
	 * @return the quality string.
	 */
	private static String qualityName(int rssiLevel) {
		// Any level outside 0..5 falls through to "NA".
		String quality = "NA";
		switch (rssiLevel) {
		case 0:
			quality = "NOSIGNAL";
			break;

		case 1:
			quality = "POOR";
			break;

		case 2:
			quality = "FAIR";
			break;

		case 3:
			quality = "GOOD";
			break;

		case 4:
			quality = "VERYGOOD";
			break;

		case 5:
			quality = "EXCELLENT";
			break;

		default:
			break;
		}
		return quality;
	}

	/**
	 * Synchronized to prevent creation of multiple instances in multi threaded
	 * environment.
	 * 
	 * @return the singleton instance.
	 */
	public static synchronized WLanUtil getInstance() {
		if (instance == null) {
			instance = new WLanUtil();
		}

		// Initialization is redone on every call until the flag is set, so a first call that
		// failed inside initialize is retried on the next one.
		if (instance.initialized_ == false) {
			instance.initialize();
		}
		return instance;
	}

	/**
	 * Sets the logger.
	 * 
	 * @param logger
	 *            the logger to set.
	 */
	public synchronized void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * This method is responsible for enabling the WLAN.
	 * 
	 * @return 'true' if the WLAN is successfully enabled. A value of 'false'
	 *         otherwise.
	 */
	public boolean enable() {
		boolean success = false;

		try {
			if (!initialized_) {
				// The logger is only set through setLogger; if it was never set, this call throws,
				// the catch then throws again on the null logger, and the exception escapes.
				logger.debug("WLAN: Not initialized.");
			} else if (!this.wifiManager.isWifiEnabled()) {
				if (this.wifiManager.setWifiEnabled(true) == true) {
					logger.debug("WLAN: Enabled");
					success = true;
				}
			} else {
				logger.debug("WLAN: Already connected.");
			}
		} catch (Exception ex) {
			logger.error("WLAN: Exception: ", ex);
		}

		return success;
	}

	/**
	 * This method is responsible for disabling the WLAN.
	 */
	public void disable() {
		try {
			if (!initialized_) {
				logger.debug("WLAN: Not initialized.");
			} else {
				this.wifiManager.setWifiEnabled(false);
				logger.debug("WLAN: Disabled");
			}
		} catch (Exception ex) {
			logger.error("WLAN: Exception: ", ex);
		}
	}

	/**
	 * This method is responsible for initializing Wireless Service.
	 */
	public void initialize() {
		this.wifiManager = (WifiManager) Application.getContext().getSystemService(Context.WIFI_SERVICE);
		initialized_ = true;
	}

	public boolean isEnabled() {
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Gets the currently connected WiFi SSID.
	 * 
	 * @return the WiFi SSID.
	 */
	public String getSSID() {
		return (wifiManager.getConnectionInfo() != null) ? wifiManager.getConnectionInfo().getSSID() : null;
	}

	/**
	 * Gets the WiFi signal strength.
	 * <p>
	 * Returns a percentage value
	 * 
	 * @return the WiFi signal strength.
	 */
	public int getSignalStrength() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int rssi = 0;
		int percentage = 0;
		if (wifiInfo != null) {
			try {
				rssi = wifiInfo.getRssi();
				logger.debug("WiFI RSSI : %d", rssi);

				// An RSSI of exactly 0 is treated as no reading and leaves the result at 0 percent
				// rather than being mapped to a level.
				if (rssi != 0) {
					// Twenty levels, 0..19, spread over 0..100 percent; the cap to 100 only matters
					// if a level of 20 or more is ever returned.
					int level = WifiManager.calculateSignalLevel(rssi, 20);
					percentage = level * 100 / 19;
					if (percentage >= 100) {
						percentage = 100;
					}
				}
			} catch (Exception ex) {
				logger.error(ex);
			}
		}

		return percentage;
	}

	/**
	 * Gets the WiFi signal Strength.
	 * <p>
	 * Returns 'NOSIGNAL', 'POOR', 'FAIR', 'GOOD', 'VERYGOOD', 'EXCELLENT' or
	 * 'NA'
	 * 
	 * @return the WiFi signal strength string.
	 */
	public String getSignalQuality() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null) {
			// A missing connection info is reported as "NOSIGNAL", the same as a zero RSSI, not as
			// "NA".
			return qualityName(0);
		}

		try {
			int rssi = wifiInfo.getRssi();
			logger.debug("WiFI RSSI : %d", rssi);

			if (rssi != 0) {
				// A reading gives POOR..EXCELLENT (1..5); NOSIGNAL stays for no reading.
				int level = WifiManager.calculateSignalLevel(rssi, 5) + 1;
				return qualityName(level);
			}
		} catch (Exception ex) {
			logger.error(ex);
		}
		return qualityName(0);
	}

	/**
	 * This method is responsible for connecting to a profile which is already
	 * created
	 * 
	 * @param profileName
	 *            : the profile name.
	 * @return true if it connects to the already created profile else false.
	 */
	public boolean connectToProfile(String profileName) {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		String SSID = "";
		if (configs != null) {
			for (int i = 0; i < configs.size(); i++) {
				WifiConfiguration profile = configs.get(i);
				SSID = profile.SSID;
				// Configured SSIDs may be stored wrapped in double quotes; the quotes are stripped
				// so the comparison runs on the bare name, case-insensitively.
				if (profile.SSID.startsWith("\"") && profile.SSID.endsWith("\"")) {
					logger.debug("connectToProfile : Trim first and last quotes from profile ssid %s", SSID);
					SSID = profile.SSID.substring(1, (profile.SSID.length() - 1));
				}
				logger.debug("connectToProfile : profile SSID=%s, requested SSID=%s, profile.networkId=%d", SSID,
						profileName, profile.networkId);
				if (SSID.equalsIgnoreCase(profileName)) {
					// If enabling one match fails, the loop keeps trying later profiles with the
					// same name before reporting it missing.
					boolean connected = this.wifiManager.enableNetwork(profile.networkId, true);
					if (connected) {
						logger.debug("WLAN : Connected successfully to profile : %s", profileName);
						return true;
					}
				}
			}
			logger.error("WLAN : Couldn't find profile : %s", profileName);
		}
		return false;
	}
}
