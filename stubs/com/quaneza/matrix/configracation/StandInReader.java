/*
 * Stand-in for one Bluetooth reader, a device these machines lack. It lives on Robolectric's Bluetooth
 * shadows: while a scan runs it reports itself to the scan's callbacks, it takes the app's GATT
 * connection, offers the data service and answers each request the app writes, from what was written
 * and what it holds: A8 gives its key, A9 with its own key gives its communication key and RSSI level,
 * A9 with another key gives "Data Err".
 */
package com.quaneza.matrix.configracation;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class StandInReader implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte CLOSING = 0x0D;
    /** How long the radio takes to connect or to carry an answer back. */
    private static final long LATENCY_MILLIS = 20;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private byte[] key;
    private final byte[] commKey;
    private final byte rssiLevel;
    private boolean answersInfo = true;
    private byte[] infoAnswer;

    /** key: 8 hex digits; commKey: 5 bytes or more, as hex digits. */
    public StandInReader(String name, String address, String key, String commKey, int rssiLevel) {
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        this.key = hex(key);
        this.commKey = hex(commKey);
        this.rssiLevel = (byte) rssiLevel;
    }

    /** The reader is given another key. */
    public void setKey(String key) {
        this.key = hex(key);
    }

    /** From now on the reader leaves info requests unanswered. */
    public void leaveInfoUnanswered() {
        answersInfo = false;
    }

    /** From now on the reader answers info requests with these bytes alone. */
    public void answerInfoWith(byte... answer) {
        infoAnswer = answer;
    }

    /** One advertisement: each running scan hears the reader. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            // Every scan hears this reader at a fixed -60 dBm with an empty scan record, whereas
            // with a real reader the phone measures an RSSI that varies with the signal.
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt gatt) {
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic reply = new BluetoothGattCharacteristic(BluetoothLeService.UUID_DATA_REPLY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        reply.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(reply);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.UUID_DATA_REQUEST,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(reply);
        // The reader's side of the link: it sees what the app writes and answers on the reply
        // characteristic once the app has turned its notifications on.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            private boolean notifying;

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic request, int status) {
                final byte[] answer = answer(request.getValue());
                if (!notifying || answer == null) {
                    return;
                }
                radio.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (shadowOf(gatt).isConnected()) {
                            reply.setValue(answer);
                            app.onCharacteristicChanged(gatt, reply, answer);
                        }
                    }
                }, LATENCY_MILLIS);
            }
        });
        radio.postDelayed(new Runnable() {
            @Override
            public void run() {
                shadowOf(gatt).notifyConnection(device.getAddress());
            }
        }, LATENCY_MILLIS);
    }

    private byte[] answer(byte[] request) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (request.length == 1 && request[0] == (byte) 0xA8) {
            out.write(0xA8);
            out.write(key.length);
            out.write(key, 0, key.length);
            out.write(CLOSING);
        } else if (request.length == 5 && request[0] == (byte) 0xA9) {
            if (!answersInfo) {
                return null;
            }
            if (infoAnswer != null) {
                return infoAnswer;
            }
            if (!Arrays.equals(Arrays.copyOfRange(request, 1, 5), key)) {
                return "Data Err".getBytes();
            }
            out.write(0xA9);
            out.write(commKey, 0, commKey.length);
            out.write(rssiLevel);
            out.write(CLOSING);
            out.write(0x0A);
        } else {
            return null;
        }
        return out.toByteArray();
    }

    private static byte[] hex(String digits) {
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
