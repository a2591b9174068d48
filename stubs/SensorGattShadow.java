/*
 * Host side (Robolectric): a BluetoothGatt shadow that lists the discovered services in the order
 * the device offers them, as a real device does (by handle), and hands every frame the app writes
 * to the device stand-in. Named in robolectric.properties.
 */

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

@Implements(BluetoothGatt.class)
public class SensorGattShadow extends ShadowBluetoothGatt {
    private List<BluetoothGattService> order = new ArrayList<>();
    private Consumer<byte[]> device = frame -> { };

    /** The device offers these services, in this order, and receives what the app writes. */
    public void offer(List<BluetoothGattService> services, Consumer<byte[]> device) {
        this.order = services;
        this.device = device;
        services.forEach(this::addDiscoverableService);
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        List<BluetoothGattService> services = super.getServices();
        services.sort(Comparator.comparingInt(order::indexOf));
        return services;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The device gets the value within this call, while Android only starts the write here and
        // completes it later.
        boolean written = super.writeCharacteristic(characteristic);
        if (written) {
            device.accept(characteristic.getValue());
        }
        return written;
    }
}
