package com.cyriro.wifimanagerplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.farproc.wifi.connecter.Wifi;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * Static entry points called from Unity. The context comes from UnityPlayer.currentActivity, and
 * the scan state is shared, so only one scan runs at a time.
 */
public class WiFiManagerPlugin {

	private static WifiManager _cachedWifiManager = null;
	private static final BroadcastReceiver scanResultsReceiver = new ScanResultsReceiver();
	private static final boolean VERBOSE = true; 					// verbose logging
	private static final String TAG = "WiFiManagerPlugin"; 		// name for debug logging
	private static boolean isScanning = false; 						// if scanning
	private static String ssidPrefixToScanFor; 						// SSID prefix to scan for
	private static ScanResult matchingScanResult; 					// last matching network found in scan results
	private static final int numOpenNetworksKept = 10; // how many open networks to keep configurations for


	public static String getCurrentNetworkSSID() {
		// returns ssid string value if joined
		// otherwise returns null
		String ssid = null;

		if (VERBOSE) Log.d(TAG, "getCurrentNetworkSSID");
		WifiInfo info = getWifiManager().getConnectionInfo();
		// The SSID from WifiInfo is usually wrapped in double quotes, unlike ScanResult.SSID.
		if(info.getSupplicantState() == SupplicantState.COMPLETED) {
			ssid = info.getSSID();
			if (VERBOSE) Log.d(TAG, "ssid " + ssid);
		} else {
			if (VERBOSE) Log.d(TAG, "no ssid");
		}
		return ssid;
	}

	public static boolean wiFiIsEnabled() {
		return getWifiManager().isWifiEnabled();
	}

	public static boolean setWiFiEnabled(boolean enabled) {
		return getWifiManager().setWifiEnabled(enabled);
	}

	public static boolean wiFiIsConnected() {
		// returns true iff Wi-Fi is turned on and SupplicantState returns COMPLETED
		boolean isConnected = false;

		if (wiFiIsEnabled()) {
			WifiInfo info = getWifiManager().getConnectionInfo();
			isConnected = info.getSupplicantState() == SupplicantState.COMPLETED;
		}
		return isConnected;
	}

	/**
	 * While a scan is pending, this logs and returns false without touching that scan's state.
	 * Otherwise it clears the previous match and registers the receiver before startScan, so the
	 * results broadcast cannot arrive unheard. If the system refuses the scan, the receiver is
	 * unregistered again and a later call can retry.
	 */
	public static boolean startNetworkScanForSsidWithPrefix(final String prefix) {
		boolean scanStarted = false;
		if (isScanning) {
			Log.e(TAG, "startNetworkScan called multiple times");

		} else {
			ssidPrefixToScanFor = prefix;
			matchingScanResult = null;

			final Activity activity = UnityPlayer.currentActivity;
			activity.registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			isScanning = true;
			scanStarted = getWifiManager().startScan();
			if (!scanStarted) {
				activity.unregisterReceiver(scanResultsReceiver);
				isScanning = false;
			}
		}
		return scanStarted;
	}

	public static boolean isScanning() {
		return isScanning;
	}

	public static String getScanResultSSID() {
		String ssid = null;
		if (matchingScanResult != null) {
			ssid = matchingScanResult.SSID;
		}
		return ssid;
	}

	public static boolean scanResultIsOpen() {
		// returns true if the matching network is open or if there is no matching network
		boolean isOpen = true;
		if (matchingScanResult != null) {
			String keyMgmt = Wifi.ConfigSec.getScanResultSecurity(matchingScanResult);
			isOpen = Wifi.ConfigSec.isOpenNetwork(keyMgmt);
		}
		return isOpen;
	}

	/**
	 * As with scanResultIsOpen, true also means no network matched, so check getScanResultSSID
	 * first.
	 */
	public static boolean scanResultIsConfigured() {
		boolean isConfigured = true;
		if (matchingScanResult != null) {
			WifiConfiguration config = getNetworkConfiguration(matchingScanResult);
			isConfigured = config != null;
		}
		return isConfigured;
	}

	/**
	 * This and the other join methods report true without trying anything when no network matched.
	 */
	public static boolean startJoiningNewScanResultNetwork(String key) {
		boolean attemptStarted = true;
		if (matchingScanResult != null) {
			final Activity activity = UnityPlayer.currentActivity;
			WifiManager wifiManager = getWifiManager();
			if (VERBOSE) Log.d(TAG, "Joining new network with given password");
			attemptStarted = Wifi.connectToNewNetwork(activity, wifiManager, matchingScanResult, key, numOpenNetworksKept);
		}
		return attemptStarted;
	}

	public static boolean startJoiningConfiguredScanResultNetwork() {
		boolean attemptStarted = true;
		if (matchingScanResult != null) {
			final Activity activity = UnityPlayer.currentActivity;
			WifiManager wifiManager = getWifiManager();
			WifiConfiguration configuration = getNetworkConfiguration(matchingScanResult);
			if (VERBOSE) Log.d(TAG, "Joining configured network with OS's password");
			attemptStarted = Wifi.connectToConfiguredNetwork(activity, wifiManager, configuration, false);
		}
		return attemptStarted;

	}

	public static boolean startJoiningConfiguredScanResultNetworkWithPassword(String key) {
		boolean attemptStarted = true;
		if (matchingScanResult != null) {
			final Activity activity = UnityPlayer.currentActivity;
			WifiManager wifiManager = getWifiManager();
			WifiConfiguration configuration = getNetworkConfiguration(matchingScanResult);
			if (VERBOSE) Log.d(TAG, "Joining configured network with given password");
			attemptStarted = Wifi.changePasswordAndConnect(activity, wifiManager, configuration, key, numOpenNetworksKept);
		}
		return attemptStarted;
	}

	public static int getCurrentSignalLevel(int argNumLevels) {
		// returns 0 if not connected
		int level = 0;
		if (VERBOSE) Log.d(TAG, "getCurrentSignalLevel");
		WifiInfo info = getWifiManager().getConnectionInfo();
		if(info.getSupplicantState() == SupplicantState.COMPLETED) {
			int rssi = info.getRssi();
			if (VERBOSE) Log.d(TAG, "rssi " + rssi);
			// Maps the RSSI to 0..argNumLevels-1 (for example 0 to 4 for five levels), so 0 can
			// also occur while connected.
			level = WifiManager.calculateSignalLevel(rssi, argNumLevels);
		}
		return level;
	}

	private static WifiManager getWifiManager() {
		// Fetched from the current activity on first use and reused afterwards.
		if (_cachedWifiManager == null) {
			_cachedWifiManager = (WifiManager)UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
		}
		return _cachedWifiManager;
	}

	// public so that ScanResultsReceiver can call it
	public static void handleScanResultsReceived() {
		// unregister this receiver
		final Activity activity = UnityPlayer.currentActivity;
		// Clearing isScanning here lets a later startNetworkScanForSsidWithPrefix call proceed.
		activity.unregisterReceiver(scanResultsReceiver);
		isScanning = false;
		// filter scan results for the SSID prefix
		List<ScanResult> results = getWifiManager().getScanResults();
		// The last matching entry wins, not the strongest one, and the match stays null if none
		// fits. The prefix test is case sensitive, and an empty prefix matches every network.
		for (ScanResult sr: results) {
			Log.i(TAG, "ScanResult ssid: "+ sr.SSID + " level: " + sr.level);
            if (sr.SSID.startsWith(ssidPrefixToScanFor)) {
				matchingScanResult = sr;
			}
		}
	}

	/**
	 * Returns the last configuration whose SSID matches with or without quotes. Returns null when
	 * none matches or the list is unavailable.
	 */
	public static WifiConfiguration getNetworkConfiguration(ScanResult argScanResult) {
		WifiConfiguration found = null;
		List<WifiConfiguration> networks = getWifiManager().getConfiguredNetworks();
		if (networks != null) {
			for (WifiConfiguration configuration : networks) {
				Log.i(TAG, "Configuration ssid: "+ configuration.SSID);

				// configured SSIDs are usually stored in quotes
				if (configuration.SSID != null && (configuration.SSID.equals(argScanResult.SSID)
						|| configuration.SSID.equals("\"" + argScanResult.SSID + "\""))) {
					if (VERBOSE) Log.d(TAG, "Found existing configuration");
					found = configuration;
				}
			}
		}
		return found;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
        return Build.MODEL;
	}

	public static boolean usingMobileData() {
		// only checked when the SIM is ready
		boolean usingData = false;

		final Activity activity = UnityPlayer.currentActivity;
        TelephonyManager telMan = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a ready SIM, this method returns false.
        if (telMan.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // Settings.Global exists from API 17, and earlier releases keep this value in
            // Settings.Secure. A missing setting counts as data on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    int value = android.provider.Settings.Global.getInt(activity.getContentResolver(), "mobile_data", 1);
                    usingData = value == 1;
			} else {
                int value = android.provider.Settings.Secure.getInt(activity.getContentResolver(), "mobile_data", 1);
                usingData = value == 1;
			}
        }
        return usingData;
    }

	public static boolean isInFlightMode() {
		boolean flightMode = false;

		final Activity activity = UnityPlayer.currentActivity;
        // Read whatever the SIM state, since airplane mode often leaves the SIM not ready.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // A missing setting reads as 0, meaning airplane mode is off. Before API 17
                    // the value lives in Settings.System.
                    int value = android.provider.Settings.Global.getInt(activity.getContentResolver(), "airplane_mode_on", 0);
                    flightMode = value != 0;
			} else {
                int value = android.provider.Settings.System.getInt(activity.getContentResolver(), "airplane_mode_on", 0);
                flightMode = value != 0;
			}
        return flightMode;
	}
}
