/*
 * Bound service that owns one GATT client connection and republishes its events as broadcast
 * intents. A client binds, takes the service from LocalBinder, calls initialize to fetch the
 * adapter, then calls connect with a device address. The connection callback starts service
 * discovery by itself, and a successful discovery is announced so the client can then read, enable
 * notifications or write frames. Reads and notifications both end in broadcastUpdate, which picks
 * the action by characteristic UUID. mBluetoothGatt is the shared state: connect sets it, and
 * readCharacteristic, setCharacteristicNotification and writeMessage use it without a null check,
 * so they need connect to have run first.
 */
package welrilio.com.vrfit.z.assistant.bluetooth;

import android.app.Service;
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
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import welrilio.com.vrfit.z.assistant.data.SampleGattAttributes;

/**
 * Holds the GATT connection to the sensor and turns its callbacks into the broadcasts that
 * MainActivity's receiver reads.
 */
public class BluetoothLeService extends Service {
    /**
     * Receivers must match these exact strings; since the constants are private, a matching
     * IntentFilter has to repeat the literals.
     */
    private static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /**
     * Key for the raw reply bytes; firmware and battery intents use their own action string as the
     * extra key instead.
     */
    private static final String EXTRA_DATA = "welrilio.com.vrfit.watt.tester.bluetooth.le.EXTRA_DATA";
    private static final String ACTION_FIRM = "welrilio.com.vrfit.watt.tester.firm";
    private static final String ACTION_BATTERY = "welrilio.com.vrfit.watt.tester.bluetooth.battery";

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    /**
     * One callback instance serves every connection opened by connect.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only newState is examined; intermediate states such as connecting broadcast nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e("welrilio", "Connected to GATT server.");
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts right after the connected broadcast, so getServices stays
                // empty, and writeMessage finds nothing, until ACTION_GATT_SERVICES_DISCOVERED has
                // gone out.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e("welrilio", "Disconnected from GATT server.");
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged, so a receiver waiting for the discovered action
            // gets no signal at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            } else {
                Log.e("welrilio", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped without any broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notified values take the same path as reads, so receivers cannot tell the two apart.
            broadcastUpdate(characteristic);
        }
    };

    /**
     * Firmware and battery values get their own actions (the battery as a decimal percent);
     * everything else is a sensor reply, sent on as bytes.
     */
    private void broadcastUpdate(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        Intent intent;
        // UUID.equals compares all 128 bits, so a characteristic matches only its full UUID.
        if (UUID.fromString(SampleGattAttributes.FIRM_INFO).equals(uuid)) {
            intent = new Intent(ACTION_FIRM);
            // getStringValue(0) decodes the whole value, starting at offset 0, as a string.
            intent.putExtra(ACTION_FIRM, characteristic.getStringValue(0));
        } else if (UUID.fromString(SampleGattAttributes.BATTERY_LEVEL).equals(uuid)) {
            intent = new Intent(ACTION_BATTERY);
            // FORMAT_UINT8 reads byte 0 as unsigned, so 0xC8 gives "200" rather than -56, and 0x4B
            // gives "75".
            intent.putExtra(ACTION_BATTERY, String.valueOf(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)));
        } else {
            intent = new Intent(ACTION_DATA_AVAILABLE);
            // The bytes are passed on as they are, with no length or frame check.
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        }
        sendBroadcast(intent);
    }

    /**
     * Hands back the service object itself, so binding this way works only from the same process.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Must run before connect; false means there was no BluetoothManager or no adapter, and
     * connect then refuses every address.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * True only means the attempt was started; success or failure arrives later through
     * onConnectionStateChange. autoConnect false asks for a direct connection, and each call
     * replaces mBluetoothGatt with the new client object. getRemoteDevice throws
     * IllegalArgumentException for a malformed address.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return true;
    }

    /**
     * mBluetoothGatt is kept, not cleared; the disconnected broadcast follows from the callback.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before any connect, and an empty list until discovery has finished.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The value arrives later through onCharacteristicRead, and only a successful read is
        // broadcast.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Turns notifications on or off, on the phone and, through the configuration descriptor, on
     * the sensor.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        // When the characteristic has no configuration descriptor, only the phone side changes and
        // nothing is written.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Writes one frame to the sensor's send characteristic.
     */
    public void writeMessage(byte[] message) {
        // Searches the discovered services in order and writes to the first one that holds the
        // send characteristic. With no match, or before discovery, the frame is dropped without an
        // error.
        UUID sendUuid = UUID.fromString(SampleGattAttributes.SEND_DATA_CHARACTERISTIC);
        for (BluetoothGattService service : mBluetoothGatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(sendUuid);
            if (characteristic != null) {
                characteristic.setValue(message);
                mBluetoothGatt.writeCharacteristic(characteristic);
                return;
            }
        }
    }
}
