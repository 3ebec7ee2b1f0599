/*
 * Singleton bridge that lets Unity drive an Android BLE central and receive its results as text
 * messages sent to the BluetoothLEReceiver object. The call order is setContext, initialize,
 * optionally setWantedDeviceName, scanForPeripheralsWithServices, connectToPeripheral, then
 * subscribeCharacteristic or writeCharacteristic. Each step depends on state left by the earlier
 * one: context, adapter and handler, mRemoteDevice, and the discovered services. The scan callback
 * keeps the first device whose name starts with the wanted prefix. The GATT callback then
 * discovers services, reads an initial characteristic to report "ConnectedPeripheral", and
 * forwards notifications as Base64 data. CleanUp resets the shared connection state after a
 * disconnect or a failed connection.
 */
package com.cyriro.ble_hg;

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
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BLE_CyriRo
{
    private Context m_context;
    /**
     * Set by the constructor and lazily by instance(), so the most recently constructed object
     * becomes the instance.
     */
    private static BLE_CyriRo m_instance = null;

    private static final String TAG = "ble_hg";
    
    // -- constants
    private static final String WANTED_BLE_NAME = "IRG1";
    private static final int REQUEST_ENABLE_BTLE = 1234;
    /**
     * Delay after which the handler posted by scanForPeripheralsWithServices calls stopScan.
     */
    private static final long SCAN_PERIOD = 10000; // milliseconds to scan for remote devices
    private static final String UUID_WANTED_SERVICE = "A495FF20-C5B1-4B44-B512-1370F02D74DE";
    private static final String UUID_WANTED_CHARACTERISTICS = "A495FF23-C5B1-4B44-B512-1370F02D74DE";
    /**
     * Set on each scan; echoed back in the "DiscoveredPeripheral" message and parsed into
     * mUUIDUserService.
     */
    private String mUserServiceString = null;
    /**
     * Name prefix compared with startsWith in the scan callback; while it is null, no device is
     * ever accepted.
     */
    private String mWantedDeviceName = null;
    /**
     * Last characteristic passed to readCharacteristic or subscribeCharacteristic; later
     * unsubscribes and the disconnect path use its parsed UUID.
     */
    private String mUserCharacteristicString1 = null;

    // mBluetoothDisallowed lets the user disable bluetooth so that no
    // connection is established.
    public boolean mScanning = false;
    /**
     * The flags below are shared by the Unity-facing methods and the BLE callbacks.
     */
    public boolean mDiscovering = false;
    /**
     * Guard so that a CleanUp already in progress is not repeated.
     */
    public boolean mCleaningUp = false;
    public boolean mBluetoothDisallowed = false;
    /**
     * Set once service discovery succeeds; SetSubscribed refuses to act while it is false.
     */
    private boolean mSetupComplete = false;
    private boolean mConnected = false;
    /**
     * Last notification state requested through SetSubscribed, used to skip repeated identical
     * requests.
     */
    private boolean mSubscribed = false;
    /**
     * Progress counter: 1 after discovery, then +1 on every characteristic read callback and every
     * successful descriptor write; 999 after CleanUp.
     */
    private int mSetupState = 0;

    // -- Descriptors
    private static final String UUID_DESC_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb"; // Device Information Service
    private static final String UUID_UPDATE_NOTIFICATION_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String UUID_MODEL_CHARACTERISTIC = "00002a24-0000-1000-8000-00805f9b34fb"; // Model Information
    private static final String UUID_FIRMWARE_CHARACTERISTIC = "00002a26-0000-1000-8000-00805f9b34fb"; // Firmware Ver. Info
    private static final String UUID_HARDWARE_CHARACTERISTIC = "00002a27-0000-1000-8000-00805f9b34fb"; // Hardware Ver. Info Characteristic

    /**
     * Parsed in initialize, except the user service UUID (set by the scan) and the user
     * characteristic UUID (set by read/subscribe).
     */
    private UUID mUUIDDescService, mUUIDUpdateNotificationDescriptor;
    private UUID mUUIDUserService, mUUIDUserCharacteristic1;
    private UUID mUUIDModelCharacteristic, mUUIDHardwareCharacteristic, mUUIDFirmwareCharacteristic;

    // -- member variables
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothDevice mRemoteDevice = null;
    /**
     * Non-null from the moment connectGatt is called; connectToPeripheral refuses a second
     * connection while it is set, and the scan keeps mRemoteDevice.
     */
    private BluetoothGatt mRemoteGatt = null;
    /**
     * First services found whose UUIDs match the device information and user service UUIDs;
     * cleared by CleanUp.
     */
    private BluetoothGattService mDescService = null;
    private BluetoothGattService mUserService = null;

    /**
     * Main-looper handler created in initialize; it carries the timed scan stop.
     */
    private Handler mHandler = null;
    /**
     * Raw bytes of device information characteristics, filled when their reads complete and
     * cleared by CleanUp.
     */
    public byte[] mModelName = null;
    public byte[] mHardwareRevision = null;
    public byte[] mFirmwareRevision = null;
    // -- callback functions
    private BluetoothAdapter.LeScanCallback mBluetoothScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        // Accepts only the first advertiser whose name starts with mWantedDeviceName, stops
        // scanning, and reports it, for example "DiscoveredPeripheral~<service UUID>~<name>~-60".
        @Override
        public void onLeScan(BluetoothDevice aDevice, int aRSSI, byte[] aScanRecord)
        {
            // The advertised name may be null, which the prefix test below rejects.
            String lDeviceName = aDevice.getName();

            log("BLE scanning callback found device called '" + lDeviceName + "'");

            // Service, name and RSSI are sent to Unity as a single string message
            if (mWantedDeviceName != null && lDeviceName != null && lDeviceName.startsWith(mWantedDeviceName))
            {
                // Later matches are ignored until mRemoteDevice is cleared by CleanUp or by a new
                // scan made while no GATT connection exists.
                if (mRemoteDevice == null)
                {
                    mRemoteDevice = aDevice;
                    mScanning = false;
                    stopScan();
                    log("BLE discovered the wanted device (" + lDeviceName + ")");
                    sendUnityMessage("DiscoveredPeripheral~" + mUserServiceString + "~" + lDeviceName + "~"
                    + Integer.toString(aRSSI));
                }
            }
        }
    };
    
    private final BluetoothGattCallback mRemoteGattCallback = new BluetoothGattCallback()
    {
        // Any non-success status, whatever the new state, is handled as a failure and triggers
        // CleanUp.
        @Override
        public void onConnectionStateChange(BluetoothGatt aGatt, int aStatus, int aNewState)
        {
            if (aStatus == BluetoothGatt.GATT_SUCCESS)
            {
                log("** onConnectionStateChange received success with new state " + aNewState);

                if (aNewState == BluetoothProfile.STATE_CONNECTED)
                {
                    mConnected = true;
                    // The outcome arrives asynchronously in onServicesDiscovered.
                    aGatt.discoverServices();
                    log("Connected to remote device, attempting to discover services");
                }
                else if (aNewState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    log("Disconnected from remote device");
                    // The device name must be read before CleanUp, which sets mRemoteDevice to
                    // null.
                    sendUnityMessage("DisconnectedPeripheral~" + mRemoteDevice.getName());
                    CleanUp();
                }
            }
            else
            {
                log("** onConnectionStateChange received failure with new state " + aNewState);
                CleanUp();
            }
        }

        // Keeps the first service that matches each wanted UUID and logs every characteristic for
        // diagnosis; if the scan never set mUUIDUserService, equals(null) is false and the user
        // service stays null.
        @Override
        public void onServicesDiscovered(BluetoothGatt aGatt, int aStatus)
        {
            if (aStatus == BluetoothGatt.GATT_SUCCESS)
            {
                log("Services discovered");
                List<BluetoothGattService> lServices = aGatt.getServices();
                for (BluetoothGattService lService : lServices)
                {
                    UUID lServiceUUID = lService.getUuid();
                    log("Service: " + lServiceUUID.toString());
                    if (lServiceUUID.equals(mUUIDDescService)&& mDescService==null)
                    {
                        log("  Found descriptor service");
                        mDescService = lService;
                    }
                    else if (lServiceUUID.equals(mUUIDUserService)&& mUserService==null)
                    {
                        log("  Found user service");
                        mUserService = lService;
                    }

                    List<BluetoothGattCharacteristic> gattCharacteristics = lService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
                        log("  CHR: " + gattCharacteristic.getUuid().toString());
                }
                log("Services ok");
                // Setup counts as complete even if the user service was not found;
                // writeCharacteristic and SetSubscribed check mUserService on their own.
                mSetupState=1;
                mSetupComplete= true;
                // Without the device information service, no initial read is issued here.
                if (mDescService != null)
                {
                    // Read the wanted characteristic from the descriptor service;
                    // Unity is told about the connection once it has been read
                    UUID id = UUID.fromString(UUID_WANTED_CHARACTERISTICS);
                    BluetoothGattCharacteristic lCharacteristic = mDescService.getCharacteristic(id);
                    if (lCharacteristic != null)
                    {
                        log("Trying to read initial characteristic: " + id.toString());
                        // The result comes back in onCharacteristicRead, which sends
                        // "ConnectedPeripheral".
                        mRemoteGatt.readCharacteristic(lCharacteristic);
                    }
                    else
                    {
                        log("Unknown initial characteristic: " + id.toString());
                        sendUnityMessage("ConnectedPeripheral~" + mRemoteDevice.getName());
                    }
                }
            }
            else
            {
                log("Error detecting services: " + aStatus);
            }
        }

        // Stores the device information values by UUID and turns the initial characteristic read
        // into the "ConnectedPeripheral" message.
        @Override
        public void onCharacteristicRead(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic, int aStatus)
        {
            if (aStatus == BluetoothGatt.GATT_SUCCESS)
            {
                final UUID lCharacteristicUUID = aCharacteristic.getUuid();
                log("BLE read: " + lCharacteristicUUID.toString());
                byte[] lData = aCharacteristic.getValue();

                if (lData != null)
                {
                    // -- descriptor values
                    if (lCharacteristicUUID.equals(mUUIDModelCharacteristic))
                    {
                        mModelName = lData;
                        // new String decodes with the platform default charset.
                        log("Characteristic: Model=" + new String(lData));
                    }
                    else if (lCharacteristicUUID.equals(mUUIDFirmwareCharacteristic))
                    {
                        mFirmwareRevision = lData;
                        log("Characteristic: Firmware=" + new String(lData));
                    }
                    else if (lCharacteristicUUID.equals(mUUIDHardwareCharacteristic))
                    {
                        mHardwareRevision = lData;
                        log("Characteristic: Model=" + new String(lData));
                    }
                    else if (lCharacteristicUUID.equals(UUID.fromString(UUID_WANTED_CHARACTERISTICS)))
                    {
                        log("Initial characteristic read");
                        sendUnityMessage("ConnectedPeripheral~" + mRemoteDevice.getName());
                    }
                }
            }
            else
            {
                log("onCharacteristicRead Failed!");
            }
            // Incremented on every read callback, whether it succeeded or failed.
            mSetupState++;
        }

        // Forwards every notified value, from any characteristic, to Unity's OnBluetoothData as
        // Base64, with a CRLF every 72 characters.
        @Override
        public void onCharacteristicChanged(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic)
        {
            final UUID lCharacteristicUUID = aCharacteristic.getUuid();
            byte[] lData = aCharacteristic.getValue();

            if (lData != null)
            {
                String encodedData = Base64.Encode(lData);
                sendUnityData(encodedData);
            }
        }

        // Only successful descriptor writes advance mSetupState; a failure is only logged.
        @Override
        public void onDescriptorWrite(BluetoothGatt aGatt, BluetoothGattDescriptor aDescriptor, int aStatus)
        {
            UUID lDescriptorUUID = aDescriptor.getUuid();
            if (aStatus == BluetoothGatt.GATT_SUCCESS)
            {
                log("Writing succeeded for descriptor " + lDescriptorUUID.toString());
                mSetupState++;
            }
            else
            {
                log("Writing failed for descriptor " + lDescriptorUUID.toString() + " with error code " + aStatus);
            }
        }
    };


    // initializations.
    public BLE_CyriRo()
    {
        // Each construction replaces the shared instance.
        m_instance = this;
    }
    
    public static BLE_CyriRo instance()
    {
        if (m_instance == null)
        {
            m_instance = new BLE_CyriRo();
        }
        return m_instance;
    }
    
    public void setContext(Context context)
    {
    	// Must be set before initialize, showMessage and connectToPeripheral, which all use the
    	// context.
    	m_context = context;
    }
    
    public void showMessage(String message)
    {
        log("showMessage " + message);
    	Toast.makeText(m_context, message, Toast.LENGTH_SHORT).show();        
    }
    
    public void log(String message) {
        Log.d(TAG, message);        
    }
    
    public void sendUnityMessage(String message) {
        // Unity delivers the string to the OnBluetoothMessage method of the GameObject named
        // BluetoothLEReceiver.
        UnityPlayer.UnitySendMessage("BluetoothLEReceiver", "OnBluetoothMessage", message);
    }    
    
    public void sendUnityData(String message) {
        UnityPlayer.UnitySendMessage("BluetoothLEReceiver", "OnBluetoothData", message);
    }    
    
    // The next methods are the interface called from Unity
    
    public void initialize(boolean asCentral, boolean asPeripheral)
    {
        // Unity only gets "Initialized" when it requests central-only mode, the device has the BLE
        // feature and an adapter exists; in every other case it gets no reply.
        log("initialize");
        // The main-looper handler makes the timed stopScan run on the main thread.
        mHandler = new Handler(Looper.getMainLooper());

        // -- Standard IDs
        mUUIDDescService = UUID.fromString(UUID_DESC_SERVICE);
        mUUIDUpdateNotificationDescriptor = UUID.fromString(UUID_UPDATE_NOTIFICATION_DESCRIPTOR);

        // -- Device information characteristics
        mUUIDModelCharacteristic = UUID.fromString(UUID_MODEL_CHARACTERISTIC);
        mUUIDFirmwareCharacteristic = UUID.fromString(UUID_FIRMWARE_CHARACTERISTIC);
        mUUIDHardwareCharacteristic = UUID.fromString(UUID_HARDWARE_CHARACTERISTIC);

        if (asPeripheral==false && asCentral == true)
        {
            if (!m_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                log("BLE not supported");
            }
            else {
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();

                if (mBluetoothAdapter == null) {
                    log("BLE not supported");
                }
                else {
                    log("sending initialized");
                    sendUnityMessage("Initialized");
                    log("sent initialized");
                }
            }
        }
        else
        {
            log("Peripheral mode not supported");
        }
    }

    public void deinitialize()
    {
        // Only notifies Unity; no connection or scan state is released here.
        sendUnityMessage("DeInitialized");
    }

    /**
     * Disconnects first, while mUserService and mSetupComplete are still set, so that
     * SetSubscribed can still write the disable value before the GATT is closed.
     */
    public void CleanUp()
    {
        if (!mCleaningUp)
        {
            mCleaningUp = true;
            // - properties
            disconnectPeripheral(null);
            mModelName = null;
            mFirmwareRevision = null;
            mHardwareRevision = null;
            mConnected = false;
            // Clearing the device lets the next scan accept a new match.
            mRemoteDevice = null;
            mDescService = null;
            mUserService = null;
            mSetupState=999;
            mSetupComplete=false;
            mCleaningUp=false;
        }
    }

    public void setWantedDeviceName(String deviceName)
    {
        mWantedDeviceName = deviceName;
    }

    /**
     * The UUID string is parsed before the disallowed check, so a malformed string throws
     * IllegalArgumentException even when Bluetooth is disallowed.
     */
    public void scanForPeripheralsWithServices(final String serviceUUIDsString)
    {
        log("StartBluetoothScan");
        mUserServiceString=serviceUUIDsString;
        mUUIDUserService = UUID.fromString(mUserServiceString);
        // disallow bluetooth
        if (mBluetoothDisallowed)
        {
            log("Bluetooth disallowed by user!");
            return;
        }

        // stop after a predefined period
        if (mHandler != null)
        {
            // Each scan posts another delayed stop; stopScan removes all of them together.
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    stopScan();
                }
            }, SCAN_PERIOD);
        }

        // start the scan
        if (mBluetoothAdapter != null)
        {
            // Scans all devices; the scan callback filters on name. A device found earlier but not
            // connected is dropped, so that this scan reports again.
            if (mRemoteGatt == null)
                mRemoteDevice = null;
            mScanning=true;
            // The scan is unfiltered; name matching happens in mBluetoothScanCallback.
            mBluetoothAdapter.startLeScan(mBluetoothScanCallback);

        }
    }

    public void stopScan()
    {
        log("StopBluetoothScan");
        // disallow bluetooth
        if (mBluetoothDisallowed)
        {
            log("Bluetooth disallowed by user!");
            return;
        }

        // cancel timer still running ? (we don't want to call this function twice)
        if (mBluetoothAdapter != null)
        {
            // removeCallbacksAndMessages(null) drops every pending runnable on this handler, so
            // the timer cannot fire stopScan a second time.
            if (mHandler != null)
                mHandler.removeCallbacksAndMessages(null);
            // Stop scanning for devices
            mScanning=false;
            mBluetoothAdapter.stopLeScan(mBluetoothScanCallback);
        }
    }

    /**
     * The name argument is only logged; the connection always targets the device chosen by the
     * scan.
     */
    public void connectToPeripheral(String deviceName)
    {
        if (mRemoteDevice!=null)
        {
            // -- do nothing when bluetooth is disallowed by user
            if (mBluetoothDisallowed)
                return;

            // -- Do nothing if we're already connected
            if (mRemoteGatt != null)
                return;

            log("Connecting...");
            // autoConnect is false, so a direct connection is attempted; mRemoteGatt is set at
            // once, which makes repeated calls return before the connection completes.
            mRemoteGatt = mRemoteDevice.connectGatt(m_context, false, mRemoteGattCallback);
        }
        else
            log("Trying to connect to wrong peripheral: "+deviceName);
    }

    public void disconnectPeripheral(String deviceName)
    {
        if (mRemoteGatt != null)
        {
            log("Disconnecting...");
            // Runs while the GATT is still open; if no characteristic was ever chosen, the UUID is
            // null and SetSubscribed only logs.
            SetSubscribed(mUUIDUserCharacteristic1,false);
            mRemoteGatt.disconnect();
            mRemoteGatt.close();
            mRemoteGatt = null;
        }
    }

    /**
     * Issues no read; it only records the characteristic whose notifications unsubscribe and
     * disconnect will turn off.
     */
    public void readCharacteristic(String  deviceName, String serviceUUID, String characteristicUUID)
    {
        // We use the subscribe instead
        mUserCharacteristicString1 = characteristicUUID;
        mUUIDUserCharacteristic1 = UUID.fromString(mUserCharacteristicString1);
    }

    public void writeCharacteristic(String deviceName, String serviceUUID, String  characteristicUUID, String strData, int length, boolean withResponse)
    {
        // Only the characteristic is used; device name and service are ignored.
        // strData is Base64, and the first length bytes it decodes to are written.
        if (mBluetoothDisallowed)
        {
            log("Bluetooth disallowed by user!");
            return;
        }

        // We have to have the user service connected
        if (mUserService==null)
        {
            log("No user service connected.");
            return;
        }

        UUID lUUID = UUID.fromString(characteristicUUID);
        BluetoothGattCharacteristic lCharacteristic = mUserService.getCharacteristic(lUUID);
        if (lCharacteristic == null)
        {
            log("Unknown characteristic " + lUUID.toString());
            return;
        }

        // The length argument caps how many decoded bytes are written: "AQID" decodes to {1,2,3},
        // so length 2 writes {1,2} and length 5 writes all three.
        byte[] lData = new Base64().Decode(strData);
        lCharacteristic.setValue(Arrays.copyOf(lData, Math.min(length, lData.length)));
        // withResponse false selects the no-response write type.
        lCharacteristic.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        log("BLE writing to " + lUUID.toString());
        // The write is asynchronous; the request is sent on the GATT opened by
        // connectToPeripheral.
        mRemoteGatt.writeCharacteristic(lCharacteristic);
    }

    public void subscribeCharacteristic(String  deviceName, String serviceUUID, String characteristicUUID)
    {
        // Only the characteristic is used; device name and service are ignored
        mUserCharacteristicString1 = characteristicUUID;
        mUUIDUserCharacteristic1 = UUID.fromString(mUserCharacteristicString1);

        SetSubscribed(mUUIDUserCharacteristic1,true);
    }

    public void unSubscribeCharacteristic(String  deviceName, String serviceUUID, String characteristicUUID)
    {
        // Uses the characteristic stored by the last read or subscribe call, not the argument.
        SetSubscribed(mUUIDUserCharacteristic1,false);
    }

    /**
     * Checks run in order; two of the failing checks force mSubscribed to false, the others leave
     * it unchanged.
     */
    public void SetSubscribed(UUID aUUID, boolean aSubscribed)
    {
        // We have to know the UUID
        if (aUUID==null)
        {
            log("null UUID for (un)subscribe");
            return;
        }

        // We have to know the user service
        if (mUUIDUserService==null)
        {
            log("No user service declared. Forcing subscribed to false");
            mSubscribed=false;
            return;
        }

        // We have to have the user service connected
        if (mUserService==null)
        {
            log("No user service connected.");
            return;
        }

        // We cannot do anything when setup is incomplete
        if (mSetupComplete==false)
        {
            log("Setup incomplete. Forcing subscribed to false");
            mSubscribed=false;
            return;
        }

        // Don't do anything when the values are already as desired
        if (mSubscribed==aSubscribed)
            return;

        if (aSubscribed)
            log("BLE Subscribing...");
        else
            log("BLE UnSubscribing...");

        BluetoothGattCharacteristic lCharacteristic = mUserService.getCharacteristic(aUUID);
        if (lCharacteristic != null)
        {
            log((aSubscribed ? "Enabling" : "Disabling") + " descriptor for " + aUUID.toString());
            // 0x2902 is the Client Characteristic Configuration descriptor; writing it tells the
            // peripheral to start or stop sending notifications.
            BluetoothGattDescriptor lDescriptor = lCharacteristic.getDescriptor(mUUIDUpdateNotificationDescriptor);
            lDescriptor.setValue(aSubscribed ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The result arrives in onDescriptorWrite, which advances mSetupState on success.
            mRemoteGatt.writeDescriptor(lDescriptor);
        }
        else
        {
            log("Unknown characteristic " + aUUID.toString());
            return;
        }

        log("Setting subscription " + (aSubscribed ? "on" : "off") + " for " + aUUID.toString());
        // The local flag is also needed so that Android delivers incoming notifications to
        // onCharacteristicChanged.
        mRemoteGatt.setCharacteristicNotification(lCharacteristic, aSubscribed);
        // Recorded right away, without waiting for the descriptor write result.
        mSubscribed = aSubscribed;
    }

}
