package welrilio.com.vrfit.z.assistant.data;

/**
 * GATT characteristic UUIDs of the sensor.
 */
public class SampleGattAttributes {
    // Device Information service: firmware revision string
    public static final String FIRM_INFO = "00002a26-0000-1000-8000-00805f9b34fb";
    // Battery service: battery level, one unsigned byte in percent
    public static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
    // The sensor's own result (notify) and command (write) characteristics
    public static final String RECIEVE_RESULT_CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * writeMessage looks this up in every discovered service, so no service UUID is needed. All
     * these use the Bluetooth base UUID and differ only in the short first group.
     */
    public static final String SEND_DATA_CHARACTERISTIC = "0000fff2-0000-1000-8000-00805f9b34fb";
    // Client characteristic configuration descriptor, written to turn notifications on
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
