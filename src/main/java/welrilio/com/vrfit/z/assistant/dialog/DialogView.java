/*
 * A single-button message dialog whose close button does different things depending on which
 * message it is showing. setMessageDialogShow stores the text, chooses a help or warning icon and
 * displays the dialog; clicking close later reads that stored text back. The permission and
 * location-service messages lead to closing the app or opening the location settings, and any
 * other message only dismisses the dialog.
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
import android.widget.ImageView;
import android.widget.TextView;

import welrilio.com.vrfit.z.assistant.R;
import welrilio.com.vrfit.z.assistant.activity.MainActivity;
import welrilio.com.vrfit.z.assistant.data.TesterApplication;

public class DialogView extends Dialog {

    private MainActivity mMainActivity;
    private TesterApplication mAppData;
    /**
     * The message last passed to setMessageDialogShow; the close handler matches it against string
     * resources.
     */
    private String mMsgContent;

    public DialogView(Context context, TesterApplication appData) {
        super(context);
        mMainActivity = (MainActivity) context;
        mAppData = appData;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_dialog_help);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        findViewById(R.id.ibtn_dialog_help_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text must match the localized resource exactly; any other wording falls
                // through to a plain dismiss.
                if(mMsgContent.equals(mMainActivity.getString(R.string.need_permission_warning))){
                    DialogView.this.dismiss();
                    // For the missing-permission message the app is closed after the dialog is
                    // dismissed.
                    mMainActivity.exitApp();
                } else if(mMsgContent.equals(mMainActivity.getString(R.string.need_location_service))) {
                    DialogView.this.dismiss();
                    // For the disabled location-service message the activity opens the location
                    // settings page.
                    mMainActivity.startGPSsettingPage();
                } else {
                    DialogView.this.dismiss();
                }
            }
        });

        WindowManager.LayoutParams layoutParams = DialogView.this.getWindow()
                .getAttributes();
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        Window window = DialogView.this.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        if (mMainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Integer math as in the other dialogs: a width of 1080 becomes 10 * 90 = 900 in
            // portrait or 10 * 70 = 700 in landscape.
            layoutParams.width = mAppData.setDeviceDisplayWidth(this) / 100 * 90;
            layoutParams.height = mAppData.setDeviceDisplayHeight(this) / 100 * 50;
        } else {
            layoutParams.width = mAppData.setDeviceDisplayWidth(this) / 100 * 70;
            layoutParams.height = mAppData.setDeviceDisplayHeight(this) / 100 * 85;
        }
        window.setAttributes(layoutParams);

    }

    /**
     * Sets the stored text, icon and label, then shows the dialog; true picks the help icon and
     * false the warning icon.
     */
    public void setMessageDialogShow(String msg, boolean flag){
        mMsgContent = msg;
        if(flag == true){
            ImageView img = findViewById(R.id.dialog_top_icon);
            img.setImageResource(R.mipmap.dialog_help);
        } else {
            ImageView img = findViewById(R.id.dialog_top_icon);
            img.setImageResource(R.mipmap.dialog_warning);
        }
        TextView tvMsg = findViewById(R.id.tv_dialog_help_text_message);
        tvMsg.setText(msg);
        // Unlike the choice dialog, this one stays hidden until this method runs.
        show();
    }
}
