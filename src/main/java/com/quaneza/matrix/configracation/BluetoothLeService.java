package com.quaneza.matrix.configracation;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * The link to one reader: connects over GATT, writes requests to the reader and broadcasts what
 * happens with the actions that DeviceList listens for.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * DeviceList's receiver matches these exact strings, so any change here has to be made there
     * as well.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /** The reader's data service: the reader answers on the reply characteristic, requests go to the request one. */
    public static UUID UUID_DATA_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static UUID UUID_DATA_REPLY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static UUID UUID_DATA_REQUEST = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * This is the standard Client Characteristic Configuration descriptor. The reader sends
     * notifications only after ENABLE_NOTIFICATION_VALUE has been written to it.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final byte REQUEST_KEY = (byte) 0xA8;
    private static final byte REQUEST_INFO = (byte) 0xA9;

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing drops the connection and sets mBluetoothGatt to null. After the last unbind,
        // every request needs a fresh connect first.
        close();
        return super.onUnbind(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // Requests can go out only after discovery, because getService returns null until
                // the services are known.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                return;
            }
            BluetoothGattService service = gatt.getService(UUID_DATA_SERVICE);
            if (service != null) {
                BluetoothGattCharacteristic reply = service.getCharacteristic(UUID_DATA_REPLY);
                // This only routes notifications to this callback on the phone. The descriptor
                // write below is what asks the reader to send them.
                gatt.setCharacteristicNotification(reply, true);
                BluetoothGattDescriptor descriptor = reply.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
            // This is sent even when the data service is missing, in which case notifications were
            // never turned on.
            broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            // The reply as text, then each byte as two hex digits and a space: DeviceList reads
            // the text for "Data Err" and Tool takes the key and the reader's info from the hex.
            StringBuilder hex = new StringBuilder(data.length * 3);
            for (byte b : data) {
                // A byte is formatted unsigned here, so (byte) 0xA8 gives "A8 ", not FFFFFFA8.
                // Each byte takes three characters, which is why the capacity is data.length * 3.
                hex.append(String.format("%02X ", b));
            }
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // Example: the key reply A8 04 11 22 33 44 0D becomes its raw bytes as text (platform
            // charset), a newline, then "A8 04 11 22 33 44 0D " with a trailing space.
            intent.putExtra(EXTRA_DATA, new String(data) + "\n" + hex);
            broadcastUpdate(intent);
        }
    };

    private void broadcastUpdate(Intent intent) {
        // DeviceList's receiver is not exported, so the broadcast stays in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Takes the Bluetooth adapter; false when the device has none.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address. With
        // autoConnect false, this makes one direct attempt.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before connect and after close, and empty until discovery has finished.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    /**
     * Asks the reader for its key; it answers A8 04, the four key bytes and a closing byte.
     */
    public void getKeyForDLE() {
        writeRequest(new byte[]{REQUEST_KEY});
    }

    /**
     * Asks the reader that holds mobileKey (8 hex digits) for its communication key and RSSI level.
     */
    public void getInfoForBluetooth(String mobileKey) {
        byte[] request = new byte[5];
        request[0] = REQUEST_INFO;
        // mobileKey needs at least 8 hex digits or this throws. For example, "11223344" gives A9
        // 11 22 33 44, and pairs above 7F wrap in the cast, so "A8" becomes -88.
        for (int i = 0; i < 4; i++) {
            request[i + 1] = (byte) Integer.parseInt(mobileKey.substring(2 * i, 2 * i + 2), 16);
        }
        writeRequest(request);
    }

    private void writeRequest(byte[] value) {
        // Needs a connection whose services have been discovered. Before that, mBluetoothGatt or
        // the service is null and this throws.
        BluetoothGattCharacteristic request = mBluetoothGatt.getService(UUID_DATA_SERVICE).getCharacteristic(UUID_DATA_REQUEST);
        request.setValue(value);
        mBluetoothGatt.writeCharacteristic(request);
    }
}
