/*
 * Tests the sensor scan dialog: which advertised names are listed for run and for cycle, what
 * shows when nothing is found, and what happens when Bluetooth is off. sensors constructs four
 * devices before the app starts, and listed reads the names in the scan list's rows in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import welrilio.com.vrfit.z.assistant.R;
import welrilio.com.vrfit.z.assistant.activity.MainActivity;

/** The sensor scan and the BLE dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private static List<String> listed() {
        // Only rows currently laid out as children are read, in list order.
        ListView list = App.sensorList();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(App.text(list.getChildAt(i).findViewById(R.id.device_name)));
        }
        return names;
    }

    /**
     * Constructs four sensors and keeps no reference; the scans below find them, and each name
     * decides whether it is listed.
     */
    private static void sensors() {
        new Sensor("VRFit M2ME", "D4:36:39:00:00:01");
        new Sensor("vr carver", "D4:36:39:00:00:02");
        new Sensor("VRFIT", "D4:36:39:00:00:03");
        new Sensor("Headphones", "D4:36:39:00:00:04");
    }

    @Test
    public void runListsEachSensorOnce() {
        sensors();
        MainActivity activity = App.start();
        App.tap(activity, R.id.ibtn_choice_exercise_run);
        // Three seconds of looper time let the scan collect its results.
        App.idle(3000);

        // Run lists two of the four, each once, and neither "VRFIT" nor "Headphones".
        assertEquals(List.of("VRFit M2ME", "vr carver"), listed());
    }

    @Test
    public void cycleListsVrfitToo() {
        sensors();
        MainActivity activity = App.start();
        App.tap(activity, R.id.ibtn_choice_exercise_cycle);
        App.tap(activity, R.id.ibtn_choice_lvl_beginner);
        App.tap(activity, R.id.ibtn_choice_cycle_lvl_next);
        App.idle(3000);

        // Cycle also lists "VRFIT", but still not "Headphones".
        assertEquals(List.of("VRFit M2ME", "vr carver", "VRFIT"), listed());
    }

    @Test
    public void noSensorShowsNotDetectedAndCancelStopsTheScan() {
        MainActivity activity = App.start();
        App.tap(activity, R.id.ibtn_choice_exercise_cycle);
        App.tap(activity, R.id.ibtn_choice_lvl_expert);
        Dialog dialog = App.dialogWith(R.id.add_list);
        // The not-detected notice appears at 5000 ms: it is hidden at 4900 ms and shown 100 ms
        // later, with the list made invisible.
        App.idle(4900);
        assertFalse(dialog.findViewById(R.id.ll_sensor_not_detected_info).isShown());
        App.idle(100);
        assertTrue(dialog.findViewById(R.id.ll_sensor_not_detected_info).isShown());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.add_list).getVisibility());

        App.tapInDialog(R.id.btn_ble_dialog_cancel);
        assertFalse(dialog.isShowing());
        // Cancel dismisses the dialog and leaves no LE scan callback registered.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndARefusalCloses() {
        MainActivity activity = App.start();
        // Bluetooth is switched off after start, so the run button asks to enable it, and a
        // cancelled answer finishes the activity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        App.tap(activity, R.id.ibtn_choice_exercise_run);

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
