/*
 * Drives the WLanUtil singleton against Robolectric's WifiManager shadow in one test. It covers
 * switching Wi-Fi on and off, reading the SSID and signal from connection info set on the shadow,
 * and connecting to a saved network profile. An activity is built first so the application context
 * and its Wi-Fi service exist; the logger is set before initialize.
 */
package com.cydara.cueme.platform.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cydara.cueme.launcher.LauncherActivity;
import com.cydara.mmi.log.CuemeLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Wi-Fi helper's public calls, on Robolectric's Wi-Fi shadows as the device. */
@RunWith(RobolectricTestRunner.class)
public class WLanUtilTest {

    @Test
    public void wifiStateSignalAndProfiles() {
        LauncherActivity host = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        WifiManager wifi = (WifiManager) host.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WLanUtil wlan = WLanUtil.getInstance();
        wlan.setLogger(CuemeLogger.getLogger("test"));
        wlan.initialize();

        // Starts with Wi-Fi off, so enable() must actually change the state.
        wifi.setWifiEnabled(false);
        assertFalse(wlan.isEnabled());
        assertTrue(wlan.enable());
        assertTrue(wlan.isEnabled());
        wlan.disable();
        assertFalse(wlan.isEnabled());

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("office");
        // With an RSSI of -55, the signal strength must be above 50 and the quality EXCELLENT.
        shadowOf(info).setRssi(-55);
        shadowOf(wifi).setConnectionInfo(info);
        // The SSID comes back in the quoted form that WifiInfo holds.
        assertEquals("\"office\"", wlan.getSSID());
        assertTrue(wlan.getSignalStrength() > 50);
        assertEquals("EXCELLENT", wlan.getSignalQuality());

        WifiConfiguration profile = new WifiConfiguration();
        profile.SSID = "\"office\"";
        wifi.addNetwork(profile);
        // "OFFICE" matches the saved profile "\"office\"", so the match ignores case and the
        // quotes; "home" has no saved profile and fails.
        assertTrue(wlan.connectToProfile("OFFICE"));
        assertFalse(wlan.connectToProfile("home"));
    }
}
