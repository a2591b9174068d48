/*
 * Walks the cycle and run help screens by tapping their views in order and checks that only the
 * final tap finishes the activity. walk waits for each view before it taps, so the screens' own
 * animations decide when the next step can proceed.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welrilio.com.vrfit.z.assistant.R;
import welrilio.com.vrfit.z.assistant.activity.ZwiftCycleHelpActivity;
import welrilio.com.vrfit.z.assistant.activity.ZwiftRunHelpActivity;

/** The guided help screens. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {

    /** Taps each view once it shows, is enabled and has stopped moving; the last one closes the screen. */
    private static void walk(Activity activity, int... ids) {
        for (int id : ids) {
            // Checked before each tap, so a screen that closes early fails at the step it had
            // reached.
            assertFalse(activity.isFinishing());
            View view = activity.findViewById(id);
            // A view is tapped only when it is shown, enabled and not mid-animation; the resource
            // entry name labels the wait, so a step that never becomes ready is named in the
            // failure.
            App.await("step " + activity.getResources().getResourceEntryName(id), () -> view.isShown() && view.isEnabled()
                    && (view.getAnimation() == null || view.getAnimation().hasEnded()));
            App.tap(view);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cycleHelpWalksToItsFinish() {
        walk(Robolectric.buildActivity(ZwiftCycleHelpActivity.class).setup().get(),
                R.id.zwift_setting_1_bg, R.id.zwift_setting_1_text, R.id.zwift_setting_1_complete_txt,
                R.id.zwift_setting_2_text, R.id.zwift_setting_2_complete_txt,
                R.id.zwift_setting_3_text, R.id.zwift_setting_3_complete_txt, R.id.zwift_setting_finish_txt);
    }

    @Test
    public void runHelpWalksToItsFinish() {
        walk(Robolectric.buildActivity(ZwiftRunHelpActivity.class).setup().get(),
                R.id.zwift_setting_run_1_bg, R.id.zwift_setting_run_1_text, R.id.zwift_setting_run_1_complete_txt,
                R.id.zwift_setting_run_2_text, R.id.zwift_setting_run_2_complete_txt,
                R.id.zwift_setting_run_3_text, R.id.zwift_setting_run_finish_txt);
    }
}
