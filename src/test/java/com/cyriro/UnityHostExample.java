/*
 * Runs one scripted session of all three plugins on a Robolectric activity and prints each call
 * with its answer, acting both as the Unity caller and as the far side that answers. The session
 * goes Bluetooth, then WiFi, then phone state, then video muxing. Each step first loads shadow
 * state (a fake peripheral, scan results, SIM and settings values), then calls the plugin, then
 * plays the device's reply by invoking the captured callbacks directly. The fixture helpers are
 * public static so the plugin tests build the same devices, services and scan results. Nothing
 * here asserts; results are only printed through show.
 */
package com.cyriro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cyriro.ble_hg.BLE_CyriRo;
import com.cyriro.videomuxer.AvcMuxer;
import com.cyriro.wifimanagerplugin.WiFiManagerPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

/**
 * The example: plays the Unity game that loads the three plugins, with Robolectric as the Android
 * host playing the phone and the peripheral. Unity's share is what a game does: it calls the
 * plugins and the UnityPlayer stand-in prints what they send back. Plain "mvn test" skips it; run
 * it with "mvn -q test -Dtest=UnityHostExample".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * The fake peripheral exposes these UUIDs, and the plugin is asked to scan for, subscribe to
     * and write them. The BLE tests import both, so changing them changes every BLE fixture.
     */
    public static final String USER_SERVICE = "A495FF20-C5B1-4B44-B512-1370F02D74DE";
    public static final String USER_CHARACTERISTIC = "A495FF21-C5B1-4B44-B512-1370F02D74DE";

    @Test
    public void run() throws Exception {
        // setup() takes the activity through its start-up lifecycle, so its package manager and
        // system services are the shadowed ones configured below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This must be set before any plugin call. The WiFi and muxer calls below take no context
        // argument, and every plugin test sets this same field in its setup.
        UnityPlayer.currentActivity = activity;
        bluetooth(activity);
        wifi(activity);
        phone(activity);
        movie();
    }

    /**
     * Prints "> call", and adds " = result" only when result is non-null. A void call passed as
     * null and a call whose real answer is null therefore print the same way.
     */
    static void show(String call, Object result) {
        System.out.println("> " + call + (result == null ? "" : " = " + result));
    }

    void bluetooth(Activity activity) {
        // Without this feature flag, initialize reports nothing to Unity, as BLE_CyriRoTest shows.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Uses the shared singleton. The tests instead build a fresh BLE_CyriRo each time, so
        // plugin state does not carry from one test to the next.
        BLE_CyriRo ble = BLE_CyriRo.instance();
        ble.setContext(activity);
        show("initialize(true, false)", null);
        // In the tests, only the pair (true, false) sends Initialized. (false, true) and (true,
        // true) send nothing.
        ble.initialize(true, false);

        // A scan reports only a device whose name fits this wanted name. "Speaker" below is passed
        // over and "IRG1-A" is reported.
        ble.setWantedDeviceName("IRG1");
        show("scanForPeripheralsWithServices(" + USER_SERVICE + ")", null);
        ble.scanForPeripheralsWithServices(USER_SERVICE);
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Fetches the one scan callback the plugin registered, so advertisements can be fed in by
        // hand, each with an empty advertising-data array.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(device("00:11:22:33:44:01", "Speaker"), -71, new byte[0]);
        BluetoothDevice peripheral = device("00:11:22:33:44:55", "IRG1-A");
        // This RSSI ends up in the report: DiscoveredPeripheral~<service>~IRG1-A~-60.
        scan.onLeScan(peripheral, -60, new byte[0]);

        show("connectToPeripheral(IRG1-A)", null);
        // Connects by the name seen in the scan, so it has to follow the scan; the tests show a
        // connect before any scan sends nothing.
        ble.connectToPeripheral("IRG1-A");
        // Index 0 because this is the first BluetoothGatt opened on this device.
        BluetoothGatt gatt = linkUp(peripheral, 0, peripheralServices());
        BluetoothGattCharacteristic characteristic =
                gatt.getService(UUID.fromString(USER_SERVICE)).getCharacteristic(UUID.fromString(USER_CHARACTERISTIC));

        show("subscribeCharacteristic", null);
        ble.subscribeCharacteristic("IRG1-A", USER_SERVICE, USER_CHARACTERISTIC);
        // Subscribing writes the enable-notification value into the peripheral's 0x2902 client
        // characteristic configuration descriptor. The shadow keeps only the most recent bytes
        // written.
        show("  0x2902 descriptor written", Arrays.toString(shadowOf(gatt).getLatestWrittenBytes()));
        // The cast is needed because 0xff (255) is above the byte maximum of 127; it is stored as
        // -1.
        byte[] notification = {0x10, 0x20, 0x30, (byte) 0xff};
        show("peripheral notifies " + Arrays.toString(notification), null);
        characteristic.setValue(notification);
        // Plays the peripheral's notification through the plugin's own GATT callback. The plugin
        // forwards the value to Unity in Base64: ECAw/w== for these four bytes, per the tests.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);

        show("writeCharacteristic(\"SGVsbG8gSVJHMQ==\", 5, true)", null);
        // The Base64 text has 16 characters ending in two pads, so it decodes to 10 bytes. The
        // length 5 keeps only the first five, and the tests expect exactly "Hello" to arrive. The
        // final true selects WRITE_TYPE_DEFAULT, a write with response.
        ble.writeCharacteristic("IRG1-A", USER_SERVICE, USER_CHARACTERISTIC, "SGVsbG8gSVJHMQ==", 5, true);
        show("  peripheral received", "\"" + new String(shadowOf(gatt).getLatestWrittenBytes()) + "\"");

        show("unSubscribeCharacteristic", null);
        ble.unSubscribeCharacteristic("IRG1-A", USER_SERVICE, USER_CHARACTERISTIC);
        // Unsubscribing writes the disable-notification value into the same descriptor.
        show("  0x2902 descriptor written", Arrays.toString(shadowOf(gatt).getLatestWrittenBytes()));
        show("disconnectPeripheral(IRG1-A)", null);
        // The tests show this closes the BluetoothGatt. If a subscription is still active, it
        // first writes the disable value.
        ble.disconnectPeripheral("IRG1-A");

        show("connectToPeripheral(IRG1-A)", null);
        ble.connectToPeripheral("IRG1-A");
        // A reconnect opens a second BluetoothGatt on the same device, so the index is 1. The
        // first one stays in the shadow's list.
        BluetoothGatt second = linkUp(peripheral, 1, peripheralServices());
        show("peripheral drops the link", null);
        // A disconnect reported with success status makes the plugin send
        // DisconnectedPeripheral~IRG1-A and close the GATT. The tests show that a non-success
        // status closes it without that message.
        shadowOf(second).getGattCallback().onConnectionStateChange(second, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);

        show("deinitialize()", null);
        ble.deinitialize();
        // showMessage still works after deinitialize. It only posts a Toast, whose text the shadow
        // records.
        ble.showMessage("Hello from Unity");
        show("showMessage: toast", ShadowToast.getTextOfLatestToast());
    }

    public static BluetoothDevice device(String address, String name) {
        // newInstance gives a device with this address and no name. The name is set on the shadow
        // because the scan matches devices by name.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The peripheral's GATT server answers the n-th connection: its services, then the link. */
    public static BluetoothGatt linkUp(BluetoothDevice peripheral, int n, BluetoothGattService... services) {
        // Each connect on the device appends one BluetoothGatt to the shadow's list in call order,
        // so n selects the connection. get throws IndexOutOfBoundsException if the plugin opened
        // fewer.
        BluetoothGatt gatt = shadowOf(peripheral).getBluetoothGatts().get(n);
        for (BluetoothGattService service : services) {
            // Services are registered before the connected callback, so they are already present
            // when the plugin reacts to it.
            shadowOf(gatt).addDiscoverableService(service);
        }
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // Reporting STATE_CONNECTED through the plugin's own callback starts its post-connect
        // work. The tests show ConnectedPeripheral is sent only once service discovery has
        // finished.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    /** Device Information (model "IRG1") and the user service with a notifying, writable characteristic. */
    public static BluetoothGattService[] peripheralServices() {
        // 0x180A is the standard Device Information service UUID, and 0x2A24 below is its model
        // number characteristic.
        BluetoothGattService info = new BluetoothGattService(
                UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic model = new BluetoothGattCharacteristic(
                UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        model.setValue("IRG1");
        info.addCharacteristic(model);
        BluetoothGattService user = new BluetoothGattService(
                UUID.fromString(USER_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Notify plus both write properties covers the subscribe and both write types that the
        // session and tests exercise.
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.fromString(USER_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Subscribe and unsubscribe write their values into this descriptor, so it needs write
        // permission.
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        user.addCharacteristic(data);
        return new BluetoothGattService[] {info, user};
    }

    void wifi(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // With COMPLETED, the tests report the link as connected. The SSID comes back quoted as
        // "\"Home\"", and -60 dBm gives level 4 of 5.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setSSID("Home");
        shadowOf(info).setRssi(-60);
        shadowOf(wifiManager).setConnectionInfo(info);
        // Two results start with CyriRo. The plugin picks CyriRo-Cam, the secured one at -50, so
        // scanResultIsOpen answers false and the join below needs a key.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                scanResult("Home", "[WPA2-PSK-CCMP][ESS]", -60),
                scanResult("CyriRo-Open", "[ESS]", -70),
                scanResult("Cafe", "[ESS]", -80),
                scanResult("CyriRo-Cam", "[WPA2-PSK-CCMP][ESS]", -50)));

        show("setWiFiEnabled(true)", WiFiManagerPlugin.setWiFiEnabled(true));
        show("wiFiIsEnabled()", WiFiManagerPlugin.wiFiIsEnabled());
        show("wiFiIsConnected()", WiFiManagerPlugin.wiFiIsConnected());
        show("getCurrentNetworkSSID()", WiFiManagerPlugin.getCurrentNetworkSSID());
        show("getCurrentSignalLevel(5)", WiFiManagerPlugin.getCurrentSignalLevel(5));

        show("startNetworkScanForSsidWithPrefix(CyriRo)", WiFiManagerPlugin.startNetworkScanForSsidWithPrefix("CyriRo"));
        show("isScanning()", WiFiManagerPlugin.isScanning());
        // Runs queued main-looper work, which is where the scan completes under this runner;
        // isScanning is true before this call and false after it.
        shadowOf(Looper.getMainLooper()).idle();
        show("isScanning() after the results", WiFiManagerPlugin.isScanning());
        show("getScanResultSSID()", WiFiManagerPlugin.getScanResultSSID());
        show("scanResultIsOpen()", WiFiManagerPlugin.scanResultIsOpen());
        show("scanResultIsConfigured()", WiFiManagerPlugin.scanResultIsConfigured());

        // Adds a configuration for the chosen network, with its SSID and key wrapped in quotes,
        // and enables it. That is why scanResultIsConfigured now answers true.
        show("startJoiningNewScanResultNetwork(secret)", WiFiManagerPlugin.startJoiningNewScanResultNetwork("secret"));
        showConfigurations(wifiManager);
        show("scanResultIsConfigured()", WiFiManagerPlugin.scanResultIsConfigured());
        show("startJoiningConfiguredScanResultNetwork()", WiFiManagerPlugin.startJoiningConfiguredScanResultNetwork());
        // Reuses the existing configuration and replaces its key, which is stored quoted as
        // "\"newsecret\"".
        show("startJoiningConfiguredScanResultNetworkWithPassword(newsecret)",
                WiFiManagerPlugin.startJoiningConfiguredScanResultNetworkWithPassword("newsecret"));
        showConfigurations(wifiManager);
    }

    /**
     * Only SSID, capabilities and level are filled in. In the tests, a capabilities string of
     * "[ESS]" alone counts as an open network.
     */
    public static ScanResult scanResult(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    static void showConfigurations(WifiManager wifiManager) {
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            // networkId links each configuration to the shadow's enabled flag.
            show("  configured " + config.SSID + " key " + config.preSharedKey + " enabled",
                    shadowOf(wifiManager).isNetworkEnabled(config.networkId));
        }
    }

    void phone(Activity activity) {
        // usingMobileData depends on SIM state. With the SIM absent it answers false even when
        // mobile_data is 1.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        // With these values, usingMobileData answers true and isInFlightMode answers false, per
        // the tests.
        Settings.Global.putInt(activity.getContentResolver(), "mobile_data", 1);
        Settings.Global.putInt(activity.getContentResolver(), "airplane_mode_on", 0);
        show("getManufacturer()", WiFiManagerPlugin.getManufacturer());
        show("getModel()", WiFiManagerPlugin.getModel());
        show("usingMobileData()", WiFiManagerPlugin.usingMobileData());
        show("isInFlightMode()", WiFiManagerPlugin.isInFlightMode());
    }

    void movie() {
        // The tests show this is the public DCIM folder. mkdirs is needed because prepareMuxer
        // fails when the parent directory does not exist.
        String directory = AvcMuxer.getPublicMovieDirectory();
        show("getPublicMovieDirectory()", directory);
        new File(directory).mkdirs();
        String path = directory + "/example.mp4";
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e};
        byte[] pps = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        AvcMuxer muxer = new AvcMuxer();
        // The last argument, true, is what later hands the finished path to the media scanner;
        // with false, the path stays out of the scanner.
        show("prepareMuxer(" + path + ", 320, 240, sps, pps, true)", muxer.prepareMuxer(path, 320, 240, sps, pps, true));
        show("submitElementaryStreamData(key frame, 0 us)",
                muxer.submitElementaryStreamData(new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00}, 0, true));
        // Timestamps are in microseconds. 33333 us is one frame at 30 frames per second: 1,000,000
        // / 30, rounded down.
        show("submitElementaryStreamData(frame, 33333 us)",
                muxer.submitElementaryStreamData(new byte[] {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02}, 33333, false));
        show("submitElementaryStreamData(frame, 66666 us)",
                muxer.submitElementaryStreamData(new byte[] {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x04}, 66666, false));
        show("signalEnd()", null);
        // signalEnd is called before releaseMuxer, the same order AvcMuxerTest keeps.
        muxer.signalEnd();
        show("releaseMuxer()", null);
        muxer.releaseMuxer();
        // AvcMuxerTest shows the file holds only the submitted samples back to back, which gives 8
        // + 7 + 7 = 22 bytes here.
        show("  file size (bytes)", new File(path).length());
        show("  media scanner was given", ShadowMediaScannerConnection.getSavedPaths());
    }
}
