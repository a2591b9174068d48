/*
 * Builds and drives the bottom sheet for picking a scanned Bluetooth LE device from a list. The
 * constructor assembles the dialog, list and adapter in one step, so every other method can rely
 * on them existing. The activity adds each device through bleListAdd, reads the running total
 * through getDetectedSensorCnt, and calls invisibleListView to swap between the list and the
 * not-detected panel. Cancelling stops the activity's scan before it closes the sheet.
 */
package welrilio.com.vrfit.z.assistant.dialog;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import welrilio.com.vrfit.z.assistant.R;
import welrilio.com.vrfit.z.assistant.activity.MainActivity;
import welrilio.com.vrfit.z.assistant.adapter.AddAdapter;

public class BLEConnectDialogView {

    /**
     * Owning activity; it inflates the layout, provides display metrics and receives the stop-scan
     * call.
     */
    private MainActivity mMainActivity;
    /**
     * Built once in the constructor and reused for every show and dismiss.
     */
    private Dialog mBLEConnectDialogView;

    private ListView mLvBLEList;
    /**
     * Holds the detected devices; its item count is the sensor count reported to callers.
     */
    private AddAdapter mAddAdapter;

    public BLEConnectDialogView(MainActivity context) {
        this.mMainActivity = context;
        // Builds the whole dialog here, so the fields it sets are never null once construction
        // returns.
        dialogProduce();
    }

    /* Show Dialog */
    public void showDialog() {
        // The isShowing guard makes repeated calls harmless while the sheet is already up.
        if(!mBLEConnectDialogView.isShowing()){
            mBLEConnectDialogView.show();
        }
    }

    /* Dismis Dialog */
    public void dismissDialog() {
        // Dismissing a sheet that is already hidden is skipped the same way.
        if(mBLEConnectDialogView.isShowing()){
            mBLEConnectDialogView.dismiss();
        }
    }


    /* Dialog Produce */
    private void dialogProduce() {
        View mDialogView = LayoutInflater.from(mMainActivity)
                .inflate(R.layout.view_dialog_ble_connect, null);

        mBLEConnectDialogView = new Dialog(mMainActivity, R.style.CustomDialog);
        mBLEConnectDialogView.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mBLEConnectDialogView.setContentView(mDialogView);
        // Touching outside and pressing back are both turned off, so the cancel button and
        // dismissDialog are the only ways to close the sheet.
        mBLEConnectDialogView.setCanceledOnTouchOutside(false);
        mBLEConnectDialogView.setCancelable(false);

        WindowManager.LayoutParams mLayoutParams = mBLEConnectDialogView.getWindow().getAttributes();
        mLayoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;

        Window mWindow = mBLEConnectDialogView.getWindow();
        mLayoutParams.copyFrom(mWindow.getAttributes());

        // initialize
        Button btnCancel = mBLEConnectDialogView.findViewById(R.id.btn_ble_dialog_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanning is stopped before the sheet closes, so no device keeps getting added to
                // a list nobody can see.
                mMainActivity.scanLeDevice(false);
                mBLEConnectDialogView.dismiss();
            }
        });

        mAddAdapter = new AddAdapter(mMainActivity);
        mLvBLEList = mBLEConnectDialogView.findViewById(R.id.add_list);
        mLvBLEList.setAdapter(mAddAdapter);

        // Screen height is read from the activity's default display to size the sheet.
        DisplayMetrics dm = new DisplayMetrics();
        mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Integer division runs first, so the result is truncated: a 1920-pixel screen gives 1920
        // / 100 = 19, then 19 * 85 = 1615 rather than 1632.
        mLayoutParams.height = dm.heightPixels / 100 * 85;
        // The dim flag is set with a zero amount, so the content behind the sheet is not darkened.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        mLayoutParams.dimAmount = 0f;

        mWindow.setAttributes(mLayoutParams);

        // The slide animation and bottom gravity are set after the size, and setAttributes is
        // called again so the window takes the full set together.
        mBLEConnectDialogView.getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;
        mBLEConnectDialogView.getWindow().setGravity(Gravity.BOTTOM);
        mBLEConnectDialogView.getWindow().setAttributes(mLayoutParams);
    }

    public void bleListAdd(String bleName, String bleAddress){
        mAddAdapter.add(bleName, bleAddress);
    }

    /**
     * Returns how many devices have been added since the adapter was created.
     */
    public int getDetectedSensorCnt(){
        return mAddAdapter.getCount();
    }

    /**
     * True hides the device list and shows the not-detected panel; false does the opposite.
     * INVISIBLE keeps each view's space in the layout, so the sheet does not resize.
     */
    public void invisibleListView(boolean flag){
        if(flag){
            mLvBLEList.setVisibility(View.INVISIBLE);
            LinearLayout llNotDetected = mBLEConnectDialogView.findViewById(R.id.ll_sensor_not_detected_info);
            llNotDetected.setVisibility(View.VISIBLE);
        } else {
            mLvBLEList.setVisibility(View.VISIBLE);
            LinearLayout llNotDetected = mBLEConnectDialogView.findViewById(R.id.ll_sensor_not_detected_info);
            llNotDetected.setVisibility(View.INVISIBLE);
        }
    }

}
