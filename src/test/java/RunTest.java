/*
 * Tests the run flow after a sensor connects: the walk-width setting for firmware "1.50", and
 * otherwise the stride test, which sends K frames to the sensor, stores K in the application and
 * uploads one record to the calibration server. Helpers connect through the run button, wait for
 * the stride test's first page, or seed stored K values so the app offers to reuse them. runSteps
 * feeds sensor readings in real time while the countdown pages advance, and upload reads back the
 * single record the server appended. Every test needs the server that the base class starts,
 * because the sensor check runs against it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import welrilio.com.vrfit.z.assistant.R;
import welrilio.com.vrfit.z.assistant.activity.MainActivity;
import welrilio.com.vrfit.z.assistant.activity.ZwiftRunHelpActivity;
import welrilio.com.vrfit.z.assistant.data.TesterApplication;

/** Walk width, the stride test and the stored K. */
@RunWith(RobolectricTestRunner.class)
public class RunTest extends WithCalibrationServer {

    /**
     * Starts the app and connects the sensor through the run button, without waiting for any
     * screen.
     */
    private static MainActivity run(Sensor sensor) {
        MainActivity activity = App.start();
        App.connectVia(activity, sensor, R.id.ibtn_choice_exercise_run);
        return activity;
    }

    /** Connects and waits for the stride test's first page. */
    private static MainActivity strideScreen(Sensor sensor) {
        MainActivity activity = run(sensor);
        // With the default firmware the run choice leads to the stride test, whose first page is
        // checked once the sensor is counting.
        App.awaitCounting(sensor);
        assertTrue(activity.findViewById(R.id.ll_stride_step_1).isShown());
        return activity;
    }

    /** Stores K values as a finished stride test does, then connects; the choice dialog shows. */
    private static MainActivity storedK(Sensor sensor) {
        // These arguments match the start test that reaches the exercise choice with no dialog;
        // the returned application lets values be stored before the activity starts.
        TesterApplication app = (TesterApplication) Launcher.phone(true, true);
        app.setK(137);
        String[] keys = {"K_5", "K_8", "K_12", "K_BASELINE_5", "K_BASELINE_8", "K_BASELINE_12"};
        // aStoredKIsOfferedAndYesSendsIt expects K_5, K_8 and K_12 sent times 1000 and the
        // baselines times 100, for example -0.5 as -500 and 184.5 as 18450.
        float[] values = {-0.5f, -0.25f, 0.125f, 170f, 184.5f, 198.25f};
        for (int i = 0; i < keys.length; i++) {
            app.setAppData(keys[i], values[i]);
        }
        MainActivity activity = run(sensor);
        // The choice dialog is recognised by its yes button.
        App.await("choice", () -> ShadowDialog.getLatestDialog().findViewById(R.id.ibtn_dialog_yes) != null);
        return activity;
    }

    private static void startStrideTest(MainActivity activity) {
        // Next on the first page raises a warning dialog, and that dialog's next button is what
        // starts the test.
        App.tap(activity, R.id.ibtn_stride_next_finish);
        App.tapInDialog(R.id.ibtn_dialog_warning_info_next);
    }

    /**
     * Lets the stride test run in real time, the clock moving with it, the sensor counting acc[i]
     * and rpm[i] while step i runs, until the condition holds.
     */
    private static void runSteps(MainActivity activity, Sensor sensor, int[] acc, int[] rpm, BooleanSupplier until) {
        // 150 seconds bounds the whole loop, so a test that never reaches its condition fails
        // instead of hanging.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(150);
        int step = -1;
        boolean running = false;
        while (!until.getAsBoolean()) {
            boolean page3 = activity.findViewById(R.id.ll_stride_step_3).isShown();
            // step advances only when the third page goes from hidden to shown, so each pass
            // through the running page takes the next entry: the first showing moves step from -1
            // to 0, and it stays 0 until the page hides and shows again.
            step += page3 && !running ? 1 : 0;
            running = page3;
            if (running) {
                // A reading is sent on every tick while the running page shows, always with 100 as
                // the middle argument.
                sensor.run(acc[step], 100, rpm[step]);
            }
            // The looper and the wall clock both move 100 ms per tick, so code timed by posted
            // tasks and code timed by elapsed real time see the same passage of time.
            App.idle(100);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (System.nanoTime() > end) {
                fail("stride test did not end");
            }
        }
    }

    private static int secondsLeft(MainActivity activity) {
        // Returning 99 while the running page is hidden keeps thresholds such as 16 or 14 unmet
        // until the countdown is actually on screen.
        return activity.findViewById(R.id.ll_stride_step_3).isShown()
                ? Integer.parseInt(App.text(activity.findViewById(R.id.tv_running_test_count_down))) : 99;
    }

    private static String upload() throws Exception {
        // The server appends one line per upload, so a second line means the record was uploaded
        // twice.
        List<String> records = Files.readAllLines(CalibrationTest.UPLOADS.resolve("calibration_Save.txt"));
        assertEquals(1, records.size());
        return records.get(0);
    }

    @Test
    public void walkWidthIsSavedThenRunModeAndInstructions() throws Exception {
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        sensor.firmware = "1.50";
        MainActivity activity = run(sensor);
        App.awaitShown(activity, R.id.tv_sensor_version);
        assertTrue(activity.findViewById(R.id.ll_choice_run_width_parent).isShown());

        ((SeekBar) activity.findViewById(R.id.seekbar_run_width_setting)).setProgress(80);
        // The label follows the seek bar's progress at once, in centimetres.
        assertEquals("80 cm", App.text(activity.findViewById(R.id.tv_setting_run_width_value)));
        App.tap(activity, R.id.ibtn_choice_run_width_finish);
        // Finishing shows the saving progress before the waits below.
        assertEquals("Saving...", App.progress());
        // Exactly one run-mode frame must have reached the sensor, and the instruction dialog must
        // be showing.
        App.await("instructions", () -> App.sent(sensor, Sensor.SEND_RUN_MODE).size() == 1 && ShadowDialog.getLatestDialog().isShowing());
        // The walk-width frame must match byte for byte, and the sensor's own walkWidth confirms
        // that it took 80 from the frame.
        assertArrayEquals(new byte[]{2, 0, 80, Sensor.SEND_WALK_WIDTH, 3}, App.sent(sensor, Sensor.SEND_WALK_WIDTH).get(0));
        assertEquals(80, sensor.walkWidth);

        App.tapInDialog(R.id.ibtn_dialog_instruction_yes);
        assertEquals(activity.getString(R.string.setup_finish), ShadowToast.getTextOfLatestToast());
        // The help screen is started after a delay, so 400 ms of looper time passes before it is
        // checked.
        App.idle(400);
        assertEquals(ZwiftRunHelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRejectedRunModeStillShowsTheInstructions() throws Exception {
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        sensor.firmware = "1.50";
        // The sensor rejects the run-mode frame; the progress must still clear and the instruction
        // dialog with its yes button must still show.
        sensor.nak.add(Sensor.SEND_RUN_MODE);
        MainActivity activity = run(sensor);
        App.awaitShown(activity, R.id.tv_sensor_version);

        App.tap(activity, R.id.ibtn_choice_run_width_finish);
        App.await("instructions", () -> App.progress() == null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.ibtn_dialog_instruction_yes) != null);
    }

    @Test
    public void strideTestSendsSixKFramesStoresAndUploadsK() throws Exception {
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        MainActivity activity = storedK(sensor);
        // The first connection takes the stored values and sends six frames, so a fresh stride
        // test only starts with the second connection and its no choice.
        App.tapInDialog(R.id.ibtn_dialog_yes);
        App.await("stored K sent", () -> sensor.kValues.size() == 6);
        // Clearing the list means the six frames awaited later can only come from the stride test.
        sensor.kValues.clear();
        sensor.switchOff();
        App.connectVia(activity, sensor, R.id.ibtn_choice_exercise_run);
        App.await("choice", () -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.ibtn_dialog_no) != null);
        App.tapInDialog(R.id.ibtn_dialog_no);
        App.awaitCounting(sensor);
        assertTrue(activity.findViewById(R.id.ll_stride_step_1).isShown());

        startStrideTest(activity);
        // Three steps, each with higher readings than the last; the loop stops once the fourth
        // page is visible.
        runSteps(activity, sensor, new int[]{2000, 2400, 2800}, new int[]{15000, 16000, 17000},
                () -> activity.findViewById(R.id.ll_stride_step_4).getVisibility() == View.VISIBLE);
        App.await("six K frames", () -> sensor.kValues.size() == 6);
        // Two more seconds of looper time let storing and uploading be scheduled before the
        // checks.
        App.idle(2000);

        // These replace the stored frames: -993 is the new K_5 of -0.9934 times 1000, and 19800 is
        // the new K_BASELINE_12 of 198 times 100.
        assertEquals(List.of((short) -993, (short) -615, (short) -225, (short) 17000, (short) 18400, (short) 19800), sensor.kValues);
        TesterApplication app = (TesterApplication) activity.getApplication();
        // K reads 137 after the test, and the record carries it divided by 1000 as k=0.137.
        assertEquals(137, app.getK());
        assertEquals(-0.9934, app.getAppData("K_5"), 1e-4);
        assertEquals(198f, app.getAppData("K_BASELINE_12"), 1e-3);
        App.await("upload", () -> Files.exists(CalibrationTest.UPLOADS.resolve("calibration_Save.txt")));
        String record = upload();
        assertTrue(record, record.startsWith("id=" + Launcher.registeredSensor() + "&k=0.137&k_6=0.120&k_9=0.141&k_12=0.151&stride_6=66.667"));
        // The record ends with the baselines to one decimal, yn=y and version=1.74; the firmware
        // "1.62" test below ends with version=1.62.
        assertTrue(record, record.contains("&avr_acc_6=20.000&") && record.endsWith("&kb5=170.0&kb8=184.0&kb12=198.0&yn=y&version=1.74"));

        App.tap(activity, R.id.ibtn_stride_next_finish);
        // On the last page the finish button returns to the exercise choice.
        assertTrue(activity.findViewById(R.id.ll_choice_exercise_parent).isShown());
    }

    @Test
    public void aDecimalCommaLocaleStillStoresAndUploadsKWithPoints() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale formats decimals with a comma, yet the record must still use points;
        // the finally block restores the default locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
            MainActivity activity = strideScreen(sensor);
            startStrideTest(activity);
            runSteps(activity, sensor, new int[]{2000, 2400, 2800}, new int[]{15000, 16000, 17000},
                    () -> activity.findViewById(R.id.ll_stride_step_4).getVisibility() == View.VISIBLE);
            App.await("six K frames", () -> sensor.kValues.size() == 6);

            assertEquals(137, ((TesterApplication) activity.getApplication()).getK());
            App.await("upload", () -> Files.exists(CalibrationTest.UPLOADS.resolve("calibration_Save.txt")));
            String record = upload();
            assertTrue(record, record.contains("&k=0.137&k_6=0.120&k_9=0.141&k_12=0.151&stride_6=66.667"));
            assertTrue(record, record.contains("&avr_acc_6=20.000&"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aCountdownPausedWithTheAppGoesOnWhenItResumes() throws Exception {
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        Launcher.phone(true, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        App.connectVia(activity, sensor, R.id.ibtn_choice_exercise_run);
        App.awaitCounting(sensor);
        startStrideTest(activity);
        // Pausing right after the test starts and resuming 300 ms later must not freeze the ready
        // countdown, which has to move off 15.
        controller.pause();
        Thread.sleep(300);
        App.idle(300);
        controller.resume();
        App.await("countdown", () -> !"15".equals(App.text(activity.findViewById(R.id.tv_stride_ready_count_down))));
    }

    @Test
    public void firmware162SendsOneKAndWarnsOfASpreadOfK() throws Exception {
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        sensor.firmware = "1.62";
        MainActivity activity = strideScreen(sensor);
        startStrideTest(activity);
        // With firmware "1.62" and much smaller readings, only one K frame, 257, is sent, a spread
        // warning dialog shows and the record carries yn=n.
        runSteps(activity, sensor, new int[]{5, 24, 28}, new int[]{150, 160, 170},
                () -> activity.findViewById(R.id.ll_stride_step_4).getVisibility() == View.VISIBLE);
        App.await("one K frame", () -> sensor.kValues.size() == 1);
        App.idle(0);

        assertEquals(List.of((short) 257), sensor.kValues);
        assertEquals(257, ((TesterApplication) activity.getApplication()).getK());
        assertEquals("캘리브레이션 성공", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.spd_warning_2),
                App.text(App.dialogWith(R.id.tv_dialog_help_text_message).findViewById(R.id.tv_dialog_help_text_message)));
        App.await("upload", () -> Files.exists(CalibrationTest.UPLOADS.resolve("calibration_Save.txt")));
        assertTrue(upload().endsWith("&yn=n&version=1.62"));
        // After the warning the app is back at the exercise choice.
        assertTrue(activity.findViewById(R.id.ll_choice_exercise_parent).isShown());
    }

    @Test
    public void anInvalidReadingInTheSavedWindowFailsAndResets() throws Exception {
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        MainActivity activity = strideScreen(sensor);
        startStrideTest(activity);
        // The ready countdown starts from 15.
        assertEquals("15", App.text(activity.findViewById(R.id.tv_stride_ready_count_down)));
        // 65535 is sent while more than 16 seconds remain, before the window whose readings are
        // kept, so the running page stays up.
        runSteps(activity, sensor, new int[]{65535}, new int[]{15000}, () -> secondsLeft(activity) <= 16);
        assertTrue("65535 before the saved window is ignored", activity.findViewById(R.id.ll_stride_step_3).isShown());
        // Valid readings until 14 seconds remain put the next reading inside that window.
        runSteps(activity, sensor, new int[]{2000}, new int[]{15000}, () -> secondsLeft(activity) <= 14);

        // A zero reading there fails the test: the failure toast shows and the first page returns
        // with the countdown reset to 15.
        sensor.run(0, 100, 15000);
        App.idle(0);
        assertEquals(activity.getString(R.string.test_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.ll_stride_step_1).isShown());
        assertEquals("15", App.text(activity.findViewById(R.id.tv_stride_ready_count_down)));
    }

    @Test
    public void cancelResetsARunningTestAndLeavesFromTheFirstPage() throws Exception {
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        MainActivity activity = strideScreen(sensor);
        startStrideTest(activity);
        assertTrue(activity.findViewById(R.id.ll_stride_step_2).isShown());

        // Cancel while the test is under way only resets to the first page, where the next button
        // shows again.
        App.tap(activity, R.id.ibtn_stride_cancel);
        assertTrue(activity.findViewById(R.id.ll_stride_step_1).isShown());
        assertTrue(activity.findViewById(R.id.ibtn_stride_next_finish).isShown());
        // A second cancel from the first page leaves the stride test: one count-stop frame, the
        // exercise choice, and a disconnected GATT.
        App.tap(activity, R.id.ibtn_stride_cancel);
        App.idle(0);
        assertEquals(1, App.sent(sensor, Sensor.COUNT_STOP).size());
        assertTrue(activity.findViewById(R.id.ll_choice_exercise_parent).isShown());
        assertFalse(shadowOf(shadowOf(sensor.device).getBluetoothGatts().get(0)).isConnected());
    }

    @Test
    public void aStoredKIsOfferedAndYesSendsIt() throws Exception {
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        MainActivity activity = storedK(sensor);

        App.tapInDialog(R.id.ibtn_dialog_yes);
        App.await("six K frames", () -> sensor.kValues.size() == 6);
        // Yes sends the stored values scaled as described in storedK and returns to the exercise
        // choice without a count-start frame, so no stride test runs.
        assertEquals(List.of((short) -500, (short) -250, (short) 125, (short) 17000, (short) 18450, (short) 19825), sensor.kValues);
        assertTrue(activity.findViewById(R.id.ll_choice_exercise_parent).isShown());
        assertTrue(App.sent(sensor, Sensor.COUNT_START).isEmpty());
    }
}
