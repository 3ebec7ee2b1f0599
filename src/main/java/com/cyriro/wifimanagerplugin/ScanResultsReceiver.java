package com.cyriro.wifimanagerplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Scan Receiver
 */
public class ScanResultsReceiver extends BroadcastReceiver{

    private static final boolean VERBOSE = true; 					// verbose logging
    private static final String TAG = "WiFiManagerPlugin"; // name for debug logging


    /**
     * Registered only while a scan is pending. The handler unregisters it, so one results
     * broadcast is handled per scan.
     */
    @Override
    public void onReceive(Context c, Intent intent) {
        if (VERBOSE) Log.d(TAG, "ScanResultsReceiver onReceive");

        // let WiFiManagerPlugin's static method handle the results
        WiFiManagerPlugin.handleScanResultsReceived();
    }
}
