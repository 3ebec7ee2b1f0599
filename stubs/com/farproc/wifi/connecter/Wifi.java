/*
 * Replacement for the Wi-Fi connection library that WiFiManagerPlugin calls, which no package
 * registry serves. Written from its callers: only the members they use, each doing its work
 * through the WifiManager it is handed.
 */
package com.farproc.wifi.connecter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Connects the device to a Wi-Fi network through the WifiManager it is given. The security type is
 * read either from a scan result's capabilities (checked for WEP, then PSK, then EAP) or from a
 * saved configuration's key management. The key is then written into the matching field, and the
 * network is added or updated before being enabled, saved and reconnected. After a new open
 * network is added, the open configurations with the lowest network ids beyond the kept count are
 * removed, stopping at the first removal that fails.
 */
public class Wifi {

	public static class ConfigSec {
		private static final String OPEN = "Open";
		private static final String WEP = "WEP";
		private static final String PSK = "PSK";
		private static final String EAP = "EAP";

		/** Reads the security from capabilities such as "[WPA2-PSK-CCMP][ESS]". */
		public static String getScanResultSecurity(ScanResult scanResult) {
			final String capabilities = scanResult.capabilities == null ? "" : scanResult.capabilities;
			for (String security : new String[] {WEP, PSK, EAP}) {
				if (capabilities.contains(security)) {
					return security;
				}
			}
			return OPEN;
		}

		public static boolean isOpenNetwork(String security) {
			return OPEN.equals(security);
		}

		private static String getConfigurationSecurity(WifiConfiguration config) {
			if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
				return PSK;
			}
			if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
				return EAP;
			}
			return config.wepKeys[0] != null ? WEP : OPEN;
		}
	}

	public static boolean connectToNewNetwork(Context ctx, WifiManager wifiManager, ScanResult scanResult, String key, int numOpenNetworksKept) {
		final String security = ConfigSec.getScanResultSecurity(scanResult);
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + scanResult.SSID + "\"";
		setKey(config, security, key);
		config.networkId = wifiManager.addNetwork(config);
		if (config.networkId == -1) {
			return false;
		}
		if (ConfigSec.isOpenNetwork(security) && !removeOldestOpenNetworks(wifiManager, numOpenNetworksKept)) {
			return false;
		}
		return connectToConfiguredNetwork(ctx, wifiManager, config, false);
	}

	/** Enables this network alone, saves the configurations and (re)connects to it. */
	public static boolean connectToConfiguredNetwork(Context ctx, WifiManager wifiManager, WifiConfiguration config, boolean reassociate) {
		if (!wifiManager.enableNetwork(config.networkId, true) || !wifiManager.saveConfiguration()) {
			return false;
		}
		return reassociate ? wifiManager.reassociate() : wifiManager.reconnect();
	}

	public static boolean changePasswordAndConnect(Context ctx, WifiManager wifiManager, WifiConfiguration config, String key, int numOpenNetworksKept) {
		setKey(config, ConfigSec.getConfigurationSecurity(config), key);
		if (wifiManager.updateNetwork(config) == -1) {
			return false;
		}
		return connectToConfiguredNetwork(ctx, wifiManager, config, false);
	}

	private static void setKey(WifiConfiguration config, String security, String key) {
		final String quotedKey = "\"" + key + "\"";
		if (ConfigSec.PSK.equals(security)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = quotedKey;
		} else if (ConfigSec.EAP.equals(security)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			config.enterpriseConfig.setPassword(key);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			if (ConfigSec.WEP.equals(security)) {
				config.wepKeys[0] = quotedKey;
				config.wepTxKeyIndex = 0;
			}
		}
	}

	/** Keeps the numOpenNetworksKept newest open configurations (highest network ids). */
	private static boolean removeOldestOpenNetworks(WifiManager wifiManager, int numOpenNetworksKept) {
		List<WifiConfiguration> openNetworks = new ArrayList<WifiConfiguration>();
		List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
		if (networks != null) {
			for (WifiConfiguration config : networks) {
				if (ConfigSec.isOpenNetwork(ConfigSec.getConfigurationSecurity(config))) {
					openNetworks.add(config);
				}
			}
		}
		openNetworks.sort(Comparator.comparingInt(config -> config.networkId));
		for (int i = 0; i < openNetworks.size() - numOpenNetworksKept; i++) {
			if (!wifiManager.removeNetwork(openNetworks.get(i).networkId)) {
				return false;
			}
		}
		return true;
	}
}
