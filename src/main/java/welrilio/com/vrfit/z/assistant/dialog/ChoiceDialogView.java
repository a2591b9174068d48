/*
 * Shows a yes/no dialog as soon as it is constructed and sends one of two protocol commands
 * through the activity depending on the answer. The context must be the activity, because both
 * buttons call it. The dialog is sized from display values supplied by the application object,
 * with different proportions in portrait and in landscape.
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

public class ChoiceDialogView extends Dialog {

    private MainActivity mMainActivity;
    private TesterApplication mAppData;

    public ChoiceDialogView(Context context, TesterApplication appData) {
        super(context);
        // The cast fails with a ClassCastException if any other Context is passed in.
        mMainActivity = (MainActivity) context;
        mAppData = appData;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_dialog_choice);
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        // Outside taps and back presses are ignored, so the user has to choose one of the two
        // buttons.
        setCancelable(false);

        findViewById(R.id.ibtn_dialog_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button closes the dialog first and then calls the activity; No sends the
                // count-start command.
                ChoiceDialogView.this.dismiss();
                mMainActivity.sendCountStartProtocol();
            }
        });
        findViewById(R.id.ibtn_dialog_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChoiceDialogView.this.dismiss();
                // Yes sends the other protocol command instead.
                mMainActivity.sendKProtocol();
            }
        });

        WindowManager.LayoutParams layoutParams = ChoiceDialogView.this.getWindow()
                .getAttributes();
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        Window window = ChoiceDialogView.this.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        if (mMainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Sizes come from integer math: a width of 1080 gives 1080 / 100 = 10, then 10 * 90 =
            // 900 rather than 972.
            layoutParams.width = mAppData.setDeviceDisplayWidth(this) / 100 * 90;
            layoutParams.height = mAppData.setDeviceDisplayHeight(this) / 100 * 50;
        } else {
            layoutParams.width = mAppData.setDeviceDisplayWidth(this) / 100 * 70;
            layoutParams.height = mAppData.setDeviceDisplayHeight(this) / 100 * 85;
        }
        window.setAttributes(layoutParams);

        // Constructing the dialog also displays it, so callers do not call show themselves.
        show();
    }
}
