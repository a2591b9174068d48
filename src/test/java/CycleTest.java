/*
 * Robolectric tests of cycling. They cover the beginner flow, whose own level count is mapped
 * through CycleLevelInterface.getLevel; the expert flow, with the gyro question, live watts and
 * level changes; the stop-level-restart handling of firmware 1.32; and the mapping itself. The
 * sensor stub records levels and frames, so each step checks both the screen and what the sensor
 * received.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import welrilio.com.vrfit.z.assistant.R;
import welrilio.com.vrfit.z.assistant.activity.MainActivity;
import welrilio.com.vrfit.z.assistant.activity.ZwiftCycleHelpActivity;
import welrilio.com.vrfit.z.assistant.data.CycleLevelInterface;

/** Cycling, beginner and expert. */
@RunWith(RobolectricTestRunner.class)
public class CycleTest extends WithCalibrationServer {

    /**
     * Waits for the gyro question and taps the given button on it; the dialog is found by its
     * message because other dialogs can be showing at the same time.
     */
    private static void gyro(int button) {
        App.await("gyro question", () -> ShadowDialog.getShownDialogs().stream().anyMatch(CycleTest::asksGyro));
        AlertDialog question = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(CycleTest::asksGyro).findFirst().get();
        App.tap(question.getButton(button));
    }

    private static boolean asksGyro(Dialog dialog) {
        // String.valueOf turns a missing message into "null", which never matches.
        return dialog.isShowing() && dialog instanceof AlertDialog
                && "GyroCalibration?".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
    }

    @Test
    public void beginnerMapsLevelsAndFinishes() throws Exception {
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        sensor.fresh = false;
        MainActivity activity = App.start();
        App.tap(activity, R.id.ibtn_choice_exercise_cycle);
        App.tap(activity, R.id.ibtn_choice_lvl_beginner);
        ((SeekBar) activity.findViewById(R.id.seekbar_lvl_setting)).setProgress(19);
        assertEquals("20", App.text(activity.findViewById(R.id.tv_setting_cycle_lvl_value)));
        App.connectVia(activity, sensor, R.id.ibtn_choice_cycle_lvl_next);
        // Exactly one SEND_LEVEL frame means the starting level has been sent.
        App.await("level read", () -> App.sent(sensor, Sensor.SEND_LEVEL).size() == 1);
        App.idle(0);

        App.tap(activity, R.id.ibtn_beginner_ex_up);
        App.idle(0);
        assertEquals("2", App.text(activity.findViewById(R.id.tv_ex_lvl)));
        // getLevel(20, 2) is round(2 × 30 / 20) = 3.
        assertEquals(CycleLevelInterface.getLevel(20, 2), sensor.level);
        App.tap(activity, R.id.ibtn_beginner_ex_down);
        App.tap(activity, R.id.ibtn_beginner_ex_down);
        App.idle(0);
        assertEquals(activity.getString(R.string.min_level), ShadowToast.getTextOfLatestToast());
        // After two steps down from 2 the level stays at 1 with a toast; getLevel(20, 1) is
        // round(1.5) = 2.
        assertEquals(CycleLevelInterface.getLevel(20, 1), sensor.level);
        // Twenty steps up from 1 run past the maximum of 20, so the last taps only toast, and
        // getLevel(20, 20) gives 30.
        for (int i = 1; i <= 20; i++) {
            App.tap(activity, R.id.ibtn_beginner_ex_up);
        }
        App.idle(0);
        assertEquals(activity.getString(R.string.max_level), ShadowToast.getTextOfLatestToast());
        assertEquals(30, sensor.level);

        App.tap(activity, R.id.ibtn_choice_ex_finish);
        // Answering no returns to the exercise choice.
        App.tapInDialog(R.id.ibtn_dialog_instruction_no);
        assertEquals(activity.getString(R.string.setup_finish), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.ll_choice_exercise_parent).isShown());

        // Counted so the second round waits for exactly one new level frame.
        int levels = App.sent(sensor, Sensor.SEND_LEVEL).size();
        App.connectVia(activity, sensor, R.id.ibtn_choice_exercise_cycle, R.id.ibtn_choice_lvl_beginner, R.id.ibtn_choice_cycle_lvl_next);
        App.await("level read", () -> App.sent(sensor, Sensor.SEND_LEVEL).size() == levels + 1);
        App.idle(0);
        App.tap(activity, R.id.ibtn_choice_ex_finish);
        App.tapInDialog(R.id.ibtn_dialog_instruction_yes);
        // The 400 ms idle gives the app time to start the help activity.
        App.idle(400);
        assertEquals(ZwiftCycleHelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expertCalibratesTheGyroThenShowsWattsAndChangesLevelLive() throws Exception {
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        MainActivity activity = App.expert(sensor);
        // With fresh left at its default the app asks about gyro calibration; answering yes sends
        // GYRO_START once before counting starts.
        gyro(AlertDialog.BUTTON_POSITIVE);
        App.awaitCounting(sensor);
        assertEquals(1, App.sent(sensor, Sensor.GYRO_START).size());
        assertArrayEquals(new byte[]{2, 0, 1, Sensor.COUNT_START, 3}, App.sent(sensor, Sensor.COUNT_START).get(0));
        assertTrue(activity.findViewById(R.id.ll_choice_watt_test_parent).isShown());

        // The first five readings, 101 to 105 watts, show 0 with the calculating toast; only the
        // sixth reading is shown as sent.
        for (int i = 1; i <= 5; i++) {
            sensor.cycle(100 + i, 80);
            App.idle(0);
            assertEquals(activity.getString(R.string.calculating), ShadowToast.getTextOfLatestToast());
            assertEquals("0", App.text(activity.findViewById(R.id.tv_expert_watts)));
        }
        sensor.cycle(250, 90);
        App.idle(0);
        assertEquals("250", App.text(activity.findViewById(R.id.tv_expert_watts)));
        assertEquals("90", App.text(activity.findViewById(R.id.tv_expert_cadence)));

        // On the default firmware the level changes while counting continues.
        App.tap(activity, R.id.ibtn_expert_resi_up);
        App.idle(0);
        assertEquals("2", App.text(activity.findViewById(R.id.tv_resistance_lvl)));
        assertEquals(2, sensor.level);
        assertTrue(sensor.counting);
    }

    @Test
    public void refusingGyroCalibrationStartsCountingAtOnce() throws Exception {
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        App.expert(sensor);
        // Answering no skips GYRO_START, and counting starts at once.
        gyro(AlertDialog.BUTTON_NEGATIVE);
        App.awaitCounting(sensor);

        assertTrue(App.sent(sensor, Sensor.GYRO_START).isEmpty());
    }

    @Test
    public void firmware132ChangesLevelByStopLevelRestartUpTo30() throws Exception {
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        sensor.fresh = false;
        sensor.firmware = "1.32";
        MainActivity activity = App.expert(sensor);
        App.awaitCounting(sensor);

        // On 1.32 a step up first stops counting with the level still at 1, then restarts at 2.
        App.tap(activity, R.id.ibtn_expert_resi_up);
        assertTrue(!sensor.counting && sensor.level == 1);
        App.await("restart at level 2", () -> sensor.counting && sensor.level == 2);
        App.tap(activity, R.id.ibtn_expert_resi_down);
        App.await("restart at level 1", () -> sensor.counting && sensor.level == 1);
        App.tap(activity, R.id.ibtn_expert_resi_down);
        assertEquals(activity.getString(R.string.min_level), ShadowToast.getTextOfLatestToast());
        // 29 steps from 1 reach 30; each second of idle lets one stop-level-restart finish.
        for (int level = 2; level <= 30; level++) {
            App.tap(activity, R.id.ibtn_expert_resi_up);
            App.idle(1000);
        }
        assertEquals("30", App.text(activity.findViewById(R.id.tv_resistance_lvl)));
        // A step past 30 only shows the max_level toast.
        App.tap(activity, R.id.ibtn_expert_resi_up);
        assertEquals(activity.getString(R.string.max_level), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void levelMappingKeepsTheShareOfThirtyLevels() {
        // With 30 levels the mapping is the identity.
        for (int level = 1; level <= 30; level++) {
            assertEquals(level, CycleLevelInterface.getLevel(30, level));
        }
        // round(1 × 30 / 10) = 3; round(1 × 30 / 40) = round(0.75) = 1; level 12 of 10 gives 36,
        // which is clamped to 30.
        assertEquals(3, CycleLevelInterface.getLevel(10, 1));
        assertEquals(15, CycleLevelInterface.getLevel(10, 5));
        assertEquals(30, CycleLevelInterface.getLevel(10, 10));
        assertEquals(1, CycleLevelInterface.getLevel(40, 1));
        assertEquals(30, CycleLevelInterface.getLevel(10, 12));
    }
}
