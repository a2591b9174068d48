/*
 * Tests the start of the main activity under the two switches passed to Launcher.phone. With both
 * true the intro ends on the exercise choice with no dialog. With the first false, location
 * permissions are requested and a denial shows a warning; with the second false, the
 * location-service dialog shows. dialogText reads a dialog's text view by id.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import welrilio.com.vrfit.z.assistant.R;
import welrilio.com.vrfit.z.assistant.activity.MainActivity;

/** The start, the intro and the location permission. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void introEndsOnTheExerciseChoiceShowingTheVersion() {
        Launcher.phone(true, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Once setup returns, the intro logo is gone and the exercise choice is on screen.
        assertEquals(View.GONE, activity.findViewById(R.id.iv_intro_logo).getVisibility());
        assertTrue(activity.findViewById(R.id.ll_choice_exercise_parent).isShown());
        // The version label must read exactly "App v1.0".
        assertEquals("App v1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void permissionIsAskedForAndADenialShowsTheWarning() {
        Launcher.phone(false, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Coarse and fine location are asked for in one request, in this order.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Denying both answers brings up the permission warning dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.need_permission_warning), dialogText(dialog, R.id.tv_dialog_help_text_message));
    }

    @Test
    public void grantedWithLocationOffShowsTheLocationServiceDialog() {
        Launcher.phone(true, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With location off the message is need_location_service, not the permission warning.
        assertEquals(activity.getString(R.string.need_location_service), dialogText(dialog, R.id.tv_dialog_help_text_message));
    }
}
