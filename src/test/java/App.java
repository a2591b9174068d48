import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Taps a view that is on screen. */
    static void tap(View view) {
        assertTrue("not on screen: " + view, view.isShown());
        view.performClick();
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
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return dialogs.get(i);
            }
        }
        throw new AssertionError("no dialog shows " + id);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Waits, with the clock moving as in real time, until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what);
            }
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

    /** The rows of the sensor list in the BLE dialog. */
    static ListView sensorList() {
        return (ListView) dialogWith(R.id.add_list).findViewById(R.id.add_list);
    }

    /** Waits for the sensor's row in the BLE dialog and taps its connect button. */
    static void connect(Sensor sensor) {
        await("sensor listed", () -> row(sensor) != null);
        tap(row(sensor).findViewById(R.id.connect));
    }

    private static View row(Sensor sensor) {
        ListView list = sensorList();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i).findViewById(R.id.uuid)).equals(sensor.device.getAddress())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
