package welrilio.com.vrfit.z.assistant.data;

/**
 * 검색된 블루투스 디바이스 한 줄 (이름, 주소)
 */
public class AddData {
    /**
     * Shown in the device list row.
     */
    public String name;
    /**
     * Holds the device address, as the row's connect lookup compares it.
     */
    public String uuid;

    public AddData(String name, String uuid) {
        this.name = name;
        this.uuid = uuid;
    }
}
