/*
 * Robolectric tests of the connection hand-shake, driven through App against the Sensor stub. The
 * stub's recorded frames, and its settable battery, firmware and power state, let each test check
 * what the app sent and showed. Frames are five bytes that open with 2 and close with 3, with the
 * command second to last, which is where App.sent looks for it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import welrilio.com.vrfit.z.assistant.R;
import welrilio.com.vrfit.z.assistant.activity.MainActivity;

/** The hand-shake, old firmware, and a dropped connection. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends WithCalibrationServer {

    private static int batteryImage(MainActivity activity) {
        // Compares by the mipmap resource the battery drawable was created from, not by pixels.
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_battry)).getDrawable()).getCreatedFromResId();
    }

    /** Connects in run mode and waits until the battery shows. */
    private static MainActivity runConnected(Sensor sensor) {
        MainActivity activity = App.start();
        App.connectVia(activity, sensor, R.id.ibtn_choice_exercise_run);
        // The battery view appears once the hand-shake answers arrive, so its showing marks a
        // finished connection.
        App.awaitShown(activity, R.id.iv_battry);
        return activity;
    }

    @Test
    public void handShakeShowsFirmwareAndBattery() throws Exception {
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        MainActivity activity = runConnected(sensor);

        assertEquals("VRFit Sensor Firmware v1.74", App.text(activity.findViewById(R.id.tv_sensor_version)));
        // The stub's default battery level maps to the fourth image.
        assertEquals(R.mipmap.battery_4, batteryImage(activity));
        // The hand-shake sends INIT_MODULE and then SENSOR_TYPE, with the third byte 0 and then 1
        // for these first two frames.
        assertArrayEquals(new byte[]{2, 0, 0, Sensor.INIT_MODULE, 3}, sensor.frames.get(0));
        assertArrayEquals(new byte[]{2, 0, 1, Sensor.SENSOR_TYPE, 3}, sensor.frames.get(1));
        // COUNT_START goes out only once the stride screen shows, so the wait must come before the
        // third frame is read.
        App.awaitShown(activity, R.id.ll_choice_run_stride_parent);
        assertArrayEquals(new byte[]{2, 0, 2, Sensor.COUNT_START, 3}, sensor.frames.get(2));
    }

    @Test
    public void batteryPercentPicksOneOfFiveImages() throws Exception {
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        MainActivity activity = runConnected(sensor);

        // The pairs sit on each side of the band edges: 90 gives image 5 and 89 image 4, 60 gives
        // image 3, 20 image 2 and 19 image 1.
        int[][] percentAndImage = {{90, R.mipmap.battery_5}, {89, R.mipmap.battery_4}, {60, R.mipmap.battery_3},
                {20, R.mipmap.battery_2}, {19, R.mipmap.battery_1}};
        for (int[] pair : percentAndImage) {
            sensor.battery(pair[0]);
            // Lets the battery broadcast reach the activity before the image is read.
            App.idle(0);
            assertEquals("battery " + pair[0], pair[1], batteryImage(activity));
        }
    }

    @Test
    public void oldFirmwareIsRefusedAndDisconnected() throws Exception {
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        MainActivity activity = App.start();
        // 1.33 and 1.32 cannot run the run mode, while 1.31 is told to update.
        String[][] firmwareAndMessage = {{"1.33", activity.getString(R.string.cant_run_mode)},
                {"1.32", activity.getString(R.string.cant_run_mode)}, {"1.31", activity.getString(R.string.need_new_version)}};
        for (String[] pair : firmwareAndMessage) {
            sensor.firmware = pair[0];
            // The same activity and sensor are reused for each firmware; connectVia's 5 s wait
            // lets the previous scan end first.
            App.connectVia(activity, sensor, R.id.ibtn_choice_exercise_run);
            App.await("firmware " + pair[0] + " refused", () -> ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_help_text_message) != null);

            assertEquals(pair[1], App.text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_help_text_message)));
            assertTrue(activity.findViewById(R.id.ll_choice_exercise_parent).isShown());
            // Closing the help dialog keeps the next round's latest-dialog checks on the new
            // refusal.
            App.tapInDialog(R.id.ibtn_dialog_help_close);
        }
        // No refused firmware ever got a COUNT_START frame.
        assertTrue(App.sent(sensor, Sensor.COUNT_START).isEmpty());
    }

    @Test
    public void aDroppedConnectionResetsLevelAndFirmwareFlags() throws Exception {
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        sensor.fresh = false;
        sensor.firmware = "1.32";
        MainActivity activity = App.expert(sensor);
        App.awaitCounting(sensor);
        App.tap(activity, R.id.ibtn_expert_resi_up);
        // On 1.32 the level change restarts counting, which sets up the firmware handling that the
        // drop must clear.
        App.await("level 2 on 1.32", () -> sensor.level == 2 && sensor.counting);

        // After the drop the app returns to the exercise choice and hides the firmware and battery
        // views.
        sensor.switchOff();
        App.idle(0);
        assertTrue(activity.findViewById(R.id.ll_choice_exercise_parent).isShown());
        assertFalse(activity.findViewById(R.id.tv_sensor_version).isShown());
        assertFalse(activity.findViewById(R.id.iv_battry).isShown());

        sensor.firmware = "1.74";
        App.connectVia(activity, sensor, R.id.ibtn_choice_exercise_cycle, R.id.ibtn_choice_lvl_expert);
        App.awaitCounting(sensor);
        // The stop frames sent so far are counted, so that a new one can be detected.
        int stops = App.sent(sensor, Sensor.COUNT_STOP).size();
        App.tap(activity, R.id.ibtn_expert_resi_up);
        App.idle(1000);

        // The level starts again at 1, so one step up shows 2. On 1.74 it changes without any new
        // COUNT_STOP, which proves the 1.32 handling was reset.
        assertEquals("2", App.text(activity.findViewById(R.id.tv_resistance_lvl)));
        assertEquals(stops, App.sent(sensor, Sensor.COUNT_STOP).size());
        assertEquals(2, sensor.level);
    }
}
