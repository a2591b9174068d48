/*
 * Robolectric tests of the sensor check made before connecting, run against a CalibrationServer
 * built from a sensor list file, plus one direct upload. Each connecting test starts the app,
 * picks run mode and taps the stub sensor's connect button. It then checks either that one GATT
 * connection was opened on the device, or that a toast reported the refusal and none was opened.
 * Every test assigns server first, because the @After method stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import welrilio.com.vrfit.z.assistant.R;
import welrilio.com.vrfit.z.assistant.activity.MainActivity;
import welrilio.com.vrfit.z.assistant.server.AccessServer_Upload_K;

/** The sensor check with the calibration server, and the K upload. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    /**
     * Upload records land in calibration_Save.txt in this directory.
     */
    static final Path UPLOADS = Paths.get("target/calibration-test");
    private CalibrationServer server;

    static CalibrationServer server(String sensorList) throws Exception {
        // Deleting the old record file keeps the single-record check of the upload test
        // independent of earlier runs.
        Files.deleteIfExists(UPLOADS.resolve("calibration_Save.txt"));
        return new CalibrationServer(Paths.get(sensorList), UPLOADS);
    }

    @After
    public void stop() {
        server.stop();
    }

    private MainActivity scanFor(Sensor sensor) {
        MainActivity activity = App.start();
        App.tap(activity, R.id.ibtn_choice_exercise_run);
        App.connect(sensor);
        return activity;
    }

    @Test
    public void aRegisteredSensorIsConnected() throws Exception {
        server = server("stubs/sensors.txt");
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        scanFor(sensor);

        // A successful check shows as exactly one GATT client on the shadow device.
        App.await("connection", () -> shadowOf(sensor.device).getBluetoothGatts().size() == 1);
    }

    @Test
    public void anUnregisteredSensorIsRefused() throws Exception {
        server = server("stubs/sensors.txt");
        // An address other than Launcher's registered sensor must be refused.
        Sensor sensor = new Sensor("M2ME", "D4:36:39:00:99:99");
        MainActivity activity = scanFor(sensor);

        App.awaitToast(activity.getString(R.string.undefine_module));
        assertTrue(shadowOf(sensor.device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void aFailingServerIsReported() throws Exception {
        // The server is given this list path, and the app must report a server failure.
        server = server("target/no-sensor-list");
        MainActivity activity = scanFor(new Sensor("M2ME", Launcher.registeredSensor()));

        App.awaitToast(activity.getString(R.string.server_fail_error));
    }

    @Test
    public void noNetworkIsReported() throws Exception {
        server = server("stubs/sensors.txt");
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        MainActivity activity = App.start();
        // The active network is removed after start but before the mode is picked, so the network
        // check made during connect finds none.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        App.tap(activity, R.id.ibtn_choice_exercise_run);
        App.connect(sensor);

        App.awaitToast(activity.getString(R.string.wifi_fail));
        assertTrue(shadowOf(sensor.device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void anUploadIsStoredWithAllItsFields() throws Exception {
        server = server("stubs/sensors.txt");
        // run is called directly, so the upload finishes on the test thread before the file is
        // read.
        new AccessServer_Upload_K("D4:36:39:00:17:01", 0.1234f, 0.1f, 0.12f, 0.15f, 55.5f, 66.6f, 77.7f,
                "1/2/", "3/", "4/", "2/", "3/", "4/", "150/", "160/", "170/", "150/", "160/", "170/",
                "20.5", "21", "22", "150", "160", "170", "-0.9", "-0.5", "-0.1", "170.0", "181.0", "192.0", "y", "1.74").run();

        List<String> records = Files.readAllLines(UPLOADS.resolve("calibration_Save.txt"));
        assertEquals(1, records.size());
        // Floats are written with three decimals: 0.1234 becomes 0.123, 0.1 becomes 0.100 and 55.5
        // becomes 55.500.
        assertTrue(records.get(0), records.get(0).startsWith("id=D4:36:39:00:17:01&k=0.123&k_6=0.100&k_9=0.120&k_12=0.150&stride_6=55.500"));
        // The string average "20.5" is also reformatted, to 20.500, while trailing fields such as
        // "192.0", "y" and "1.74" appear unchanged.
        assertTrue(records.get(0), records.get(0).contains("&acc_6=1/2/&") && records.get(0).contains("&avr_acc_6=20.500&")
                && records.get(0).endsWith("&kb12=192.0&yn=y&version=1.74"));
    }
}
