/*
 * The start. Robolectric is the app's host, and this launcher does the host's part and no more: it
 * gives the phone BLE with Bluetooth on, grants location and turns it on, binds BluetoothLeService
 * for the app as Android would, starts the calibration server replacement, puts the sensor
 * stand-in in range, launches MainActivity and lets the intro end. It then prints the texts on the
 * screen and saves a screenshot under target/launcher.png. Run it with: mvn test -Dtest=Launcher
 */

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import welrilio.com.vrfit.z.assistant.activity.MainActivity;
import welrilio.com.vrfit.z.assistant.bluetooth.BluetoothLeService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /** A phone with BLE and Bluetooth on, location permission granted or not, location on or off. */
    public static Application phone(boolean granted, boolean locationOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        // bindService hands out the real service's binder, as Android does.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        return app;
    }

    /** The first sensor that stubs/sensors.txt registers. */
    public static String registeredSensor() throws Exception {
        return Files.readAllLines(Paths.get("stubs/sensors.txt")).get(0).trim();
    }

    @Test
    public void start() throws Exception {
        phone(true, true);
        CalibrationServer server = new CalibrationServer(Paths.get("stubs/sensors.txt"), Paths.get("target/calibration"));
        try {
            new Sensor("VRFit M2ME", registeredSensor());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            View root = activity.getWindow().getDecorView();
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            Path png = Paths.get("target/launcher.png");
            try (FileOutputStream out = new FileOutputStream(png.toFile())) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.toAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
