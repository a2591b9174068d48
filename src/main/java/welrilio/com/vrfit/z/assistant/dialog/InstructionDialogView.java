/*
 * A yes/no dialog offering setup instructions. It is built hidden and is displayed only by
 * setMessageDialogShow, which sets the text and always uses the warning icon. No tells the
 * activity to finish the cycle setting, and Yes opens the instruction activity. Its sizing is the
 * same as the other message dialogs'.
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

public class InstructionDialogView extends Dialog {

    private MainActivity mMainActivity;
    private TesterApplication mAppData;

    public InstructionDialogView(Context context, TesterApplication appData) {
        super(context);
        // Requires the activity as context, since both buttons call methods that only it has.
        mMainActivity = (MainActivity) context;
        mAppData = appData;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_dialog_instruction);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        // Back presses and outside taps are ignored, so one of the two buttons has to close it.
        setCancelable(false);

        findViewById(R.id.ibtn_dialog_instruction_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstructionDialogView.this.dismiss();
                // Declining completes the cycle-setting step directly.
                mMainActivity.cycleSettingFinish();
            }
        });

        findViewById(R.id.ibtn_dialog_instruction_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstructionDialogView.this.dismiss();
                // Accepting opens the instruction screen instead of finishing the setting.
                mMainActivity.startZwiftInstructionActivity();
            }
        });

        WindowManager.LayoutParams layoutParams = InstructionDialogView.this.getWindow()
                .getAttributes();
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        Window window = InstructionDialogView.this.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        if (mMainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait gives 90% width and 50% height, landscape 70% and 85%, each truncated by
            // integer division before the multiply.
            layoutParams.width = mAppData.setDeviceDisplayWidth(this) / 100 * 90;
            layoutParams.height = mAppData.setDeviceDisplayHeight(this) / 100 * 50;
        } else {
            layoutParams.width = mAppData.setDeviceDisplayWidth(this) / 100 * 70;
            layoutParams.height = mAppData.setDeviceDisplayHeight(this) / 100 * 85;
        }
        window.setAttributes(layoutParams);

    }

    /**
     * The icon is always the warning image; only the message text changes between calls.
     */
    public void setMessageDialogShow(String msg){
        ImageView img = findViewById(R.id.dialog_top_icon);
        img.setImageResource(R.mipmap.dialog_warning);
        TextView tvMsg = findViewById(R.id.tv_dialog_instruction_text_message);
        tvMsg.setText(msg);
        // Constructing the dialog does not show it; this call does.
        show();
    }
}
