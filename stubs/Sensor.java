/*
 * Stand-in for the BLE fitness sensor, a device that is not rebuilt here. It advertises under the
 * name and address its caller gives, offers six GATT services in a device's order (0x1800, 0x1801,
 * device information with the firmware revision, battery, the result service, the send service),
 * answers reads with the firmware string and battery level its caller sets, and answers each frame
 * the app writes with a notification on the result characteristic: ACK (NAK where its caller says
 * so; an ACK to INIT_MODULE means a first connect), the level for GET_LEVEL, the gyro result after
 * GYRO_START, and while counting the run or cycle results its caller feeds it.
 */

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import welrilio.com.vrfit.z.assistant.data.SampleGattAttributes;

public class Sensor {
    public static final byte SENSOR_TYPE = 0x21, INIT_MODULE = 0x22, COUNT_START = 0x23, COUNT_STOP = 0x24,
            GYRO_START = 0x27, GYRO_RESULT = 0x28, RESULT_RUN = 0x26, SEND_LEVEL = 0x40, GET_LEVEL = 0x41,
            RESULT_CYCLE = 0x42, SEND_RUN_MODE = 0x43, SEND_WALK_WIDTH = 0x44, SEND_K = 0x45;
    private static final byte STX = 0x02, ACK = 0x06, NAK = 0x15, ETX = 0x03;

    public String firmware = "1.74";
    public int battery = 80;
    /** The level the sensor is set to, 1..30. */
    public int level = 1;
    public int walkWidth;
    public int[] gyro = {300, 20, 65000};
    /** True until the sensor has been initialised once since it was switched on. */
    public boolean fresh = true;
    public boolean counting;
    /** Commands answered with NAK. */
    public final Set<Byte> nak = new HashSet<>();
    /** Every frame the app wrote, and every K value it sent. */
    public final List<byte[]> frames = new ArrayList<>();
    public final List<Short> kValues = new ArrayList<>();

    public final BluetoothDevice device;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic result, batteryLevel;

    public Sensor(String name, String address) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        advertise();
    }

    /** Reports itself to every running LE scan, once a second. */
    private void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // The signal strength is fixed at -60 and the scan record is empty, while a real
            // device sends its advertising data and its readings vary with distance.
            callback.onLeScan(device, -60, new byte[0]);
        }
        air.postDelayed(this::advertise, 1000);
    }

    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        counting = false;
        BluetoothGattCharacteristic firm = characteristic(SampleGattAttributes.FIRM_INFO, BluetoothGattCharacteristic.PROPERTY_READ);
        firm.setValue(firmware);
        batteryLevel = characteristic(SampleGattAttributes.BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        batteryLevel.setValue(new byte[]{(byte) battery});
        result = characteristic(SampleGattAttributes.RECIEVE_RESULT_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic send = characteristic(SampleGattAttributes.SEND_DATA_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);

        SensorGattShadow shadow = Shadow.extract(gatt);
        shadow.offer(Arrays.asList(service("1800"), service("1801"), service("180a", firm), service("180f", batteryLevel),
                service("fff0", result), service("ffe0", send)), this::received);
        shadow.allowCharacteristicNotification(batteryLevel);
        shadow.allowCharacteristicNotification(result);
        air.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    private static BluetoothGattService service(String shortUuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** A frame is [STX, two bytes, CMD, ETX]; the command sits just before ETX. */
    private void received(byte[] frame) {
        frames.add(frame.clone());
        byte cmd = frame[frame.length - 2];
        boolean ack = !nak.contains(cmd);
        switch (cmd) {
            case INIT_MODULE:
                ack &= fresh;
                fresh = false;
                break;
            case GET_LEVEL:
                notifyResult(STX, (byte) 0, (byte) level, GET_LEVEL, ETX);
                return;
            case SEND_LEVEL:
                level = (frame[2] & 0xff) + 1;
                break;
            case SEND_WALK_WIDTH:
                walkWidth = frame[2] & 0xff;
                break;
            case SEND_K:
                kValues.add((short) (((frame[1] & 0xff) << 8) | (frame[2] & 0xff)));
                break;
            case COUNT_START:
            case COUNT_STOP:
                counting = ack ? cmd == COUNT_START : counting;
                break;
        }
        notifyResult(STX, ack ? ACK : NAK, cmd, ETX);
        if (cmd == GYRO_START && ack) {
            notifyResult(STX, (byte) (gyro[0] >> 8), (byte) gyro[0], (byte) (gyro[1] >> 8), (byte) gyro[1],
                    (byte) (gyro[2] >> 8), (byte) gyro[2], GYRO_RESULT, ETX);
        }
    }

    /** Sets the battery level and notifies it. */
    public void battery(int percent) {
        battery = percent;
        notifyValue(batteryLevel, new byte[]{(byte) percent});
    }

    /** Drops the connection, as when the sensor is switched off. */
    public void switchOff() {
        counting = false;
        air.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    /** One run result while counting: [STX, acc, distance, rpm (two bytes each), 0x26, ETX]. */
    public void run(int acc, int distance, int rpm) {
        if (counting) {
            notifyResult(STX, (byte) (acc >> 8), (byte) acc, (byte) (distance >> 8), (byte) distance,
                    (byte) (rpm >> 8), (byte) rpm, RESULT_RUN, ETX);
        }
    }

    /** One cycle result while counting: [STX, watt, cadence (two bytes each), 0x42, ETX]. */
    public void cycle(int watt, int cadence) {
        if (counting) {
            notifyResult(STX, (byte) (watt >> 8), (byte) watt, (byte) (cadence >> 8), (byte) cadence, RESULT_CYCLE, ETX);
        }
    }

    private void notifyResult(byte... value) {
        notifyValue(result, value);
    }

    /** Notifies, as a device does, only while connected and after the app turned notifications on. */
    private void notifyValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        air.post(() -> {
            BluetoothGattDescriptor config = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            if (shadowOf(gatt).isConnected() && Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                characteristic.setValue(value);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
            }
        });
    }
}
