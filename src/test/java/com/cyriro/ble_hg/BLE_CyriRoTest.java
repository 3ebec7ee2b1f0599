/*
 * Checks the BLE plugin's messages to Unity and its GATT writes by driving Robolectric's Bluetooth
 * adapter and device shadows. Each test starts from a fresh activity and plugin and an emptied
 * message list. The scan and connect helpers bring the plugin to a discovered or connected
 * peripheral, and tests then call the captured scan and GATT callbacks directly. Status messages
 * carry the MESSAGE prefix with tilde-separated fields, while notified data arrives under another
 * prefix in Base64. Assertions read the recorded messages, the shadow GATT's last written bytes,
 * or descriptor values.
 */
package com.cyriro.ble_hg;

import static com.cyriro.UnityHostExample.USER_CHARACTERISTIC;
import static com.cyriro.UnityHostExample.USER_SERVICE;
import static com.cyriro.UnityHostExample.device;
import static com.cyriro.UnityHostExample.linkUp;
import static com.cyriro.UnityHostExample.peripheralServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BLE_CyriRoTest {
    /**
     * Every status message starts with this prefix, e.g. MESSAGE + "ConnectedPeripheral~IRG1-A".
     * Notification data uses a different prefix, spelled out in full where it is checked.
     */
    static final String MESSAGE = "BluetoothLEReceiver.OnBluetoothMessage: ";
    /**
     * The standard 0x2902 client characteristic configuration descriptor, which subscribe and
     * unsubscribe write.
     */
    static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    Activity activity;
    BluetoothAdapter adapter;
    BLE_CyriRo ble;
    /**
     * JUnit builds a new test object for each test, so each test gets its own device and its own
     * list of opened GATTs.
     */
    BluetoothDevice peripheral = device("00:11:22:33:44:55", "IRG1-A");

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // sentMessages is static, so without this clear, messages from earlier tests would show up
        // in sent().
        UnityPlayer.sentMessages.clear();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A new plugin object, rather than the shared instance(), keeps one test's plugin state
        // out of the next.
        ble = new BLE_CyriRo();
        ble.setContext(activity);
    }

    List<String> sent() {
        return UnityPlayer.sentMessages;
    }

    String lastSent() {
        // Throws when nothing was sent, since index -1 is out of range.
        return sent().get(sent().size() - 1);
    }

    /**
     * Every device is reported at -60 dBm, which is why expected DiscoveredPeripheral messages end
     * in ~-60. Called with no devices, it just leaves a scan running.
     */
    void scan(BluetoothDevice... devices) {
        ble.initialize(true, false);
        ble.setWantedDeviceName("IRG1");
        ble.scanForPeripheralsWithServices(USER_SERVICE);
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        for (BluetoothDevice device : devices) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    BluetoothGatt connect(BluetoothGattService... services) {
        scan(peripheral);
        ble.connectToPeripheral("IRG1-A");
        // Index 0 assumes this is the test's first connection to the device.
        return linkUp(peripheral, 0, services);
    }

    BluetoothGattDescriptor descriptor(BluetoothGatt gatt) {
        return characteristic(gatt).getDescriptor(DESCRIPTOR);
    }

    BluetoothGattCharacteristic characteristic(BluetoothGatt gatt) {
        return gatt.getService(UUID.fromString(USER_SERVICE)).getCharacteristic(UUID.fromString(USER_CHARACTERISTIC));
    }

    @Test
    public void setUpSendsInitializedAndDeInitializedAndShowsToast() {
        ble.initialize(true, false);
        ble.deinitialize();
        ble.showMessage("Ready");
        // showMessage adds nothing to the message list; its only effect is the toast.
        assertEquals(Arrays.asList(MESSAGE + "Initialized", MESSAGE + "DeInitialized"), sent());
        assertEquals("Ready", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void peripheralModeOrPhoneWithoutBleSendsNothing() {
        ble.initialize(false, true);
        ble.initialize(true, true);
        // Even the usual (true, false) pair sends nothing once the BLE feature is off.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ble.initialize(true, false);
        assertEquals(Collections.emptyList(), sent());
    }

    @Test
    public void scanReportsFirstMatchOnceAndStops() {
        // Speaker does not match, IRG1-A is reported, and IRG1-B after it is not, because the
        // first match stops the scan and removes the callback.
        scan(device("00:11:22:33:44:01", "Speaker"), peripheral, device("00:11:22:33:44:02", "IRG1-B"));
        assertEquals(Arrays.asList(MESSAGE + "Initialized", MESSAGE + "DiscoveredPeripheral~" + USER_SERVICE + "~IRG1-A~-60"),
                sent());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // A new scan reports the same device again, now with the new RSSI of -50.
        ble.scanForPeripheralsWithServices(USER_SERVICE);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(peripheral, -50, new byte[0]);
        assertEquals(MESSAGE + "DiscoveredPeripheral~" + USER_SERVICE + "~IRG1-A~-50", lastSent());
    }

    @Test
    public void scanWithoutWantedNameOrWhenDisallowedReportsNothing() {
        ble.initialize(true, false);
        ble.scanForPeripheralsWithServices(USER_SERVICE);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(peripheral, -60, new byte[0]);
        // Only Initialized was sent: with no wanted name set, the match is not reported.
        assertEquals(1, sent().size());
        // Stopping removes the callback, so the emptiness check below shows that the disallowed
        // scan registered none of its own.
        ble.stopScan();

        // The field is reachable directly because the test sits in the plugin's package.
        ble.mBluetoothDisallowed = true;
        ble.setWantedDeviceName("IRG1");
        ble.scanForPeripheralsWithServices(USER_SERVICE);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanStopsByItselfAfterTenSeconds() {
        scan();
        // idleFor advances the main looper's clock. At 9999 ms the scan is still registered, and
        // one more millisecond (10000 ms total) ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectSendsConnectedPeripheralAfterDiscovery() {
        connect(peripheralServices());
        assertEquals(MESSAGE + "ConnectedPeripheral~IRG1-A", lastSent());
    }

    @Test
    public void connectSendsConnectedPeripheralOnceTheInitialCharacteristicIsRead() {
        BluetoothGattService[] services = peripheralServices();
        // Adds a readable characteristic holding {1} to the Device Information service. The
        // expected list has exactly one ConnectedPeripheral after it and nothing between
        // Discovered and Connected.
        BluetoothGattCharacteristic initial = new BluetoothGattCharacteristic(UUID.fromString(
                "A495FF23-C5B1-4B44-B512-1370F02D74DE"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        initial.setValue(new byte[] {1});
        services[0].addCharacteristic(initial);
        connect(services);
        assertEquals(Arrays.asList(MESSAGE + "Initialized", MESSAGE + "DiscoveredPeripheral~" + USER_SERVICE
                + "~IRG1-A~-60", MESSAGE + "ConnectedPeripheral~IRG1-A"), sent());
    }

    @Test
    public void connectSendsNothingBeforeAScanOrWhenDiscoveryFails() {
        ble.initialize(true, false);
        ble.connectToPeripheral("IRG1-A");
        // Only Initialized: a connect before any scan sends nothing.
        assertEquals(1, sent().size());

        scan(peripheral);
        ble.connectToPeripheral("IRG1-A");
        BluetoothGatt gatt = shadowOf(peripheral).getBluetoothGatts().get(0);
        // Failed discovery sends no ConnectedPeripheral, so the last message is still the scan
        // report.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        assertEquals(MESSAGE + "DiscoveredPeripheral~" + USER_SERVICE + "~IRG1-A~-60", lastSent());
    }

    @Test
    public void subscribeEnablesNotificationsThatReachUnityAsBase64() {
        BluetoothGatt gatt = connect(peripheralServices());
        ble.subscribeCharacteristic("IRG1-A", USER_SERVICE, USER_CHARACTERISTIC);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        BluetoothGattCharacteristic characteristic = characteristic(gatt);
        characteristic.setValue(new byte[] {0x10, 0x20, 0x30, (byte) 0xff});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        // ECAw/w== is the Base64 of the four bytes set above.
        assertEquals("BluetoothLEReceiver.OnBluetoothData: ECAw/w==", lastSent());
    }

    @Test
    public void subscribeRulesRefuseEarlyCallsAndRepeats() {
        ble.subscribeCharacteristic("IRG1-A", USER_SERVICE, USER_CHARACTERISTIC);
        BluetoothGatt gatt = connect(peripheralServices());
        // The subscribe made before any connection was not kept for later: nothing was written
        // after connecting.
        assertNull(shadowOf(gatt).getLatestWrittenBytes());

        ble.subscribeCharacteristic("IRG1-A", USER_SERVICE, USER_CHARACTERISTIC);
        // The descriptor is overwritten locally with 9 so a rewrite would show. The repeated
        // subscribe leaves 9, so it wrote nothing.
        descriptor(gatt).setValue(new byte[] {9});
        ble.subscribeCharacteristic("IRG1-A", USER_SERVICE, USER_CHARACTERISTIC);
        assertArrayEquals(new byte[] {9}, descriptor(gatt).getValue());

        ble.unSubscribeCharacteristic("IRG1-A", USER_SERVICE, USER_CHARACTERISTIC);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        descriptor(gatt).setValue(new byte[] {9});
        // The same check for unsubscribe: a second unsubscribe leaves the 9 in place.
        ble.unSubscribeCharacteristic("IRG1-A", USER_SERVICE, USER_CHARACTERISTIC);
        assertArrayEquals(new byte[] {9}, descriptor(gatt).getValue());
    }

    @Test
    public void writeSendsTheDecodedBytesWithTheAskedWriteType() {
        BluetoothGatt gatt = connect(peripheralServices());
        ble.writeCharacteristic("IRG1-A", USER_SERVICE, USER_CHARACTERISTIC, "SGVsbG8gSVJHMQ==", 5, true);
        // Length 5 cuts the decoded bytes down to "Hello", and true selects WRITE_TYPE_DEFAULT.
        assertEquals("Hello", new String(shadowOf(gatt).getLatestWrittenBytes()));
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, characteristic(gatt).getWriteType());

        // "SGk=" decodes to 2 bytes. A length of 20 still writes just those two, and false selects
        // WRITE_TYPE_NO_RESPONSE.
        ble.writeCharacteristic("IRG1-A", USER_SERVICE, USER_CHARACTERISTIC, "SGk=", 20, false);
        assertEquals("Hi", new String(shadowOf(gatt).getLatestWrittenBytes()));
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic(gatt).getWriteType());
    }

    @Test
    public void writeBeforeConnectionOrToAnUnknownCharacteristicWritesNothing() {
        ble.writeCharacteristic("IRG1-A", USER_SERVICE, USER_CHARACTERISTIC, "SGk=", 2, true);
        BluetoothGatt gatt = connect(peripheralServices());
        ble.writeCharacteristic("IRG1-A", USER_SERVICE, "A495FF2F-C5B1-4B44-B512-1370F02D74DE", "SGk=", 2, true);
        ble.mBluetoothDisallowed = true;
        ble.writeCharacteristic("IRG1-A", USER_SERVICE, USER_CHARACTERISTIC, "SGk=", 2, true);
        // None of the three writes reached the GATT: one before connecting, one to an unknown
        // characteristic, and one while disallowed.
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void peripheralDroppingTheLinkSendsDisconnectedAndCleansUp() {
        BluetoothGatt gatt = connect(peripheralServices());
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(MESSAGE + "DisconnectedPeripheral~IRG1-A", lastSent());
        assertTrue(shadowOf(gatt).isClosed());
        ble.connectToPeripheral("IRG1-A");
        // The count stays at 1, so connecting by name after the drop opens no new link.
        assertEquals(1, shadowOf(peripheral).getBluetoothGatts().size());
    }

    @Test
    public void failureStatusCleansUpAndDisconnectClosesTheGatt() {
        BluetoothGatt gatt = connect(peripheralServices());
        ble.subscribeCharacteristic("IRG1-A", USER_SERVICE, USER_CHARACTERISTIC);
        ble.disconnectPeripheral("IRG1-A");
        assertTrue(shadowOf(gatt).isClosed());
        // Disconnecting while subscribed writes the disable value first, then closes the GATT.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        ble.connectToPeripheral("IRG1-A");
        BluetoothGatt second = shadowOf(peripheral).getBluetoothGatts().get(1);
        // The second link fails with a non-success status before ever connecting.
        shadowOf(second).getGattCallback().onConnectionStateChange(second, 133, BluetoothProfile.STATE_DISCONNECTED);
        // The last message is still the first link's ConnectedPeripheral. Neither
        // disconnectPeripheral nor the failed attempt sent a message.
        assertEquals(MESSAGE + "ConnectedPeripheral~IRG1-A", lastSent());
        assertTrue(shadowOf(second).isClosed());
        ble.connectToPeripheral("IRG1-A");
        // The count stays at 2, so after the failure clean-up a connect by name opens nothing.
        assertEquals(2, shadowOf(peripheral).getBluetoothGatts().size());
    }
}
