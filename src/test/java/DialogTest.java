/*
 * Drives the main activity through its help dialogs, its permission and location dialogs and the
 * back button, checking what each one shows and whether the activity finishes. The help helper
 * taps a button, matches the dialog's message and icon, then closes the dialog. The connected
 * helper reconnects a sensor through a chain of taps and waits until setup has settled, so
 * eachHelpButtonShowsItsHelp can reach help buttons that only exist after a connection. The base
 * class runs the calibration server around each test, and the sensor connections rely on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import welrilio.com.vrfit.z.assistant.R;
import welrilio.com.vrfit.z.assistant.activity.MainActivity;

/** The help dialogs, the back press, and the close buttons of the permission and location dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest extends WithCalibrationServer {

    /** Taps a help button and checks the help dialog, its text and icon; close dismisses it. */
    private static void help(MainActivity activity, int button, int text) {
        App.tap(activity, button);
        // The dialog is found by its close button, so the same lookup serves every help text; the
        // message and the icon are then read from that dialog, not from the activity.
        Dialog dialog = App.dialogWith(R.id.ibtn_dialog_help_close);
        assertEquals(activity.getString(text), App.text(dialog.findViewById(R.id.tv_dialog_help_text_message)));
        // The icon must have been created from the dialog_help mipmap, so a help dialog with a
        // different drawable fails here even when its text matches.
        assertEquals(R.mipmap.dialog_help, shadowOf(((ImageView) dialog.findViewById(R.id.dialog_top_icon)).getDrawable()).getCreatedFromResId());
        App.tapInDialog(R.id.ibtn_dialog_help_close);
        assertFalse(dialog.isShowing());
    }

    /** Connects through the given taps and waits until the sensor is set up on that screen. */
    private static void connected(MainActivity activity, Sensor sensor, int screen, int... taps) {
        App.connectVia(activity, sensor, taps);
        // Both conditions must hold: the version label shows once the sensor answers, and the
        // screen is only asserted after no progress dialog remains.
        App.await("sensor ready", () -> activity.findViewById(R.id.tv_sensor_version).isShown() && App.progress() == null);
        assertTrue(activity.findViewById(screen).isShown());
    }

    @Test
    public void eachHelpButtonShowsItsHelp() throws Exception {
        MainActivity activity = App.start();
        help(activity, R.id.ibtn_choice_exercise_help, R.string.help_0);
        App.tap(activity, R.id.ibtn_choice_exercise_cycle);
        help(activity, R.id.ibtn_choice_lvl_help, R.string.help_1);
        App.tap(activity, R.id.ibtn_choice_lvl_beginner);
        help(activity, R.id.ibtn_choice_cycle_lvl_help, R.string.help_2);

        // The address is the one the server lists as registered, so the sensor check passes; fresh
        // is cleared before the first connection.
        Sensor sensor = new Sensor("M2ME", Launcher.registeredSensor());
        sensor.fresh = false;
        connected(activity, sensor, R.id.ll_choice_ex_lvl_parent, R.id.ibtn_choice_cycle_lvl_next);
        help(activity, R.id.ibtn_choice_ex_lvl_help, R.string.help_3);
        // Each later connection starts from a switched-off sensor and taps through another path:
        // cycle at expert level ends on the watt-test screen, and run with firmware "1.50" ends on
        // the walk-width screen.
        sensor.switchOff();
        connected(activity, sensor, R.id.ll_choice_watt_test_parent, R.id.ibtn_choice_exercise_cycle, R.id.ibtn_choice_lvl_expert);
        help(activity, R.id.ibtn_choice_watt_test_help, R.string.help_4);
        sensor.switchOff();
        sensor.firmware = "1.50";
        connected(activity, sensor, R.id.ll_choice_run_width_parent, R.id.ibtn_choice_exercise_run);
        help(activity, R.id.ibtn_choice_run_width_help, R.string.help_5);
    }

    @Test
    public void closingThePermissionWarningExits() {
        // With false as the first argument the activity requests location permission at start, and
        // getLastRequestedPermission below relies on that request.
        Launcher.phone(false, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both permissions are answered as denied, which brings up the permission warning; its
        // close button must then finish the activity rather than just dismiss the dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        App.tapInDialog(R.id.ibtn_dialog_help_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anInterruptedPermissionRequestIsIgnored() {
        Launcher.phone(false, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Empty arrays, as Android passes for an interrupted request, must not count as a denial:
        // after the looper runs, no dialog has been shown at all.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        App.idle(0);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void closingTheLocationDialogOpensSettingsWhoseResultChecksAgain() {
        Launcher.phone(true, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With location off the first dialog is the location-service dialog; closing it starts the
        // system location settings for a result.
        App.tapInDialog(R.id.ibtn_dialog_help_close);

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Request code 77 is the code that the receiveResult calls below deliver back to the
        // activity.
        assertEquals(77, settings.requestCode);
        // Coming back with location still off replaces the location dialog with the permission
        // warning.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(activity.getString(R.string.need_permission_warning), App.text(warning.findViewById(R.id.tv_dialog_help_text_message)));

        App.tapInDialog(R.id.ibtn_dialog_help_close);
        // A second activity covers the other branch: location is turned on while settings is open,
        // so the returned result must find it on and leave the latest dialog unchanged.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.tapInDialog(R.id.ibtn_dialog_help_close);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Dialog shown = ShadowDialog.getLatestDialog();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        MainActivity activity = App.start();
        // The first press only shows the toast; a second press within two seconds of it finishes
        // the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_press_push_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Waiting 2.1 seconds lets that window expire, so the next press counts as a first press
        // again; reset drops the earlier toast so the assertion sees the new one.
        Thread.sleep(2100);
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_press_push_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // This press follows the previous one at once, inside the two-second window, so the
        // activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
