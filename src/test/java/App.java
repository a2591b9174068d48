import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import welrilio.com.vrfit.z.assistant.R;
import welrilio.com.vrfit.z.assistant.activity.MainActivity;

/** Drives the app as a user does, and lets the host's clock and threads move on. */
final class App {
    private App() {
    }

    static MainActivity start() {
        Launcher.phone(true, true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Moves the clock on by ms, running what falls due. */
    static void idle(long ms) {
        // This also moves the system clock, so tasks posted with a delay of up to ms run.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Taps the middle of a view that is on screen, as a finger does. */
    static void tap(View view) {
        // Runs pending layout first so isShown and the location are current.
        idle(0);
        assertTrue("not on screen: " + view, view.isShown());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates, which is what the root view's dispatch expects.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Sent to the root, the events reach whichever view lies at that point, so a covered view
        // is not hit.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Android posts the click after ACTION_UP, so it runs only here.
        idle(0);
    }

    static void tap(MainActivity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** Taps a view of the newest showing dialog that has it. */
    static void tapInDialog(int id) {
        tap(dialogWith(id).findViewById(id));
    }

    static Dialog dialogWith(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest first, so a dialog on top wins over an older one with the same view id.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return dialogs.get(i);
            }
        }
        throw new AssertionError("no dialog shows " + id);
    }

    /** The message of the progress dialog on screen, or null when none shows. */
    static String progress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                // String.valueOf turns a missing message into "null" instead of throwing.
                return String.valueOf(shadowOf((ProgressDialog) dialog).getMessage());
            }
        }
        return null;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Waits, with the clock moving as in real time, until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        // The 20 s limit runs on the wall clock, independent of the looper clock moved by idle.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what + "; progress: " + progress());
            }
            // Idling fires delayed main-thread tasks; the sleep gives the server and Bluetooth
            // threads real time.
            idle(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void awaitToast(String text) {
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Taps the given views, then the sensor's connect button in the BLE dialog. The user takes
     * the 5 s that a previous scan runs before its end is handled, as its stop stays scheduled.
     */
    static void connectVia(MainActivity activity, Sensor sensor, int... ids) {
        idle(5000);
        for (int id : ids) {
            tap(activity, id);
        }
        connect(sensor);
    }

    /** Starts the app and connects the sensor in cycle expert mode. */
    static MainActivity expert(Sensor sensor) {
        MainActivity activity = start();
        connectVia(activity, sensor, R.id.ibtn_choice_exercise_cycle, R.id.ibtn_choice_lvl_expert);
        return activity;
    }

    /** Waits until the sensor counts and the app has taken its answer. */
    static void awaitCounting(Sensor sensor) {
        await("counting", () -> sensor.counting);
        // When counting turns true, the app's handling of the sensor's reply may still wait on the
        // main looper.
        idle(0);
    }

    static void awaitShown(MainActivity activity, int id) {
        await("view shown", () -> activity.findViewById(id).isShown());
    }

    /** The frames the sensor received with this command. */
    static List<byte[]> sent(Sensor sensor, byte cmd) {
        List<byte[]> frames = new ArrayList<>();
        for (byte[] frame : sensor.frames) {
            // The command sits just before the trailing end byte, e.g. {2, 0, 2, COUNT_START, 3}
            // counts as COUNT_START.
            if (frame[frame.length - 2] == cmd) {
                frames.add(frame);
            }
        }
        return frames;
    }

    /** The rows of the sensor list in the BLE dialog. */
    static ListView sensorList() {
        return dialogWith(R.id.add_list).findViewById(R.id.add_list);
    }

    /** Waits for the sensor's row in the BLE dialog and taps its connect button. */
    static void connect(Sensor sensor) {
        // The scan fills the list on its own schedule, so the row may appear only after a while.
        await("sensor listed", () -> row(sensor) != null);
        tap(row(sensor).findViewById(R.id.connect));
    }

    private static View row(Sensor sensor) {
        ListView list = sensorList();
        // Only rows currently laid out as children are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i).findViewById(R.id.uuid)).equals(sensor.device.getAddress())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
