/*
 * Checks the static WiFi plugin against Robolectric's WifiManager and TelephonyManager shadows and
 * the global settings. setUp gives each test a fresh activity, resets the plugin's cached manager
 * and scan flag, and loads three scan results. The helpers set the current connection, run a
 * prefix scan to completion by idling the main looper, and add saved networks. Tests then read the
 * plugin's answers about WiFi state, the chosen scan result and the configurations it writes or
 * enables.
 */
package com.cyriro.wifimanagerplugin;

import static com.cyriro.UnityHostExample.scanResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WiFiManagerPluginTest {
    Activity activity;
    WifiManager wifiManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The plugin's statics outlive the application of an earlier test in this sandbox.
        ReflectionHelpers.setStaticField(WiFiManagerPlugin.class, "_cachedWifiManager", null);
        // A scan left pending would make the next test's first start return false, as the
        // pending-scan test shows.
        ReflectionHelpers.setStaticField(WiFiManagerPlugin.class, "isScanning", false);
        wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // Only the two CyriRo entries match the CyriRo prefix, and only CyriRo-Open has plain
        // "[ESS]" capabilities.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                scanResult("CyriRo-Open", "[ESS]", -70),
                scanResult("Home", "[WPA2-PSK-CCMP][ESS]", -60),
                scanResult("CyriRo-Cam", "[WPA2-PSK-CCMP][ESS]", -50)));
    }

    void connection(SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(state);
        shadowOf(info).setSSID("Home");
        shadowOf(info).setRssi(-60);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    void scan(String prefix) {
        WiFiManagerPlugin.startNetworkScanForSsidWithPrefix(prefix);
        // Idling delivers the scan results and ends isScanning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The SSID is stored exactly as given, with or without quotes. addNetwork returns the new
     * networkId.
     */
    int configure(String ssid, String key) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.preSharedKey = key;
        return wifiManager.addNetwork(config);
    }

    @Test
    public void wifiStateWhenConnected() {
        // setWiFiEnabled answers true whether it enables or disables, and wiFiIsEnabled follows
        // it.
        assertTrue(WiFiManagerPlugin.setWiFiEnabled(false));
        assertFalse(WiFiManagerPlugin.wiFiIsEnabled());
        assertTrue(WiFiManagerPlugin.setWiFiEnabled(true));
        assertTrue(WiFiManagerPlugin.wiFiIsEnabled());
        connection(SupplicantState.COMPLETED);
        assertTrue(WiFiManagerPlugin.wiFiIsConnected());
        // The quotes are kept, as WifiInfo returns the SSID.
        assertEquals("\"Home\"", WiFiManagerPlugin.getCurrentNetworkSSID());
        // -60 dBm spread over 5 levels (0 to 4) lands in the top one, 4.
        assertEquals(4, WiFiManagerPlugin.getCurrentSignalLevel(5));
    }

    @Test
    public void wifiStateWhenNotConnectedOrDisabled() {
        connection(SupplicantState.SCANNING);
        assertFalse(WiFiManagerPlugin.wiFiIsConnected());
        // In the SCANNING state the SSID is null and the signal level is 0.
        assertNull(WiFiManagerPlugin.getCurrentNetworkSSID());
        assertEquals(0, WiFiManagerPlugin.getCurrentSignalLevel(5));
        connection(SupplicantState.COMPLETED);
        WiFiManagerPlugin.setWiFiEnabled(false);
        // The info still says COMPLETED, but with WiFi disabled the plugin reports not connected.
        assertFalse(WiFiManagerPlugin.wiFiIsConnected());
    }

    @Test
    public void scanForPrefixFindsTheLastMatchingNetwork() {
        assertTrue(WiFiManagerPlugin.startNetworkScanForSsidWithPrefix("CyriRo"));
        assertTrue(WiFiManagerPlugin.isScanning());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WiFiManagerPlugin.isScanning());
        // CyriRo-Cam is both the later and the stronger of the two matches.
        assertEquals("CyriRo-Cam", WiFiManagerPlugin.getScanResultSSID());
        // Its capabilities include WPA2-PSK, so it is not open, and nothing is configured yet.
        assertFalse(WiFiManagerPlugin.scanResultIsOpen());
        assertFalse(WiFiManagerPlugin.scanResultIsConfigured());
    }

    @Test
    public void scanRulesForPendingScansMissingAndOpenNetworks() {
        assertTrue(WiFiManagerPlugin.startNetworkScanForSsidWithPrefix("Home"));
        // A start while a scan is pending returns false and leaves the prefix as Home, which is
        // why Home is the result.
        assertFalse(WiFiManagerPlugin.startNetworkScanForSsidWithPrefix("CyriRo"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", WiFiManagerPlugin.getScanResultSSID());

        scan("Cafe");
        // With no match the SSID is null, yet both open and configured answer true.
        assertNull(WiFiManagerPlugin.getScanResultSSID());
        assertTrue(WiFiManagerPlugin.scanResultIsOpen());
        assertTrue(WiFiManagerPlugin.scanResultIsConfigured());

        // The prefix CyriRo-O matches only CyriRo-Open, whose plain "[ESS]" counts as open.
        scan("CyriRo-O");
        assertTrue(WiFiManagerPlugin.scanResultIsOpen());

        // When startScan fails, the plugin's start returns false and leaves no scan pending.
        shadowOf(wifiManager).setStartScanSucceeds(false);
        assertFalse(WiFiManagerPlugin.startNetworkScanForSsidWithPrefix("Home"));
        assertFalse(WiFiManagerPlugin.isScanning());
    }

    @Test
    public void configurationIsFoundWithOrWithoutQuotes() {
        scan("CyriRo-Cam");
        int id = configure("CyriRo-Cam", "\"secret\"");
        assertTrue(WiFiManagerPlugin.scanResultIsConfigured());
        wifiManager.removeNetwork(id);
        // The same network saved with a quoted SSID is found too.
        configure("\"CyriRo-Cam\"", "\"secret\"");
        assertTrue(WiFiManagerPlugin.scanResultIsConfigured());
    }

    @Test
    public void joiningANewNetworkConfiguresItWithTheKeyAndEnablesIt() {
        scan("CyriRo");
        assertTrue(WiFiManagerPlugin.startJoiningNewScanResultNetwork("secret"));
        WifiConfiguration config = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"CyriRo-Cam\"", config.SSID);
        assertEquals("\"secret\"", config.preSharedKey);
        // Joining a new network enables the configuration it just added, which is the one read
        // above.
        assertEquals(new Pair<>(config.networkId, true), shadowOf(wifiManager).getLastEnabledNetwork());
    }

    @Test
    public void joiningAConfiguredNetworkEnablesItAndTakesANewKey() {
        int id = configure("\"CyriRo-Cam\"", "\"old\"");
        scan("CyriRo");
        assertTrue(WiFiManagerPlugin.startJoiningConfiguredScanResultNetwork());
        // The existing configuration is enabled; no second one is added.
        assertEquals(new Pair<>(id, true), shadowOf(wifiManager).getLastEnabledNetwork());
        assertTrue(WiFiManagerPlugin.startJoiningConfiguredScanResultNetworkWithPassword("newsecret"));
        // The new key replaces the old one and is stored quoted.
        assertEquals("\"newsecret\"", shadowOf(wifiManager).getWifiConfiguration(id).preSharedKey);
    }

    @Test
    public void joiningWithoutAMatchChangesNothing() {
        scan("Cafe");
        assertTrue(WiFiManagerPlugin.startJoiningNewScanResultNetwork("secret"));
        assertTrue(WiFiManagerPlugin.startJoiningConfiguredScanResultNetwork());
        assertTrue(WiFiManagerPlugin.startJoiningConfiguredScanResultNetworkWithPassword("secret"));
        // With no match, all three join calls still answer true, but nothing is added or enabled.
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
        assertNull(shadowOf(wifiManager).getLastEnabledNetwork());
    }

    @Test
    public void mobileDataIsReadOnlyWhenTheSimIsReadyAndFlightModeAlways() {
        Settings.Global.putInt(activity.getContentResolver(), "mobile_data", 1);
        Settings.Global.putInt(activity.getContentResolver(), "airplane_mode_on", 1);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // With the SIM absent, mobile_data=1 is not reported, while flight mode is read whatever
        // the SIM state.
        assertFalse(WiFiManagerPlugin.usingMobileData());
        assertTrue(WiFiManagerPlugin.isInFlightMode());
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(WiFiManagerPlugin.usingMobileData());
        Settings.Global.putInt(activity.getContentResolver(), "airplane_mode_on", 0);
        assertFalse(WiFiManagerPlugin.isInFlightMode());
    }
}
