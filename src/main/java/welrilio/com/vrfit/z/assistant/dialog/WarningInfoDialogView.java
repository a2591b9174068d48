/*
 * Shows a warning as soon as it is constructed; its single Next button closes it and starts the
 * running-test level in the activity. Back presses and outside taps are ignored, so Next is the
 * only way forward. The sizing matches the other dialogs, except that portrait height is 60% of
 * the display instead of 50%.
 */
package welrilio.com.vrfit.z.assistant.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import welrilio.com.vrfit.z.assistant.R;
import welrilio.com.vrfit.z.assistant.activity.MainActivity;
import welrilio.com.vrfit.z.assistant.data.TesterApplication;

public class WarningInfoDialogView extends Dialog {

    private MainActivity mMainActivity;
    private TesterApplication mAppData;
    private String mMsgContent;

    public WarningInfoDialogView(Context context, TesterApplication appData) {
        super(context);
        // The cast ties this dialog to the activity, which provides the level-start call.
        mMainActivity = (MainActivity) context;
        mAppData = appData;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_dialog_warning_info);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        findViewById(R.id.ibtn_dialog_warning_info_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WarningInfoDialogView.this.dismiss();
                // The dialog closes before the test level starts, so it is gone when the level
                // begins.
                mMainActivity.startRunningTestLevel();
            }
        });

        WindowManager.LayoutParams layoutParams = WarningInfoDialogView.this.getWindow()
                .getAttributes();
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        Window window = WarningInfoDialogView.this.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        if (mMainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.width = mAppData.setDeviceDisplayWidth(this) / 100 * 90;
            // Portrait height is 60%: a height of 1920 gives 1920 / 100 = 19, then 19 * 60 = 1140.
            layoutParams.height = mAppData.setDeviceDisplayHeight(this) / 100 * 60;
        } else {
            layoutParams.width = mAppData.setDeviceDisplayWidth(this) / 100 * 70;
            layoutParams.height = mAppData.setDeviceDisplayHeight(this) / 100 * 85;
        }
        window.setAttributes(layoutParams);

        // Showing from the constructor means creating the object is enough to put the warning on
        // screen.
        show();
    }

}
