/*
 * Runs a single-screen setup and calibration flow for a BLE exercise sensor, in either a cycling
 * branch or a running branch. Button clicks switch panels through setVisibleView and start a scan.
 * A bound BluetoothLeService carries the GATT traffic, and its broadcasts reach
 * mGattUpdateReceiver, which drives the setup chain: enable notifications, init the module, send
 * the type, read the firmware version, then branch on that version. Commands go out as short
 * STX-to-ETX frames built by sendProtocol, and rcvProtocol routes each reply by the command byte
 * just before ETX. Delayed steps, UI changes and the 100 ms stride-test ticks all pass through
 * mHandler into handlerMessage, keyed by numeric codes. Session state lives in shared fields such
 * as isCycle, isExpertLevel, mSensorVersion, mStridePage and mStrideStep, which these paths read
 * and change in turn.
 */
package welrilio.com.vrfit.z.assistant.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import welrilio.com.vrfit.z.assistant.R;
import welrilio.com.vrfit.z.assistant.bluetooth.BluetoothLeService;
import welrilio.com.vrfit.z.assistant.data.CycleLevelInterface;
import welrilio.com.vrfit.z.assistant.data.SampleGattAttributes;
import welrilio.com.vrfit.z.assistant.data.TesterApplication;
import welrilio.com.vrfit.z.assistant.dialog.BLEConnectDialogView;
import welrilio.com.vrfit.z.assistant.dialog.ChoiceDialogView;
import welrilio.com.vrfit.z.assistant.dialog.DialogView;
import welrilio.com.vrfit.z.assistant.dialog.InstructionDialogView;
import welrilio.com.vrfit.z.assistant.dialog.WarningInfoDialogView;
import welrilio.com.vrfit.z.assistant.handler.IOnHandlerMessage;
import welrilio.com.vrfit.z.assistant.handler.WeakRefHandler;
import welrilio.com.vrfit.z.assistant.post.GetAcc;
import welrilio.com.vrfit.z.assistant.server.AccessServer_Upload_K;

/**
 * Implements IOnHandlerMessage so the WeakRefHandler built in init can hand its messages to
 * handlerMessage. Every delayed step below posts through that handler, so init must run before
 * anything uses mHandler.
 */
public class MainActivity extends Activity implements IOnHandlerMessage {
    /**
     * Message codes share one int space with the bare numbers used in handlerMessage (85 to 99)
     * and with COUNT_DOWN and FAILED_STRIDE_TEST, so a new code must not reuse any of them.
     */
    private static final int SHOW_PROGRESS_DIALOG = 999;
    private static final int HANDLE_MSG_START_COUNT = 91;
    private static final int HANDLE_MSG_SEND_K_SUCCESS = 7878;
    private String mDeviceAddress;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGattCharacteristic characteristic_battery;
    /**
     * Scan length in milliseconds. scanLeDevice posts its stop this long after starting, so a scan
     * lasts 5 s unless connectSensor or onPause stops it sooner.
     */
    private static final long SCAN_PERIOD = 5000;
    /**
     * Request code for the system Bluetooth-enable screen; onActivityResult closes the activity
     * when the user cancels that screen.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private WeakRefHandler mHandler;
    private BluetoothLeService mBluetoothLeService;
    private boolean mScanning;
    private BLEConnectDialogView mAddModuleDialog;
    private TesterApplication mAppData;

    /**
     * Each command byte sits in the fourth slot of an outgoing frame and in the byte just before
     * ETX in the sensor's reply, which is how rcvProtocol matches a reply to the request that
     * caused it.
     */
    private static final byte CMD_SENSOR_TYPE = 0x21;
    private static final byte CMD_INIT_MODULE = 0x22;
    private static final byte CMD_COUNT_START = 0x23;
    private static final byte CMD_COUNT_STOP = 0x24;
    private static final byte CMD_CALIBRATION_GYRO_START = 0x27;
    private static final byte CMD_CALIBRATION_GYRO_RESULT = 0x28;
    private static final byte CMD_COUNT_RESULT_RUN = 0x26;
    private static final byte CMD_SEND_LEVEL = 0x40;
    private static final byte CMD_GET_LEVEL = 0x41;
    private static final byte CMD_COUNT_RESULT_CYCLE = 0x42;
    private static final byte CMD_SEND_RUN_MODE = 0x43;
    private static final byte CMD_SEND_WALK_WIDTH = 0x44;
    private static final byte CMD_SEND_K = 0x45;
    /**
     * Every frame that sendProtocol builds starts with STX and ends with ETX. Replies are tested
     * for ACK in the byte two places before ETX.
     */
    private static final byte STX = 0x02;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final byte ETX = 0x03;

    /**
     * Message codes for the 100 ms stride-test tick and for a failed stride test; handlerMessage
     * handles both.
     */
    private static final int COUNT_DOWN = 9999;
    private static final int FAILED_STRIDE_TEST = 9998;

    private LinearLayout mLlChoiceExerciseParent, mLlChoiceLvlParent, mLlBeginnerStep1, mLlBeginnerStep2, mLlExpert, mLlRunMode, mLlStrideMode,
            mLlStride_step_1,mLlStride_step_2,mLlStride_step_3,mLlStride_step_4;
    private TextView mTvExLvl, mTvExpertLvl, mTvWatts, mTvCadence, mTvRunningAimTime, mTvSettingNumber, mTvSettingRunWidth, mTvSensorVersion, mTvStrideReadyCndDown;

    private ProgressBar mPb;
    private ImageView mIvTestInfoTitle, mIvBattry, mIvIntroLogo, mIvTestLvl, mIvTestAim, mIvRunningAim;
    private ImageButton mIbtnStrideCancel, mIbtnStrideNext_Finish;

    private int mWatt = 0;
    /**
     * Direction of a pending expert level change. cycleLevelUp and cycleLevelDown set it before
     * sending COUNT_STOP, and message 92 reads it once the sensor acknowledges the stop.
     */
    private boolean isPlusLvl;
    /**
     * Level value handed to the sensor. CMD_SEND_LEVEL writes it minus one, so a value of 1 goes
     * out as byte 0.
     */
    private int mCycleLvlForCal;
    private int mCadence = 0;
    /**
     * Walk width in centimetres from the second seek bar. It starts at 70 to match that bar's
     * initial progress, and CMD_SEND_WALK_WIDTH sends it as a single byte.
     */
    private int mWalkWidth = 70;
    /**
     * One shared Toast, reused by showToast and by the watt display, so new text replaces the old
     * text in the same toast.
     */
    private Toast mToast;


    /**
     * Panel ids passed to setVisibleView; each one maps to one top-level LinearLayout.
     */
    private final int SHOWING_PARENT_CHOICE_EXERCISE = 1;
    private final int SHOWING_PARENT_CHOICE_LVL = 2;
    private final int SHOWING_PARENT_BEGINNER_STEP1 = 3;
    private final int SHOWING_PARENT_BEGINNER_STEP2 = 4;
    private final int SHOWING_PARENT_EXPERT = 5;
    private final int SHOWING_PARENT_RUN = 6;
    private final int SHOWING_PARENT_STRIDE_TEST = 7;


    /**
     * isCycle and isExpertLevel choose the branch taken after connection. checkFirmVersion narrows
     * the can* flags for old firmware. A GATT disconnect restores all of them to true except
     * canStrideTest, which nothing in this class sets back to false.
     */
    private boolean isCycle = false;
    private boolean isExpertLevel = false;
    private boolean canRunningChange = true;
    private boolean canRunMode = true;
    private boolean canReadBattery = true;
    private boolean canStrideTest = false;

    /**
     * The order matters. init creates mHandler and mAppData, findViews binds the views, and only
     * then does initAnimation attach the fade to mIvIntroLogo, whose end posts message 99 through
     * mHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
        findViews();
        initAnimation();
    }

    /**
     * Fades the intro logo in over 1500 ms with a decelerating curve. When the fade ends, message
     * 99 swaps the screen to the exercise-choice panel.
     */
    private void initAnimation() {
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1500);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // show the exercise choice screen
                mHandler.sendEmptyMessage(99);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        mIvIntroLogo.setAnimation(animation);

    }
    /**
     * Raw sample logs, one set per speed stage, built as slash-separated text. The Saved strings
     * hold only the samples taken while isSave was on, and the avr strings hold the stage
     * averages. saveStrides uploads all of them together.
     */
    private String accStr_6, accStr_9, accStr_12, rpmStr_6, rpmStr_9, rpmStr_12;
    private String accSavedStr_6, accSavedStr_9, accSavedStr_12, rpmSavedStr_6, rpmSavedStr_9, rpmSavedStr_12;
    private String avrAcc_6, avrAcc_9, avrAcc_12, avrRpm_6, avrRpm_9, avrRpm_12;

    /**
     * mK_* and mStride_* are filled on every firmware path. k5, k8, k12 and baseLine5, baseLine8,
     * baseLine12 are filled only by calStride_174, and only firmware 1.74 and later receives them.
     */
    private float mK_6, mK_9, mK_12, k12, k8, k5, baseLine12, baseLine5, baseLine8;
    private float mStride_6, mStride_9, mStride_12;
    /**
     * Request code for the location permission prompt, matched in onRequestPermissionsResult.
     */
    private static int REQUEST_LOCATION_RESULT = 2000;
    private boolean hasPermission = false;

    /**
     * Asks for both coarse and fine location when coarse is not granted; the answer comes back in
     * onRequestPermissionsResult. When coarse is already granted, it only checks that the GPS
     * provider is on and warns if it is off.
     */
    private void checkPermissions() {
        hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    REQUEST_LOCATION_RESULT);
        } else {

            if (!isSwitchOnGPS()) {
                new DialogView(this, mAppData).setMessageDialogShow(getString(R.string.need_location_service), false);
            }
        }
    }
    /**
     * Tests only the GPS provider, so having network location on does not count.
     */
    private boolean isSwitchOnGPS() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the coarse-location result is checked, at index 0 of the requested array; an
        // interrupted request brings empty arrays and is ignored.
        if (requestCode == REQUEST_LOCATION_RESULT && permissions.length > 0 && permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // grantResults[0] pairs with the coarse-location entry checked above. A denial only
            // shows a warning. A grant opens the location settings page when GPS is off, and the
            // return from that page is handled under request code 77.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                new DialogView(MainActivity.this, mAppData).setMessageDialogShow(getString(R.string.need_permission_warning), false);
            } else {
                if (!isSwitchOnGPS()) {
                    startGPSsettingPage();
                }
            }
        }
    }

    /**
     * Two results matter here. Cancelling the Bluetooth-enable screen closes the activity.
     * Returning from the location settings page (request 77, API 23 and up) warns again if GPS is
     * still off. Enabling Bluetooth successfully does nothing more, so the user must press the
     * scan button again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("welrilio", "requestCode : " + requestCode);
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            finish();
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // returned from the location settings page
            if (requestCode == 77) {
                if (!isSwitchOnGPS()) {
                    new DialogView(MainActivity.this, mAppData).setMessageDialogShow(getString(R.string.need_permission_warning), false);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the application data, the handler and the shared toast before any Bluetooth check,
     * so later code can use them. Without a Bluetooth adapter the activity finishes and the
     * permission check is skipped.
     */
    private void init() {
        mAppData = (TesterApplication) getApplication();
        mHandler = new WeakRefHandler(this);
        mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE is not supported.", Toast.LENGTH_LONG).show();
            finish();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "BLE is not supported.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        checkPermissions();
    }

    /**
     * mProgressValue is the progress bar maximum for one 20 s stage: the bar drops by 10 per 100
     * ms tick, so 200 ticks take 2000 down to 0. mReadyTimeSec is where the ready countdown
     * starts, in seconds.
     */
    private int mProgressValue = 2000;
    private int mReadyTimeSec = 15;

    /**
     * Shows the app version name, binds every view field and wires every button to the shared
     * mClick listener, so any new button id must also be added to mClick's switch.
     */
    private void findViews() {
        try {
            // A missing package only logs, and the version label then keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            ((TextView) findViewById(R.id.tv_version)).setText("App v" + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        mTvSensorVersion = findViewById(R.id.tv_sensor_version);

        mIvBattry = findViewById(R.id.iv_battry);
        mIvIntroLogo = findViewById(R.id.iv_intro_logo);
        mTvExLvl = findViewById(R.id.tv_ex_lvl);
        mTvExpertLvl = findViewById(R.id.tv_resistance_lvl);
        mTvWatts = findViewById(R.id.tv_expert_watts);
        mTvCadence = findViewById(R.id.tv_expert_cadence);

        mLlChoiceExerciseParent = findViewById(R.id.ll_choice_exercise_parent);
        mLlChoiceLvlParent = findViewById(R.id.ll_choice_lvl_parent);
        mLlBeginnerStep1 = findViewById(R.id.ll_choice_cycle_lvl_parent);
        mLlBeginnerStep2 = findViewById(R.id.ll_choice_ex_lvl_parent);
        mLlExpert = findViewById(R.id.ll_choice_watt_test_parent);
        mLlRunMode = findViewById(R.id.ll_choice_run_width_parent);
        mLlStrideMode = findViewById(R.id.ll_choice_run_stride_parent);
        mLlStride_step_1 = findViewById(R.id.ll_stride_step_1);
        mLlStride_step_2 = findViewById(R.id.ll_stride_step_2);
        mLlStride_step_3 = findViewById(R.id.ll_stride_step_3);
        mLlStride_step_4 = findViewById(R.id.ll_stride_step_4);

        mTvStrideReadyCndDown = findViewById(R.id.tv_stride_ready_count_down);

        mIvTestInfoTitle = findViewById(R.id.iv_calibration_info);
        mIvTestLvl = findViewById(R.id.iv_stride_lvl);
        mIvTestAim = findViewById(R.id.iv_stride_aim);
        mIvRunningAim = findViewById(R.id.iv_stride_test_aim);

        mPb = findViewById(R.id.pb_running_test_remain_time);
        mTvRunningAimTime = findViewById(R.id.tv_running_test_count_down);


        SeekBar sBar = findViewById(R.id.seekbar_lvl_setting);

        mTvSettingNumber = findViewById(R.id.tv_setting_cycle_lvl_value);

        // Progress starts at 0, so the user's maximum level is progress plus one; for example,
        // progress 9 gives level 10, the default of mUserCycleMaxLvl.
        sBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mUserCycleMaxLvl = i + 1;
                mTvSettingNumber.setText("" + mUserCycleMaxLvl);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        SeekBar sBar2 = findViewById(R.id.seekbar_run_width_setting);

        // Set before the listener is attached, so this call does not refresh the width label.
        sBar2.setProgress(70);

        mTvSettingRunWidth = findViewById(R.id.tv_setting_run_width_value);

        // Progress is used directly as centimetres, with no offset or scaling.
        sBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mWalkWidth = i;
                mTvSettingRunWidth.setText("" + mWalkWidth + " cm");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        findViewById(R.id.ibtn_choice_exercise_cycle).setOnClickListener(mClick);
        findViewById(R.id.ibtn_choice_exercise_run).setOnClickListener(mClick);
        findViewById(R.id.ibtn_choice_exercise_help).setOnClickListener(mClick);

        findViewById(R.id.ibtn_choice_lvl_help).setOnClickListener(mClick);
        findViewById(R.id.ibtn_choice_lvl_beginner).setOnClickListener(mClick);
        findViewById(R.id.ibtn_choice_lvl_expert).setOnClickListener(mClick);

        findViewById(R.id.ibtn_choice_cycle_lvl_help).setOnClickListener(mClick);
        findViewById(R.id.ibtn_choice_cycle_lvl_back).setOnClickListener(mClick);
        findViewById(R.id.ibtn_choice_cycle_lvl_next).setOnClickListener(mClick);

        findViewById(R.id.ibtn_choice_ex_lvl_help).setOnClickListener(mClick);
        findViewById(R.id.ibtn_beginner_ex_up).setOnClickListener(mClick);
        findViewById(R.id.ibtn_beginner_ex_down).setOnClickListener(mClick);
        findViewById(R.id.ibtn_choice_ex_finish).setOnClickListener(mClick);

        findViewById(R.id.ibtn_choice_watt_test_help).setOnClickListener(mClick);
        findViewById(R.id.ibtn_expert_resi_up).setOnClickListener(mClick);
        findViewById(R.id.ibtn_expert_resi_down).setOnClickListener(mClick);
        findViewById(R.id.ibtn_expert_finish).setOnClickListener(mClick);

        findViewById(R.id.ibtn_choice_exercise_back).setOnClickListener(mClick);

        findViewById(R.id.ibtn_choice_run_width_finish).setOnClickListener(mClick);
        findViewById(R.id.ibtn_choice_run_width_help).setOnClickListener(mClick);

        mIbtnStrideCancel = findViewById(R.id.ibtn_stride_cancel);
        mIbtnStrideCancel.setOnClickListener(mClick);
        mIbtnStrideNext_Finish = findViewById(R.id.ibtn_stride_next_finish);
        mIbtnStrideNext_Finish.setOnClickListener(mClick);
    }


    private int mUserCycleMaxLvl = 10;
    private int mCycleCurrentLevel = 1;


    /**
     * Handles every button on every panel. The cycle and run entries set isCycle before scanning
     * because both the scan filter and the post-connection branch read it.
     */
    private View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ibtn_choice_cycle_lvl_back:
                    setVisibleView(SHOWING_PARENT_CHOICE_LVL);
                    break;
                case R.id.ibtn_choice_cycle_lvl_help:
                    new DialogView(MainActivity.this, mAppData).setMessageDialogShow(getString(R.string.help_2), true);
                    break;

                // On the intro page this abandons the run test: it stops counting on the sensor,
                // disconnects, stops the tick thread and returns to level choice. On any later
                // page it only resets the test to its intro page.
                case R.id.ibtn_stride_cancel:
                    if(mStridePage == 1){
                        sendProtocol(CMD_COUNT_STOP);
                        disconnectBLE();
                        threadSwtich = false;
                        setVisibleView(SHOWING_PARENT_CHOICE_LVL);
                        mIbtnStrideNext_Finish.setVisibility(View.GONE);

                    }else{
                        initStride();
                    }
                    break;
                // On the intro page this shows the warning dialog. On later pages the button is
                // only visible after all three stages finish, so a press here resets the test,
                // disconnects and returns to exercise choice.
                case R.id.ibtn_stride_next_finish:
                    if(mStridePage ==1){
                        showWarningDialog();
                    }else{
                        initStride();
                        disconnectBLE();
                        threadSwtich = false;
                        setVisibleView(SHOWING_PARENT_CHOICE_EXERCISE);
                    }

                    break;


                // The beginner path scans only after its max-level page, by which time the seek
                // bar has already stored the chosen maximum in mUserCycleMaxLvl.
                case R.id.ibtn_choice_cycle_lvl_next:
                    scanBle();
                    break;
                // The beginner and expert panels share the level logic; cycleLevelUp and
                // cycleLevelDown branch on isExpertLevel themselves.
                case R.id.ibtn_beginner_ex_up:
                case R.id.ibtn_expert_resi_up:
                    cycleLevelUp();
                    break;
                case R.id.ibtn_beginner_ex_down:
                case R.id.ibtn_expert_resi_down:
                    cycleLevelDown();
                    break;
                case R.id.ibtn_expert_finish:
                case R.id.ibtn_choice_ex_finish:
                    new InstructionDialogView(MainActivity.this, mAppData).setMessageDialogShow(getString(R.string.instruction_comment));
                    break;
                case R.id.ibtn_choice_watt_test_help:
                    new DialogView(MainActivity.this, mAppData).setMessageDialogShow(getString(R.string.help_4), true);
                    break;
                case R.id.ibtn_choice_ex_lvl_help:
                    new DialogView(MainActivity.this, mAppData).setMessageDialogShow(getString(R.string.help_3), true);
                    break;
                case R.id.ibtn_choice_lvl_help:
                    new DialogView(MainActivity.this, mAppData).setMessageDialogShow(getString(R.string.help_1), true);
                    break;
                case R.id.ibtn_choice_lvl_beginner:
                    isExpertLevel = false;
                    setVisibleView(SHOWING_PARENT_BEGINNER_STEP1);
                    break;
                case R.id.ibtn_choice_lvl_expert:
                    isExpertLevel = true;
                    scanBle();
                    break;
                case R.id.ibtn_choice_exercise_cycle:
                    isCycle = true;
                    setVisibleView(SHOWING_PARENT_CHOICE_LVL);
                    break;

                case R.id.ibtn_choice_exercise_help:
                    new DialogView(MainActivity.this, mAppData).setMessageDialogShow(getString(R.string.help_0), true);
                    break;
                // initStride runs before scanning, so a new run session starts on the intro stride
                // page with empty sample lists.
                case R.id.ibtn_choice_exercise_run:
                    initStride();
                    isCycle = false;
                    scanBle();
                    break;
                case R.id.ibtn_choice_exercise_back:
                    setVisibleView(SHOWING_PARENT_CHOICE_EXERCISE);
                    break;

                case R.id.ibtn_choice_run_width_help:
                    new DialogView(MainActivity.this, mAppData).setMessageDialogShow(getString(R.string.help_5), true);
                    break;
                // Starts a chain of replies: the walk-width ACK posts message 89 after 800 ms to
                // send the run mode, and the run-mode reply closes the progress dialog and shows
                // the instruction dialog.
                case R.id.ibtn_choice_run_width_finish:
                    showDialogMsg("Saving...");
                    sendProtocol(CMD_SEND_WALK_WIDTH);
                    break;


            }
        }
    };

    /**
     * Keeps only devices that have a name and whose upper-cased name contains one of the first two
     * markers, or the third marker when the cycle path was chosen. Unnamed devices are skipped.
     * The dialog list update runs on the UI thread.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("welrilio", "get Address : " + device.getAddress());
                            if ((device.getName() != null && device.getName().toUpperCase().contains("M2ME"))
                                    || (device.getName() != null && device.getName().toUpperCase().contains("VR CARVER"))
                                    || (isCycle && device.getName() != null && device.getName().toUpperCase().contains("VRFIT"))) {

                                mAddModuleDialog.bleListAdd(device.getName(), device.getAddress());
                            }
                        }
                    });
                }
            };


    // Starts or stops the BLE scan
    public void scanLeDevice(final boolean enable) {
        // Clears the dialog's empty-list state on every call. The delayed stop below turns it back
        // on only when the dialog has counted no sensors.
        if (mAddModuleDialog != null) mAddModuleDialog.invisibleListView(false);

        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This runnable fires even if the scan was stopped earlier; it then stops an
                    // already stopped scan and still updates the dialog.
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    invalidateOptionsMenu();
                    if (mAddModuleDialog.getDetectedSensorCnt() == 0) {
                        mAddModuleDialog.invisibleListView(true);
                    }
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        invalidateOptionsMenu();
    }

    /**
     * Creates a new connect dialog for each scan, so devices found in an earlier scan are not
     * carried over.
     */
    public void findBLE() {
        mAddModuleDialog = new BLEConnectDialogView(this);
        mAddModuleDialog.showDialog();

        scanLeDevice(true);
    }

    public void showBLEDialogDismissEvent() {
        mAddModuleDialog.dismissDialog();
    }

    /**
     * Stores the chosen address for connectSensor and for the stride upload, then starts GetAcc
     * with it.
     */
    public void clickConnectBtn(String address) {
        mDeviceAddress = address;
        checkWelrilioSensor(mDeviceAddress);
    }

    private void checkWelrilioSensor(String address) {
        new GetAcc(this, address, mAppData).start();
    }

    /**
     * Firmware version as text, for example "1.74". Every version test after setup parses this
     * string again, so checkFirmVersion must have set it before the stride or K code runs.
     */
    private String mSensorVersion = "";

    /**
     * Parses the first four characters of the firmware string as a float, so "1.74" at the start
     * of a longer string gives 1.74f, and branches on that value. Cycle sessions either ask for
     * gyro calibration on a first connection or read the current level otherwise. Run sessions
     * need 1.62 or later for the stride test and are refused on 1.32 and 1.33. A version of 1.34
     * matches no branch and is only logged.
     */
    private void checkFirmVersion(String apiVersion) {
        float version = Float.parseFloat(apiVersion.substring(0, 4));
        Log.e("welrilio", "version : " + version);
        // The step-one picture depends only on firmware; 1.74 and later get their own image.
        mIvTestInfoTitle.setImageDrawable(getDrawable(version>=1.74f?R.mipmap.stride_1_step_info_v174:R.mipmap.stride_1_step_info));

        mSensorVersion = version+"";
        mTvSensorVersion.setText("VRFit Sensor Firmware v" + version);
        mTvSensorVersion.setVisibility(View.VISIBLE);

        if (version >= 1.73f) {
            canStrideTest = true;
            if (isCycle) {
                if (isFirstConnect) {
                    // ask for gyro calibration
                    mHandler.sendEmptyMessage(98);
                } else {
                    showDialogMsg("get current level...");
                    mHandler.sendEmptyMessageDelayed(93, 500);
                }
            } else {
                // A nonzero stored K opens the choice dialog. With no stored K, counting starts
                // after a 200 ms pause, which opens the stride test once the count-start ACK
                // arrives.
                if (mAppData.getK() != 0) {
                    mK = mAppData.getK();
                    new ChoiceDialogView(this, mAppData);
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendProtocol(CMD_COUNT_START);
                }
            }
            // Battery is read in every session on 1.62 and later, only in cycle sessions on 1.33
            // and on 1.35 to 1.61, and never on 1.32.
            readBatteryInfo();
        } else if (version >= 1.62f) {
            canStrideTest = true;
            if (isCycle) {
                if (isFirstConnect) {
                    mHandler.sendEmptyMessage(98);
                } else {
                    showDialogMsg("get current level...");
                    mHandler.sendEmptyMessageDelayed(93, 500);
                }
            } else {
                if (mAppData.getK() != 0) {
                    mK = mAppData.getK();
                    new ChoiceDialogView(this, mAppData);
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendProtocol(CMD_COUNT_START);
                }
            }
            readBatteryInfo();
        } else if (version >= 1.35f && version < 1.62f) {
            if (isCycle) {
                if (isFirstConnect) {
                    mHandler.sendEmptyMessage(98);
                } else {
                    showDialogMsg("get current level...");
                    mHandler.sendEmptyMessageDelayed(93, 500);
                }
                readBatteryInfo();
            } else {
                showDialogMsg(null);
            }
        } else if (version == 1.33f) {
            canRunMode = false;
            if (isCycle) {
                if (isFirstConnect) {
                    mHandler.sendEmptyMessage(98);
                } else {
                    showDialogMsg("get current level...");
                    mHandler.sendEmptyMessageDelayed(93, 500);
                }
                readBatteryInfo();
            } else {
                showDialogMsg(null);
                new DialogView(this, mAppData).setMessageDialogShow(getString(R.string.cant_run_mode), false);
                disconnectBLE();
            }

        } else if (version == 1.32f) {
            canRunningChange = false;
            canReadBattery = false;
            canRunMode = false;
            if (isCycle) {
                if (isFirstConnect) {
                    mHandler.sendEmptyMessage(98);
                } else {
                    showDialogMsg("get current level...");
                    mHandler.sendEmptyMessageDelayed(93, 500);

                }
            } else {
                showDialogMsg(null);
                new DialogView(this, mAppData).setMessageDialogShow(getString(R.string.cant_run_mode), false);
                disconnectBLE();
            }
        } else if (version <= 1.31f) {
            showDialogMsg(null);
            new DialogView(this, mAppData).setMessageDialogShow(getString(R.string.need_new_version), false);
            disconnectBLE();
        } else {
            Log.e("welrilio", "Firm version else case");
        }
    }

    /**
     * Maps a percentage to one of five images using lower bounds of 90, 80, 60 and 20. For
     * example, 85 gives battery_4, 20 gives battery_2, and anything under 20, negatives included,
     * gives battery_1.
     */
    private void setBatteryImg(int percent) {
        Log.e("welrilio", "battery : " + percent);
        int rt = 0;
        if (percent >= 90) {
            rt = 5;
        } else if (percent >= 80) {
            rt = 4;
        } else if (percent >= 60) {
            rt = 3;
        } else if (percent >= 20) {
            rt = 2;
        } else {
            rt = 1;
        }

        switch (rt) {
            case 1://~20
                mIvBattry.setImageResource(R.mipmap.battery_1);
                break;
            case 2://20~60
                mIvBattry.setImageResource(R.mipmap.battery_2);
                break;
            case 3://60~80
                mIvBattry.setImageResource(R.mipmap.battery_3);
                break;
            case 4://80~90
                mIvBattry.setImageResource(R.mipmap.battery_4);
                break;
            case 5://90~
                mIvBattry.setImageResource(R.mipmap.battery_5);
                break;
        }
    }


    /**
     * Stops a running scan before connecting. If the service is not bound yet, only the scan is
     * stopped. The connect result is only logged; progress comes back through the GATT broadcasts.
     */
    public void connectSensor() {
        if (mScanning) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
        }
        if (mBluetoothLeService != null) {
            showDialogMsg("Searching for service...");
            final boolean result = mBluetoothLeService.connect(mDeviceAddress);
            Log.e("welrilio", "Connect result : " + result);
        }
    }

    /**
     * Maps the three server error codes to user messages or a log line; any other string is
     * ignored.
     */
    public void rcvserverResult(String result) {
        if (result.equals("service_err_000")) {
            showToast(getString(R.string.server_fail_error));
        } else if (result.equals("service_err_001")) {
            showToast(getString(R.string.undefine_module));
        } else if (result.equals("service_err_002")) {
            Log.e("welrilio", "id not find!");
        }
    }

    /**
     * With Bluetooth off, asks the system to enable it and stops there. Otherwise registers the
     * receiver and binds the service before the scan dialog opens, so binding can finish while the
     * user picks a device.
     */
    private void scanBle() {
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            bleBind();
            findBLE();
        }
    }


    public void checkNetwork() {
        showToast(getString(R.string.wifi_fail));
    }

    /**
     * Hides the intro logo and all seven panels, then shows the one for type; an unknown type
     * leaves every panel hidden. The four stride sub-step layouts are not touched here and keep
     * their own visibility.
     */
    public void setVisibleView(int type) {
        mIvIntroLogo.setVisibility(View.GONE);
        findViewById(R.id.iv_logo).setVisibility(View.VISIBLE);

        mLlChoiceExerciseParent.setVisibility(View.GONE);
        mLlChoiceLvlParent.setVisibility(View.GONE);
        mLlBeginnerStep1.setVisibility(View.GONE);
        mLlBeginnerStep2.setVisibility(View.GONE);
        mLlExpert.setVisibility(View.GONE);
        mLlRunMode.setVisibility(View.GONE);
        mLlStrideMode.setVisibility(View.GONE);
        switch (type) {
            case SHOWING_PARENT_CHOICE_EXERCISE:
                mLlChoiceExerciseParent.setVisibility(View.VISIBLE);
                break;
            case SHOWING_PARENT_CHOICE_LVL:
                mLlChoiceLvlParent.setVisibility(View.VISIBLE);
                break;
            case SHOWING_PARENT_BEGINNER_STEP1:
                mLlBeginnerStep1.setVisibility(View.VISIBLE);
                break;
            case SHOWING_PARENT_BEGINNER_STEP2:
                mLlBeginnerStep2.setVisibility(View.VISIBLE);
                break;
            case SHOWING_PARENT_EXPERT:
                mLlExpert.setVisibility(View.VISIBLE);
                break;
            case SHOWING_PARENT_RUN:
                mLlRunMode.setVisibility(View.VISIBLE);
                break;
            case SHOWING_PARENT_STRIDE_TEST:
                mLlStrideMode.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Finishes setup with a toast and a disconnect, then opens the cycle or run help activity 400
     * ms later through message 87 or 86.
     */
    public void startZwiftInstructionActivity() {
        cycleSettingFinish();

        if (isCycle) {
            // cycle instruction screen
            mHandler.sendEmptyMessageDelayed(87, 400);
        } else {
            // running instruction screen
            mHandler.sendEmptyMessageDelayed(86, 400);
        }

    }

    public void cycleSettingFinish() {
        showToast(getString(R.string.setup_finish));
        disconnectBLE();
    }


    private void showWarningDialog() {
        new WarningInfoDialogView(MainActivity.this, mAppData);
    }

    /**
     * Starts the first speed stage. It turns the tick flag on, starts a new countdown thread,
     * empties the upload strings and zeroes the stride results, then shows the ready countdown.
     * setStep runs while mStrideStep is still 1 from initStride, then mStridePage moves from 1 to
     * 2. The Next button stays hidden until all stages end.
     */
    public void startRunningTestLevel() {
        threadSwtich = true;
        if (CountDownThread != null) {
            CountDownThread = null;
        }
        Log.e("welrilio", "스타트!!");
        createCountDownThread();
        CountDownThread.start();

        initStrVal();

        mStride_6 = 0;
        mStride_9 = 0;
        mStride_12 = 0;

        mLlStride_step_1.setVisibility(View.GONE);
        mLlStride_step_2.setVisibility(View.VISIBLE);

        mIbtnStrideNext_Finish.setVisibility(View.GONE);

        setStep();

        mStridePage++;
    }

    /**
     * back button pressed property
     */
    private final long FINISH_INTERVAL_TIME = 2000;
    private long backPressedTime = 0;

    /**
     * Needs two presses within FINISH_INTERVAL_TIME (2000 ms); the first press shows a hint and
     * stores its time. The 0 <= interval test also rejects a clock that has moved backwards. The
     * service is unbound before the activity leaves.
     */
    @Override
    public void onBackPressed() {
        long tempTime = System.currentTimeMillis();
        long intervalTime = tempTime - backPressedTime;

        if (0 <= intervalTime && FINISH_INTERVAL_TIME >= intervalTime) {
            if (hasRegister) {
                bleUnbind();
            }
            super.onBackPressed();
        } else {
            backPressedTime = tempTime;
            Toast.makeText(getApplicationContext(), getString(R.string.back_press_push_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same teardown as a confirmed back press, but without the confirmation.
     */
    public void exitApp() {
        if (hasRegister) {
            bleUnbind();
        }
        finish();
    }


    /**
     * Request code 77 links this page to its check in onActivityResult.
     */
    public void startGPSsettingPage() {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 77);
    }

    private void showToast(String msg) {
        mToast.setText(msg);
        mToast.show();
    }

    /**
     * Registers the GATT receiver, then binds BluetoothLeService with auto-create. hasRegister
     * records whether binding succeeded and gates every later bleUnbind. The logged service is
     * usually still null here, since the bind completes later in mServiceConnection.
     */
    private void bleBind() {
        makeGattUpdateIntentFilter();
        hasRegister = bindService(new Intent(MainActivity.this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        Log.e("welrilio3", "onResume mBluetoothLeService : " + mBluetoothLeService);
    }

    /**
     * Undoes bleBind and tolerates either step having been undone already, logging instead of
     * throwing. It then clears the service reference and the flag, so the next scan binds again
     * from scratch.
     */
    private void bleUnbind() {
        Log.e("welrilio2", "리시버 제거!!");
        try {
            this.unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
            Log.e("welrilio2", "unregiGATTReceiver unregisterReceiver(mReceiver) Exception e : " + e);
        }
        try {
            this.unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            Log.e("welrilio2", "Already Removed BLE Service!! IllegalArgumentException e : " + e);
        } catch (Exception e) {
            Log.e("welrilio2", "Already Removed BLE Service!! Exception e : " + e);
        }

        mBluetoothLeService = null;
        hasRegister = false;
    }

    /**
     * Asks the service to drop the GATT link. The session state is reset when the disconnected
     * broadcast reaches mGattUpdateReceiver.
     */
    public void disconnectBLE() {
        Log.e("welrilio2", "disconnectBLE() Called!!");
        try {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.disconnect();
            }
        } catch (NullPointerException e) {
            Log.e("welrilio2", "DisconnectException e : " + e);
        } catch (Exception e) {
            Log.e("welrilio2", "DisconnectException e : " + e);
        }
    }

    /**
     * Listens for four GATT events plus the battery and firmware broadcasts. These action strings
     * must match the ones the service sends, because no other path delivers sensor data here.
     */
    private void makeGattUpdateIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        filter.addAction("welrilio.com.vrfit.watt.tester.bluetooth.battery");
        filter.addAction("welrilio.com.vrfit.watt.tester.firm");
        Log.e("welrilio2", "리시버 등록!!");
        registerReceiver(mGattUpdateReceiver, filter);
    }

    /**
     * A failed initialize closes the activity. onServiceDisconnected clears the reference, and
     * readBatteryInfo, startMeasurement and sendProtocol all rely on it being set.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                finish();
            }
            Log.e("welrilio", "mServiceConnection -> onServiceConnected - Connect!!");

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };


    private boolean hasRegister = false;
    /**
     * Drives the connection state machine. A disconnect resets the level and capability flags,
     * hides the sensor info and unbinds. Service discovery picks the panel and schedules
     * notification setup (88) and module init (90). Data frames go to rcvProtocol.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.e("welrilio", "ACTION_GATT_CONNECTED");
                showDialogMsg("Module Connected...");
                invalidateOptionsMenu();
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.e("welrilio", "ACTION_GATT_DISCONNECTED");
                mCycleCurrentLevel = 1;
                canRunningChange = true;
                canRunMode = true;
                canReadBattery = true;
                showDialogMsg(null);
                setVisibleView(SHOWING_PARENT_CHOICE_EXERCISE);

                mTvSensorVersion.setVisibility(View.INVISIBLE);
                mIvBattry.setVisibility(View.INVISIBLE);
                if (hasRegister) {
                    bleUnbind();
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.e("welrilio", "ACTION_GATT_SERVICES_DISCOVERED");
                // The panel is chosen before any setup reply arrives, so the target screen is
                // already behind the progress dialog.
                if (isCycle) {
                    if(isExpertLevel){
                        setVisibleView(SHOWING_PARENT_EXPERT);
                    }else{
                        setVisibleView(SHOWING_PARENT_BEGINNER_STEP2);
                    }

                } else {
                    setVisibleView(SHOWING_PARENT_RUN);
                }
                showDialogMsg("Module initialization...");
                // enable result notification, then initialize the module
                mHandler.sendEmptyMessageDelayed(88, 500);
                // Init is sent 500 ms after the notification request, so notifications on the
                // result characteristic are already requested when the init reply comes back.
                mHandler.sendEmptyMessageDelayed(90, 1000);

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] recData = intent.getByteArrayExtra("welrilio.com.vrfit.watt.tester.bluetooth.le.EXTRA_DATA");
                rcvProtocol(recData);
            } else if ("welrilio.com.vrfit.watt.tester.bluetooth.battery".equals(action)) {
                // The battery percentage arrives as text and is parsed as a decimal integer.
                int batV = Integer.parseInt(intent.getStringExtra("welrilio.com.vrfit.watt.tester.bluetooth.battery"));
                Log.e("welrilio", "batV : " + batV);
                setBatteryImg(batV);
                mIvBattry.setVisibility(View.VISIBLE);
            } else if ("welrilio.com.vrfit.watt.tester.firm".equals(action)) {
                String apiVerison = intent.getStringExtra("welrilio.com.vrfit.watt.tester.firm");
                checkFirmVersion(apiVerison);
            } else {
                Log.e("welrilio", "Else action : " + action);
            }
        }
    };

    /**
     * Builds one frame as STX, a high and a low length byte, the command byte and ETX, then writes
     * it through the service. Several commands reuse the low length byte as a one-byte argument:
     * the level, the walk width, or 1 or 2 for count start. Any exception, including an unbound
     * service, is only logged.
     */
    private void sendProtocol(byte cmdByte) {
        byte[] sendByte;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            switch (cmdByte) {
                case CMD_SENSOR_TYPE:
                    Log.e("welrilio", "send TYPE");
                    // For example, the type request goes out as 02 00 01 21 03.
                    out.write(STX);//STX
                    out.write(0x00);//LenH
                    out.write(0x01);//LenL
                    out.write(cmdByte);//CMD
                    out.write(ETX);//ETX
                    sendByte = out.toByteArray();
                    break;
                case CMD_INIT_MODULE:
                case CMD_COUNT_STOP:
                    Log.e("welrilio3", "send CMD : " + String.format("%02X", cmdByte));
                    // For example, CMD_INIT_MODULE goes out as 02 00 00 22 03.
                    out.write(STX);//STX
                    out.write(0x00);//LenH
                    out.write(0x00);//LenL
                    out.write(cmdByte);//CMD
                    out.write(ETX);//ETX
                    sendByte = out.toByteArray();
                    break;
                case CMD_COUNT_START:
                    Log.e("welrilio", "send COUNT_START");
                    out.write(STX);//STX
                    out.write(0x00);//LenH
                    // Run sessions on stride-capable firmware send 2 in the low byte and every
                    // other session sends 1; a run on 1.62 or later gives 02 00 02 23 03.
                    if (canStrideTest) {
                        if (!isCycle){
                            Log.e("welrilio", "2번 보냄" );
                            out.write(0x02);//LenL
                        }else{
                            Log.e("welrilio", "1번 보냄" );
                            out.write(0x01);//LenL
                        }
                    } else {
                        out.write(0x01);//LenL
                    }
                    out.write(cmdByte);//CMD
                    out.write(ETX);//ETX
                    sendByte = out.toByteArray();
                    break;
                case CMD_SEND_LEVEL:
                    Log.e("welrilio", "send level : " + (mCycleLvlForCal - 1));
                    out.write(STX);//STX
                    out.write(0x00);//LenH
                    // Sent as one byte. For example, mCycleLvlForCal 5 goes out as 02 00 04 40 03.
                    out.write(mCycleLvlForCal - 1);//LenL
                    out.write(cmdByte);//CMD
                    out.write(ETX);//ETX
                    sendByte = out.toByteArray();
                    break;
                case CMD_CALIBRATION_GYRO_START:
                case CMD_GET_LEVEL:
                case CMD_SEND_RUN_MODE:
                    Log.e("welrilio3", "send CMD : " + String.format("%02X", cmdByte));
                    out.write(STX);//STX
                    out.write(0x00);//LenH
                    out.write(0x00);//LenL
                    out.write(cmdByte);//CMD
                    out.write(ETX);//ETX
                    sendByte = out.toByteArray();
                    break;
                case CMD_SEND_WALK_WIDTH:
                    Log.e("welrilio", "send WalkWidth : " + mWalkWidth);
                    out.write(STX);//STX
                    out.write(0x00);//LenH
                    out.write(mWalkWidth);//LenL
                    out.write(cmdByte);//CMD
                    out.write(ETX);//ETX
                    sendByte = out.toByteArray();
                    break;

                // For firmware 1.74 and later, the two length slots carry a big-endian 16-bit
                // value chosen by sendKCnt174: counts 0 to 2 send K_5, K_8 and K_12 times 1000,
                // and counts 3 to 5 send the baselines times 100, each cut to a short. For
                // example, K_12 of 0.2667 gives 266 = 0x010A, so the frame is 02 01 0A 45 03. From
                // 1.62 up to 1.74 the value is mK itself.
                case CMD_SEND_K:
                    Log.e("welrilio", "send K");
                    if (Float.parseFloat(mSensorVersion)>=1.74f) {
                        out.write(STX);//STX
                        switch (sendKCnt174) {
                            case 0:
                                out.write(ByteBuffer.allocate(2).putShort((short)(mAppData.getAppData("K_5")*1000f)).array());//K
                                break;
                            case 1:
                                out.write(ByteBuffer.allocate(2).putShort((short)(mAppData.getAppData("K_8")*1000f)).array());//K
                                break;
                            case 2:
                                out.write(ByteBuffer.allocate(2).putShort((short)(mAppData.getAppData("K_12")*1000f)).array());//K
                                break;
                            case 3:out.write(ByteBuffer.allocate(2).putShort((short)(mAppData.getAppData("K_BASELINE_5")*100f)).array());//K
                                break;
                            case 4:
                                out.write(ByteBuffer.allocate(2).putShort((short)(mAppData.getAppData("K_BASELINE_8")*100f)).array());//K
                                break;
                            case 5:
                                out.write(ByteBuffer.allocate(2).putShort((short)(mAppData.getAppData("K_BASELINE_12")*100f)).array());//K
                                break;
                        }
                    } else if (Float.parseFloat(mSensorVersion)>=1.62f) {
                        out.write(STX);//STX
                        out.write(ByteBuffer.allocate(2).putShort((short) mK).array());//K
                    }
                    out.write(cmdByte);//CMD
                    out.write(ETX);//ETX
                    sendByte = out.toByteArray();

                    break;
                default:
                    sendByte = null;
                    break;
            }


            // sendByte is null only for command bytes not listed in the switch, and those are not
            // written.
            if (sendByte != null) {
                mBluetoothLeService.writeMessage(sendByte);
            }
        } catch (Exception e) {
            Log.e("welrilio2", "SendProtocol Exception e : " + e);
        }
    }


    /**
     * Searches from the end for the last ETX and returns a copy ending at it, dropping any
     * trailing bytes. For example, 02 00 06 22 03 00 gives the first five bytes. With no ETX, or
     * an empty input, it returns null.
     */
    private byte[] getDataFromBytes(byte[] recData) {
        byte[] rcvData = null;
        for (int i = 0; i < recData.length; i++) {
            if (recData[recData.length - i - 1] == ETX) {
                rcvData = new byte[recData.length - i];
                System.arraycopy(recData, 0, rcvData, 0, recData.length - i);
                break;
            }
            if (i == recData.length - 1) {
                return null;
            }
        }
        return rcvData;
    }
    /**
     * The averaged K scaled by 1000 and held as an int, either computed by saveStrides or read
     * back from mAppData.
     */
    private int mK;

    /**
     * Dispatches on the byte just before ETX and, for acknowledgements, reads the byte before
     * that. Payload fields are big-endian 16-bit pairs starting at index 1. Several branches sleep
     * on the calling thread before sending the next command, and each branch moves the setup,
     * level or measurement chain one step forward.
     */
    private void rcvProtocol(byte[] recData) {
        if (recData == null) return;
        Log.e("welrilio2", "원데이타 : " + new String(recData) + " // 원데이타 길이 : " + recData.length);
        byte[] rcvData;
        // cut the packet at the last ETX
        if ((rcvData = getDataFromBytes(recData)) == null) return;
        Log.e("welrilio2", "rcvData L : " + rcvData.length);
        Log.e("welrilio3", "CMD : " + String.format("%02X", rcvData[rcvData.length - 1 - 1]) + " / " + new String(rcvData));

        switch (rcvData[rcvData.length - 1 - 1]) {
            case CMD_SENSOR_TYPE:
                if (rcvData[rcvData.length - 2 - 1] == ACK) {
                    Log.e("welrilio3", "type Save Success!!");
                    try {
                        Thread.sleep(200);
                        readFirmVersion();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // The gyro values are read from the raw array rather than the trimmed one, as three
            // big-endian pairs at indices 1 to 6; for example, 01 02 gives 258. Counting starts
            // 500 ms later.
            case CMD_CALIBRATION_GYRO_RESULT:
                Log.e("welrilio2", "G 1 : " + recData[1]);
                Log.e("welrilio2", "G 2 : " + recData[2]);
                Log.e("welrilio2", "G 3 : " + recData[3]);
                Log.e("welrilio2", "G 4 : " + recData[4]);
                Log.e("welrilio2", "G 5 : " + recData[5]);
                Log.e("welrilio2", "G 6 : " + recData[6]);
                mGyroX = ((recData[1] & 0xff) << 8) | (recData[2] & 0xff);
                mGyroY = ((recData[3] & 0xff) << 8) | (recData[4] & 0xff);
                mGyroZ = ((recData[5] & 0xff) << 8) | (recData[6] & 0xff);

                mHandler.sendEmptyMessageDelayed(HANDLE_MSG_START_COUNT, 500);
                break;
            case CMD_CALIBRATION_GYRO_START:
                byte ackBit = rcvData[rcvData.length - 2 - 1];
                break;
            // An ACK here means a first connection and anything else a reconnection.
            // checkFirmVersion later uses this flag to choose between gyro calibration and reading
            // the level. The sensor type is sent 300 ms later.
            case CMD_INIT_MODULE:
                Log.e("welrilio", "Init 응답 받음!!!");
                //첫 연결인지 아닌지 체크
                if (rcvData[rcvData.length - 2 - 1] == ACK) {
                    Log.e("welrilio", "첫연결");
                    isFirstConnect = true;
                } else {
                    Log.e("welrilio", "첫연결 X");
                    isFirstConnect = false;
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                showDialogMsg("Send type...");
                sendProtocol(CMD_SENSOR_TYPE);
                break;
            // Acceleration, distance and cadence arrive as big-endian pairs; for example, 01 2C
            // gives 300. An acceleration of 0 or 65535 fails the test, but only inside the save
            // window. For 1.73 and later the values are divided by 100 before they are stored.
            case CMD_COUNT_RESULT_RUN:
                int accVal = ((rcvData[1] & 0xff) << 8) | (rcvData[2] & 0xff);
                int distVal = ((rcvData[3] & 0xff) << 8) | (rcvData[4] & 0xff);
                int rpmVal = ((rcvData[5] & 0xff) << 8) | (rcvData[6] & 0xff);

                Log.e("welrilio", "Sensor : " + accVal + " / " + distVal + " / " + rpmVal);

                if (accVal == 0 || accVal == 65535) {
                    if (isSave) {
                        mHandler.sendEmptyMessage(FAILED_STRIDE_TEST);
                    }
                } else {
                    if (Float.parseFloat(mSensorVersion)>=1.73f) {
                        saveRPMData_firmV173_V174(accVal, rpmVal);
                    } else {
                        saveRPMData(accVal, rpmVal);
                    }

                }
                break;

            // An acknowledged stop continues two chains: in expert mode, message 92 applies the
            // pending level change, and with hasNewK set the new K is sent. hasNewK is cleared on
            // every stop reply, whether acknowledged or not.
            case CMD_COUNT_STOP:
                ackBit = rcvData[rcvData.length - 2 - 1];
                if (ackBit == ACK) {
                    Log.e("welrilio3", "측정 종료 ack!!");
                    if (isExpertLevel) {
                        // apply the pending level change and restart counting
                        mHandler.sendEmptyMessageDelayed(92, 500);

                    }
                    if (hasNewK) {
                        sendProtocol(CMD_SEND_K);
                    }
                } else {
                    Log.e("welrilio3", "Error : " + rcvData[1]);
                }
                hasNewK = false;
                break;

            case CMD_SEND_WALK_WIDTH:
                //보폭 적용 완료
                if (rcvData[rcvData.length - 2 - 1] == ACK) {
                    Log.e("welrilio", "보폭 변경 성공!!");
                    // send the run mode next
                    mHandler.sendEmptyMessageDelayed(89, 800);

                } else {
                    Log.e("welrilio", "보폭 변경 실패 : reason : " + rcvData[1]);
                }
                break;
            // Both outcomes close the progress dialog and show the same instruction dialog; only
            // the log line differs.
            case CMD_SEND_RUN_MODE:
                showDialogMsg(null);
                if (rcvData[rcvData.length - 2 - 1] == ACK) {
                    Log.e("welrilio", "모드 변경 성공!!");
                    new InstructionDialogView(this, mAppData).setMessageDialogShow(getString(R.string.instruction_comment));
                } else {
                    Log.e("welrilio", "모드 변경 실패!!");
                    new InstructionDialogView(this, mAppData).setMessageDialogShow(getString(R.string.instruction_comment));
                }
                break;
            // Watt and cadence arrive as two big-endian pairs, and message 97 decides when they
            // are shown.
            case CMD_COUNT_RESULT_CYCLE:

                Log.e("welrilio", "CMD_COUNT_RESULT rcv");
                int wattVal = ((rcvData[1] & 0xff) << 8) | (rcvData[2] & 0xff);
                int cadenceVal = ((rcvData[3] & 0xff) << 8) | (rcvData[4] & 0xff);
                Log.e("welrilio", "watt : " + wattVal + " / cadence : " + cadenceVal);
                setWattCadence(wattVal, cadenceVal);

                break;
            // Resetting waitingCnt here means every count start hides the next five watt results
            // behind the calculating toast.
            case CMD_COUNT_START:
                ackBit = rcvData[rcvData.length - 2 - 1];
                if (ackBit == ACK) {
                    Log.e("welrilio3", "측정 시작 ack!! " + isCycle);
                    waitingCnt = 0;
                    showDialogMsg(null);
                    if (isCycle) {
                        setVisibleView(SHOWING_PARENT_EXPERT);
                    } else {
                        setVisibleView(SHOWING_PARENT_STRIDE_TEST);
                    }

                }

                break;
            // The level the sensor reports is only logged. The display is reset to 1, and level
            // value 1 (byte 0) is sent after a 700 ms pause; mCycleCurrentLevel itself is left
            // unchanged. Expert mode then starts counting 200 ms later, while beginner mode shows
            // its level panel.
            case CMD_GET_LEVEL:
                Log.e("welrilio", "CMD_GET_LEVEL rcv");
                Log.e("welrilio", "lvl : " + rcvData[2]);
                // reset the displayed level to 1
                mHandler.sendEmptyMessage(96);
                mCycleLvlForCal = 1;
                try {
                    Thread.sleep(700);
                    sendProtocol(CMD_SEND_LEVEL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isExpertLevel) {
                    mHandler.sendEmptyMessageDelayed(HANDLE_MSG_START_COUNT, 200);
                } else {
                    setVisibleView(SHOWING_PARENT_BEGINNER_STEP2);
                    showDialogMsg(null);
                }


                break;
            // On 1.74 and later, each ACK advances sendKCnt174 and sends the next value 400 ms
            // later, so six frames go out for counts 0 to 5 and the dialog closes on the sixth
            // ACK. From 1.62 up to 1.74, a single acknowledged frame reports success. A NAK is
            // only logged.
            case CMD_SEND_K:
                if (rcvData[rcvData.length - 2 - 1] == ACK) {
                    Log.e("welrilio", "k값 전송 성공!!");
                    if (Float.parseFloat(mSensorVersion)>=1.74f){
                        if(sendKCnt174<5){
                            sendKCnt174++;
                            // send the next K value
                            mHandler.sendEmptyMessageDelayed(85, 400);
                        } else if(sendKCnt174== 5){
                            showDialogMsg(null);
                        }
                    }else if(Float.parseFloat(mSensorVersion)>=1.62f){
                        mHandler.sendEmptyMessage(HANDLE_MSG_SEND_K_SUCCESS);
                    }
                } else {
                    Log.e("welrilio", "k값 전송 실패 : reason : " + rcvData[1]);
                }

                break;
        }
    }

    // Stores the measured watt and cadence and updates the display
    public void setWattCadence(int watt, int cadence) {
        mWatt = watt;
        mCadence = cadence;
        mHandler.sendEmptyMessage(97);
    }

    /**
     * Writes the level to the expert or the beginner label, matching the panel in use.
     */
    private void setExLevel(int lvl) {
        if (isExpertLevel) {
            mTvExpertLvl.setText("" + lvl);
        } else {
            mTvExLvl.setText("" + lvl);
        }
    }



    /**
     * Reads the firmware characteristic from the third discovered service, and its value is
     * expected back as the firmware broadcast that checkFirmVersion handles. Any failure here,
     * such as too few services, ends the whole process.
     */
    private void readFirmVersion() {
        try {
            BluetoothGattService mBGS = mBluetoothLeService.getSupportedGattServices().get(2);
            BluetoothGattCharacteristic mBGC = mBGS.getCharacteristic(UUID.fromString(SampleGattAttributes.FIRM_INFO));
            if (isCharacterisitcReadable(mBGC)) {
                mBluetoothLeService.readCharacteristic(mBGC);
            }
        } catch (Exception e) {
            moveTaskToBack(true);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Uses the fourth discovered service. It reads the battery once, waits 500 ms on the calling
     * thread, then enables notifications so later battery levels also arrive as broadcasts.
     */
    public void readBatteryInfo() {
        // battery service
        BluetoothGattService mBGS = mBluetoothLeService.getSupportedGattServices().get(3);
        characteristic_battery = mBGS.getCharacteristic(UUID.fromString(SampleGattAttributes.BATTERY_LEVEL));

        if (isCharacterisitcReadable(characteristic_battery)) {
            mBluetoothLeService.readCharacteristic(characteristic_battery);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (isCharacterisiticNotifiable(characteristic_battery)) {
            mBluetoothLeService.setCharacteristicNotification(characteristic_battery, true);
        }
    }

    /**
     * Takes the result characteristic from the fifth discovered service and the send
     * characteristic from the sixth, logs their properties, and turns on notifications for the
     * result characteristic. The indices are positional, so a sensor that lists its services in
     * another order or has fewer of them ends the process through the catch.
     */
    private void startMeasurement() {
        try {
            // result and send services
            BluetoothGattCharacteristic characteristic_result;
            BluetoothGattCharacteristic characteristic_send;

            characteristic_result = mBluetoothLeService.getSupportedGattServices().get(4).getCharacteristic(UUID.fromString(SampleGattAttributes.RECIEVE_RESULT_CHARACTERISTIC));
            characteristic_send = mBluetoothLeService.getSupportedGattServices().get(5).getCharacteristic(UUID.fromString(SampleGattAttributes.SEND_DATA_CHARACTERISTIC));


            Log.e("welrilio", "characteristic_result ? " + characteristic_result);
            Log.e("welrilio", "characteristic_send ? " + characteristic_send);

            Log.e("welrilio", "characteristic_result W? : " + isCharacteristicWriteable(characteristic_result));
            Log.e("welrilio", "characteristic_result R? : " + isCharacterisitcReadable(characteristic_result));
            Log.e("welrilio", "characteristic_result N? : " + isCharacterisiticNotifiable(characteristic_result));
            Log.e("welrilio", "characteristic_result I? : " + isCharacterisiticIndicateable(characteristic_result));

            Log.e("welrilio", "characteristic_result W? : " + isCharacteristicWriteable(characteristic_send));
            Log.e("welrilio", "characteristic_result R? : " + isCharacterisitcReadable(characteristic_send));
            Log.e("welrilio", "characteristic_result N? : " + isCharacterisiticNotifiable(characteristic_send));
            Log.e("welrilio", "characteristic_result I? : " + isCharacterisiticIndicateable(characteristic_send));

            if (isCharacterisiticNotifiable(characteristic_result)) {//ACTION DATA AVAILABLE
                mBluetoothLeService.setCharacteristicNotification(characteristic_result, true);
            }
        } catch (Exception e) {
            moveTaskToBack(true);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Each of these tests checks the characteristic's property bit mask; the write test accepts
     * either write type.
     */
    public boolean isCharacteristicWriteable(BluetoothGattCharacteristic cha) {
        return (cha.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
    }

    public boolean isCharacterisitcReadable(BluetoothGattCharacteristic cha) {
        return ((cha.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0);
    }

    public boolean isCharacterisiticNotifiable(BluetoothGattCharacteristic cha) {
        return (cha.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    public boolean isCharacterisiticIndicateable(BluetoothGattCharacteristic cha) {
        return (cha.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
    }

    /**
     * Yes starts gyro calibration, and its result reply later starts counting; No starts counting
     * at once. The dialog cannot be dismissed without choosing.
     */
    private void showDialogGyroCalibration() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("GyroCalibration?")
                .setCancelable(false)
                .setPositiveButton("예", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendProtocol(CMD_CALIBRATION_GYRO_START);
                        dialog.cancel();
                    }
                })
                .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.e("welrilio", "첫 연결이지만 캘리브레이션 X. -> CMD_COUNT_START 보냄");
                        sendProtocol(CMD_COUNT_START);
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle("Gyro");
        alert.show();
    }

    /**
     * Lets dialogs start counting through the handler rather than calling sendProtocol directly.
     */
    public void sendCountStartProtocol() {
        mHandler.sendEmptyMessage(HANDLE_MSG_START_COUNT);
    }

    /**
     * Index of the next K frame for firmware 1.74 and later, from 0 to 5; reset to 0 before each K
     * sequence.
     */
    private int sendKCnt174 = 0;
    /**
     * Set from the init reply and read by checkFirmVersion for cycle sessions.
     */
    private boolean isFirstConnect = false;
    /**
     * Starts the K write from count 0, shows progress and returns to exercise choice; the ACK
     * chain in rcvProtocol sends the remaining frames.
     */
    public void sendKProtocol() {
        sendKCnt174 = 0;
        sendProtocol(CMD_SEND_K);
        showDialogMsg("데이터 전송 중...");
        setVisibleView(SHOWING_PARENT_CHOICE_EXERCISE);
    }


    /**
     * Gyro readings from the calibration reply; they are stored here only.
     */
    private int mGyroX, mGyroY, mGyroZ;
    /**
     * Number of watt results received since the last count-start ACK.
     */
    private int waitingCnt = 0;

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the check below, so a recreated countdown thread keeps looping.
        threadSwtich = true;
        // A stride test paused during its countdown gets its countdown thread back.
        if (mStridePage > 1 && mStrideStep < 4 && (CountDownThread == null || !CountDownThread.isAlive())) {
            createCountDownThread();
            CountDownThread.start();
        }
    }

    /**
     * Stops the tick thread and any running scan but leaves the GATT link up; onResume restarts a
     * stride countdown that was in progress.
     */
    @Override
    protected void onPause() {
        super.onPause();
        threadSwtich = false;
        scanLeDevice(false);

    }

    @Override
    protected void onDestroy() {
        if (hasRegister) {
            bleUnbind();
        }
        super.onDestroy();
    }


    /**
     * Posts the text to mHandler, so the progress dialog only changes inside handlerMessage;
     * passing null closes the dialog.
     */
    public void showDialogMsg(String msg) {
        Message rtMsg = new Message();
        rtMsg.what = SHOW_PROGRESS_DIALOG;
        rtMsg.obj = msg;
        mHandler.sendMessage(rtMsg);
    }

    private ProgressDialog mProgressDialog;

    /**
     * Creates the dialog on the first non-null message. A null message that arrives before then
     * hits the still-null field, and the catch logs it.
     */
    private void showDialogProgressDialog(String msg) {
        try {
            if (msg == null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } else {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(this);
                    mProgressDialog.setIndeterminate(true);
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.setMessage(msg);
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        } catch (Exception e) {
            Log.d("welrilio2", "showWaitingDialog: " + e.toString());
        }
    }

    /**
     * The current countdown thread, replaced by startRunningTestLevel, and by onResume when the
     * previous thread has ended.
     */
    private Thread CountDownThread;

    /**
     * The thread only posts COUNT_DOWN every 100 ms while threadSwtich is true; all the counting
     * happens in handlerMessage. Setting the flag to false lets the loop end after at most one
     * more tick.
     */
    private void createCountDownThread() {
        CountDownThread = new Thread() {
            @Override
            public void run() {
                while (threadSwtich) {
                    try {
                        // tick every 100 ms
                        Thread.sleep(100);
                        mHandler.sendEmptyMessage(COUNT_DOWN);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Set false by onPause, initStride, cancellation and the final stage; set true by onResume and
     * startRunningTestLevel.
     */
    private boolean threadSwtich = true;


    // Handle
    @Override
    public void handlerMessage(Message msg) {
        // Receives every message posted to mHandler. Code 99 comes once, from the intro animation;
        // the rest come from the setup, level and stride chains.
        switch (msg.what) {
            case 99://intro animation finished
                setVisibleView(SHOWING_PARENT_CHOICE_EXERCISE);
                break;
            case 87://cycle instruction
                startActivity(new Intent(this, ZwiftCycleHelpActivity.class));
                break;
            case 86://running instruction
                startActivity(new Intent(this, ZwiftRunHelpActivity.class));
                break;
            case 89://run mode
                sendProtocol(CMD_SEND_RUN_MODE);
                break;
            case 88://result notification
                startMeasurement();
                break;
            case HANDLE_MSG_START_COUNT:
                sendProtocol(CMD_COUNT_START);
                break;
            // The count has already stopped, so the level moves by one in the direction of
            // isPlusLvl, is sent and shown, and counting restarts 500 ms later. The 30-level
            // mapping is used because only expert mode reaches this code.
            case 92://change level after count stop
                if (isPlusLvl) {
                    mCycleCurrentLevel++;
                } else {
                    mCycleCurrentLevel--;
                }
                mCycleLvlForCal = CycleLevelInterface.getLevel(30, mCycleCurrentLevel);
                Log.e("welrilio", "최대단수 : " + 30 + " / 실제단수 : " + mCycleCurrentLevel + " / 계산에쓰일단수 : " + (mCycleLvlForCal - 1));
                sendProtocol(CMD_SEND_LEVEL);
                setExLevel(mCycleCurrentLevel);
                mHandler.sendEmptyMessageDelayed(HANDLE_MSG_START_COUNT, 500);
                break;

            case 93://get cycle level
                sendProtocol(CMD_GET_LEVEL);
                break;

            case 96://set level
                setExLevel(1);
                break;
            case 90://init module
                sendProtocol(CMD_INIT_MODULE);
                break;
            // For example, the sixth result after a count start is the first one shown, while
            // results one to five keep the calculating toast up.
            case 97://watt and cadence
                waitingCnt++;
                if (waitingCnt < 6) {
                    mToast.setText(getString(R.string.calculating));
                    mToast.show();
                } else {
                    mToast.cancel();
                    mTvWatts.setText("" + mWatt);
                    mTvCadence.setText("" + mCadence);
                }

                break;
            case 98://gyro calibration dialog
                showDialogGyroCalibration();
                break;
            case SHOW_PROGRESS_DIALOG:
                showDialogProgressDialog((String) msg.obj);
                break;


            // Ten ticks make one second. Both countdowns read the remaining seconds back from
            // their labels, so the labels themselves hold the countdown state.
            case COUNT_DOWN:
                switch (mStridePage) {
                    // Ready page: counts mReadyTimeSec (15) down to 0, hides the cancel button
                    // from 3 onward, and at 0 moves to the running page for the current stage.
                    case 2://ready count down
                        mSecCnt++;
                        if (mSecCnt == 10) {
                            int remainSec = Integer.parseInt(mTvStrideReadyCndDown.getText().toString());
                            remainSec--;
                            if (remainSec == 0) {
                                mStridePage++;
                                setStep();
                                mLlStride_step_2.setVisibility(View.GONE);
                                mLlStride_step_3.setVisibility(View.VISIBLE);
                                mSecCnt = 0;


                            } else if(remainSec == 3){
                                mIbtnStrideCancel.setVisibility(View.INVISIBLE);
                                mTvStrideReadyCndDown.setText(Integer.toString(remainSec));
                                mSecCnt = 0;

                            }else{
                                mTvStrideReadyCndDown.setText(Integer.toString(remainSec));
                                mSecCnt = 0;
                            }
                        }
                        break;
                    // Running page, 20 s per stage. At 0 it stops sampling, computes the stage
                    // average with the routine for the firmware version and advances the stage.
                    // After stage 3 it drops the tick flag and saves the results; otherwise the
                    // ready countdown starts over.
                    case 3://test running
                        mSecCnt++;
                        if (mSecCnt == 10) {
                            int remainSec = Integer.parseInt(mTvRunningAimTime.getText().toString());
                            remainSec--;
                            if (remainSec == 0) {
                                isSave = false;
                                if (Float.parseFloat(mSensorVersion)>=1.74f){
                                    calStride_174();
                                }else if(Float.parseFloat(mSensorVersion)>=1.73f){
                                    calStride_173();
                                }else{
                                    calStride();
                                }
                                mStrideStep++;

                                if(mStrideStep == 4){
                                    threadSwtich = false;
                                    mLlStride_step_3.setVisibility(View.GONE);
                                    mLlStride_step_4.setVisibility(View.VISIBLE);
                                    mTvStrideReadyCndDown.setText(Integer.toString(mReadyTimeSec));
                                    mIbtnStrideNext_Finish.setVisibility(View.VISIBLE);
                                    mIbtnStrideNext_Finish.setImageDrawable(getDrawable(R.drawable.ibtn_finish));
                                    // saveStrides runs before the stop that follows, so hasNewK is
                                    // already set when that stop's ACK arrives. On 1.74 and later,
                                    // saveStrides has already sent its own stop and K frames.
                                    saveStrides();
                                    sendProtocol(CMD_COUNT_STOP);
                                }else{
                                    setStep();
                                    mSecCnt = 0;
                                    mStridePage = 2;
                                    mLlStride_step_2.setVisibility(View.VISIBLE);
                                    mLlStride_step_3.setVisibility(View.GONE);
                                    mTvStrideReadyCndDown.setText(Integer.toString(mReadyTimeSec));
                                }

                            } else {

                                // only the last 15 seconds are used for the calculation
                                if (remainSec == 15) {

                                    isSave = true;
                                }
                                mTvRunningAimTime.setText(Integer.toString(remainSec));
                                mSecCnt = 0;
                            }

                        }

                        // Drops by 10 per tick, so 2000 at the start of a stage reaches 0 after
                        // 200 ticks, which is 20 s.
                        mProgressData = mProgressData-10;
                        mPb.setProgress(mProgressData);

                        break;

                }
                break;

            // A failed sample or stage resets the test to its intro page; the sensor keeps
            // counting and the link stays up.
            case FAILED_STRIDE_TEST:
                //측정 실패!!
                Toast.makeText(this, getString(R.string.test_failed), Toast.LENGTH_LONG).show();
                initStride();
                break;

            // Reached only from 1.62 up to 1.74, after the single K frame is acknowledged, so the
            // link is closed.
            case HANDLE_MSG_SEND_K_SUCCESS:
                Toast.makeText(this, "캘리브레이션 성공", Toast.LENGTH_LONG).show();
                disconnectBLE();
                break;

            case 85://send next K value
                sendProtocol(CMD_SEND_K);
                break;
        }
    }

    /**
     * Returns the stride test to its intro page. It stops sampling and ticking, clears all four
     * sample lists, resets the counters and the page and step numbers, and restores the button
     * images and visibility. It does not touch the sensor or the upload strings.
     */
    private void initStride() {
        isSave = false;
        threadSwtich = false;

        mAccDatas.clear();
        mRpmDatas.clear();
        mAccDatas_173_174.clear();
        mRpmDatas_173_174.clear();

        mTvStrideReadyCndDown.setText(Integer.toString(mReadyTimeSec));
        mSecCnt = 0;
        mStrideStep = 1;
        mStridePage = 1;
        mLlStride_step_1.setVisibility(View.VISIBLE);
        mLlStride_step_2.setVisibility(View.GONE);
        mLlStride_step_3.setVisibility(View.GONE);
        mLlStride_step_4.setVisibility(View.GONE);
        mIbtnStrideNext_Finish.setImageDrawable(getDrawable(R.drawable.ibtn_next));
        mIbtnStrideNext_Finish.setVisibility(View.VISIBLE);
        mIbtnStrideCancel.setVisibility(View.VISIBLE);
    }

    private int mStridePage = 1;//1 = start page, 2 = cnt down, 3 = test page
    private int mStrideStep = 1; //1 = 6km, 2 = 9km, 3 = 12km
    /**
     * Ticks within the current second, from 0 up to the rollover at 10.
     */
    private int mSecCnt = 0;
    /**
     * Current progress bar value, reset to mProgressValue by setStep and lowered by 10 each tick.
     */
    private int mProgressData;

    private ArrayList<Integer>
            mRpmDatas = new ArrayList<>(),
            mAccDatas = new ArrayList<>();

    /**
     * Appends each sample to its stage's full log. While isSave is on, it also appends to the
     * saved log and adds the sample to the integer averaging lists.
     */
    public void saveRPMData(int accVal, int rpmVal) {
        if(mStrideStep==1){
            accStr_6 = accStr_6 + accVal + "/";
            rpmStr_6 = rpmStr_6 + rpmVal + "/";
        }else if(mStrideStep == 2){
            accStr_9 = accStr_9 + accVal + "/";
            rpmStr_9 = rpmStr_9 + rpmVal + "/";
        }else if(mStrideStep == 3){
            accStr_12 = accStr_12 + accVal + "/";
            rpmStr_12 = rpmStr_12 + rpmVal + "/";
        }


        if (isSave){
            if(mStrideStep==1){
                accSavedStr_6 = accSavedStr_6 + accVal + "/";
                rpmSavedStr_6 = rpmSavedStr_6 + rpmVal + "/";
            }else if(mStrideStep == 2){
                accSavedStr_9 = accSavedStr_9 + accVal + "/";
                rpmSavedStr_9 = rpmSavedStr_9 + rpmVal + "/";
            }else if(mStrideStep == 3){
                accSavedStr_12 = accSavedStr_12 + accVal + "/";
                rpmSavedStr_12 = rpmSavedStr_12 + rpmVal + "/";
            }
            mAccDatas.add(accVal);
            mRpmDatas.add(rpmVal);
        }

    }



    private ArrayList<Float>
            mRpmDatas_173_174 = new ArrayList<>(),
            mAccDatas_173_174 = new ArrayList<>();

    /**
     * Same as saveRPMData, but each value is divided by 100 first, so 300 becomes 3.0.
     */
    public void saveRPMData_firmV173_V174(int accVal, int rpmVal) {
        if(mStrideStep==1){
            accStr_6 = accStr_6 + ((float) accVal/100) + "/";
            rpmStr_6 = rpmStr_6 + ((float) rpmVal/100) + "/";
        }else if(mStrideStep == 2){
            accStr_9 = accStr_9 + ((float) accVal/100) + "/";
            rpmStr_9 = rpmStr_9 + ((float) rpmVal/100) + "/";
        }else if(mStrideStep == 3){
            accStr_12 = accStr_12 + ((float) accVal/100) + "/";
            rpmStr_12 = rpmStr_12 + ((float) rpmVal/100) + "/";
        }


        if (isSave){
            if(mStrideStep==1){
                accSavedStr_6 = accSavedStr_6 + ((float) accVal/100) + "/";
                rpmSavedStr_6 = rpmSavedStr_6 + ((float) rpmVal/100) + "/";
            }else if(mStrideStep == 2){
                accSavedStr_9 = accSavedStr_9 + ((float) accVal/100) + "/";
                rpmSavedStr_9 = rpmSavedStr_9 + ((float) rpmVal/100) + "/";
            }else if(mStrideStep == 3){
                accSavedStr_12 = accSavedStr_12 + ((float) accVal/100) + "/";
                rpmSavedStr_12 = rpmSavedStr_12 + ((float) rpmVal/100) + "/";
            }
            mAccDatas_173_174.add(accVal / 100f);
            mRpmDatas_173_174.add(rpmVal / 100f);
        }

    }

    /**
     * Controls whether samples are stored and whether a bad reading fails the test. The running
     * countdown sets it, and the stage end and initStride clear it.
     */
    private boolean isSave = false;

    /**
     * Averages the finished stage's saved samples and, with S as the stage speed (6, 9 or 12),
     * computes stride = S / (rpm / 60) / 3.6 * 100 and K = (60 / rpm * S) / acc. For example, rpm
     * 180 and acc 50 at S = 6 give a stride of 55.56 and K = 0.04. A zero average cadence fails
     * the test, and the lists are cleared either way.
     */
    private void calStride() {



        double accAverage = calculateAverage(mAccDatas);
        double rpmAverage = calculateAverage(mRpmDatas);


        if (rpmAverage > 0) {
            switch (mStrideStep) {
                case 1:
                    //6km/h
                    avrAcc_6 = accAverage + "";
                    avrRpm_6 = rpmAverage + "";
                    mStride_6 = (float) (((6f/(rpmAverage/60f))/3.6)*100f);
                    mK_6 = (float) ((60f / rpmAverage * 6f) / accAverage);
                    break;
                case 2:
                    //9km/h
                    avrAcc_9 = accAverage + "";
                    avrRpm_9 = rpmAverage + "";
                    mStride_9 = (float) (((9f/(rpmAverage/60f))/3.6)*100f);
                    mK_9 = (float) ((60f / rpmAverage * 9f) / accAverage);
                    break;
                case 3:
                    //12km/h
                    avrAcc_12 = accAverage + "";
                    avrRpm_12 = rpmAverage + "";
                    mStride_12 = (float) (((12f/(rpmAverage/60f))/3.6)*100f);
                    mK_12 = (float) ((60f / rpmAverage * 12f) / accAverage);
                    break;
            }
        }else{
            mHandler.sendEmptyMessage(FAILED_STRIDE_TEST);
        }
        mAccDatas.clear();
        mRpmDatas.clear();
    }

    /**
     * Uses the same formulas as calStride on the float lists filled for firmware 1.73 and later.
     */
    private void calStride_173() {
        double accAverage = calculateAverageFloat(mAccDatas_173_174);
        double rpmAverage = calculateAverageFloat(mRpmDatas_173_174);


        if (rpmAverage > 0) {
            switch (mStrideStep) {
                case 1:
                    //6km/h
                    avrAcc_6 = accAverage + "";
                    avrRpm_6 = rpmAverage + "";
                    mStride_6 = (float) (((6f/(rpmAverage/60f))/3.6)*100f);
                    mK_6 = (float) ((60f / rpmAverage * 6f) / accAverage);
                    break;
                case 2:
                    //9km/h
                    avrAcc_9 = accAverage + "";
                    avrRpm_9 = rpmAverage + "";
                    mStride_9 = (float) (((9f/(rpmAverage/60f))/3.6)*100f);
                    mK_9 = (float) ((60f / rpmAverage * 9f) / accAverage);
                    break;
                case 3:
                    //12km/h
                    avrAcc_12 = accAverage + "";
                    avrRpm_12 = rpmAverage + "";
                    mStride_12 = (float) (((12f/(rpmAverage/60f))/3.6)*100f);
                    mK_12 = (float) ((60f / rpmAverage * 12f) / accAverage);
                    break;
            }
        }else{
            mHandler.sendEmptyMessage(FAILED_STRIDE_TEST);
        }
        mAccDatas_173_174.clear();
        mRpmDatas_173_174.clear();
    }


    /**
     * Besides the calStride values, computes per stage a baseline of acc + rpm and k = (stride at
     * 5, 8 or 12 minus 140) / ((acc + rpm) / 2). For example, stage 3 with rpm 120 and acc 80
     * gives stride 166.67, baseline 200 and k12 = 26.67 / 100 = 0.2667. Stages 1 and 2 use 5 and 8
     * for k, but 6 and 9 for mStride and mK.
     */
    private void calStride_174() {
        double accAverage = calculateAverageFloat(mAccDatas_173_174);
        double rpmAverage = calculateAverageFloat(mRpmDatas_173_174);


        if (rpmAverage > 0) {
            switch (mStrideStep) {
                case 1:
                    baseLine5 = (float) (accAverage+rpmAverage);
                    k5 = (float)(((float)(((5f/(rpmAverage/60f))/3.6)*100f)-140f)/((accAverage+rpmAverage)/2.0));
                    //5km/h
                    avrAcc_6 = accAverage + "";
                    avrRpm_6 = rpmAverage + "";
                    mStride_6 = (float) (((6f/(rpmAverage/60f))/3.6)*100f);
                    mK_6 = (float) ((60f / rpmAverage * 6f) / accAverage);
                    break;
                case 2:
                    baseLine8 = (float) (accAverage+rpmAverage);
                    k8 = (float)(((float)(((8f/(rpmAverage/60f))/3.6)*100f)-140f)/((accAverage+rpmAverage)/2.0));
                    //8km/h
                    avrAcc_9 = accAverage + "";
                    avrRpm_9 = rpmAverage + "";
                    mStride_9 = (float) (((9f/(rpmAverage/60f))/3.6)*100f);
                    mK_9 = (float) ((60f / rpmAverage * 9f) / accAverage);
                    break;
                case 3:
                    baseLine12 = (float) (accAverage+rpmAverage);
                    float stride12 = (float)(((12f/(rpmAverage/60f))/3.6)*100f);
                    k12 = (float)((stride12-140f)/((accAverage+rpmAverage)/2.0));
                    //12km/h
                    avrAcc_12 = accAverage + "";
                    avrRpm_12 = rpmAverage + "";
                    mStride_12 = stride12;
                    mK_12 = (float) ((60f / rpmAverage * 12f) / accAverage);
                    break;
            }
        }else{
            mHandler.sendEmptyMessage(FAILED_STRIDE_TEST);
        }
        mAccDatas_173_174.clear();
        mRpmDatas_173_174.clear();
    }


    /**
     * An empty list returns 0, which the callers' rpmAverage > 0 test turns into a failed stage.
     */
    private double calculateAverage(List<Integer> marks) {

        Integer sum = 0;

        if (!marks.isEmpty()) {

            for (Integer mark : marks) {
                sum += mark;
            }

            return sum.doubleValue() / marks.size();

        }

        return sum;

    }
    private double calculateAverageFloat(List<Float> marks) {

        Float sum = 0f;

        if (!marks.isEmpty()) {

            for (Float mark : marks) {
                sum += mark;
            }

            return sum.doubleValue() / marks.size();

        }

        return sum;

    }

    /**
     * Fails the test if any stage's stride is 0. Otherwise it averages the three K values, uploads
     * every log and result through AccessServer_Upload_K with a y or n quality flag, and stores
     * mK. For 1.74 and later, a flag of y needs each baseline to rise by at least 7 from one stage
     * to the next. For earlier firmware, it needs the root-mean-square spread of the K values
     * around their mean to be at most 0.12.
     */
    private void saveStrides() {
        if(mStride_6 == 0 || mStride_9 == 0 || mStride_12 == 0){
            mHandler.sendEmptyMessage(FAILED_STRIDE_TEST);
        }else{
            float avrStride = (mK_6 + mK_9 + mK_12) / 3f;

            if (Float.parseFloat(mSensorVersion)>=1.74f){
                // Rounded to three decimals and then scaled, so 0.04567 becomes 0.046 and mK
                // becomes 46.
                mK = (int)(Float.parseFloat(String.format(Locale.US, "%.3f",avrStride))*1000);
                mAppData.setK(mK);

                // For example, baselines of 150, 160 and 165: 160 - 150 = 10 passes, but 165 - 160
                // = 5 does not, so the upload is flagged n and the warning is shown.
                if(baseLine8 - baseLine5<7 || baseLine12 - baseLine8<7){
                    new AccessServer_Upload_K(mDeviceAddress, avrStride, mK_6, mK_9, mK_12, mStride_6, mStride_9, mStride_12, accStr_6, accStr_9, accStr_12, accSavedStr_6, accSavedStr_9, accSavedStr_12, rpmStr_6, rpmStr_9, rpmStr_12, rpmSavedStr_6, rpmSavedStr_9, rpmSavedStr_12, avrAcc_6, avrAcc_9, avrAcc_12, avrRpm_6, avrRpm_9, avrRpm_12, k5+"",k8+"",k12+"",baseLine5+"",baseLine8+"",baseLine12+"","n",mSensorVersion).start();
                    new DialogView(MainActivity.this, mAppData).setMessageDialogShow(getString(R.string.spd_warning_2), false);

                }else{
                    new AccessServer_Upload_K(mDeviceAddress, avrStride, mK_6, mK_9, mK_12, mStride_6, mStride_9, mStride_12, accStr_6, accStr_9, accStr_12, accSavedStr_6, accSavedStr_9, accSavedStr_12, rpmStr_6, rpmStr_9, rpmStr_12, rpmSavedStr_6, rpmSavedStr_9, rpmSavedStr_12, avrAcc_6, avrAcc_9, avrAcc_12, avrRpm_6, avrRpm_9, avrRpm_12, k5+"",k8+"",k12+"",baseLine5+"",baseLine8+"",baseLine12+"","y",mSensorVersion).start();
                }





                    // Stores the six values under the keys that sendProtocol reads, stops
                    // counting, and after a 300 ms pause sends the first K frame from count 0.
                    // This runs whichever flag the upload got.
                    try{
                        mAppData.setAppData("K_BASELINE_5",baseLine5);
                        mAppData.setAppData("K_BASELINE_8",baseLine8);
                        mAppData.setAppData("K_BASELINE_12",baseLine12);
                        mAppData.setAppData("K_5",k5);
                        mAppData.setAppData("K_8",k8);
                        mAppData.setAppData("K_12",k12);
                        showDialogMsg("측정데이터 저장 중...");
                        sendProtocol(CMD_COUNT_STOP);
                        Thread.sleep(300);
                        sendKCnt174 = 0;
                        sendProtocol(CMD_SEND_K);
                    }catch ( InterruptedException e){
                        e.printStackTrace();
                    }

            }else if (Float.parseFloat(mSensorVersion)>=1.62f){
                // For example, K values of 0.30, 0.40 and 0.50 have a mean of 0.40 and squared
                // deviations of 0.01, 0 and 0.01, giving an RMS of about 0.082, so the upload is
                // flagged y.
                double val_6 = Math.pow(mK_6 - avrStride, 2);
                double val_9 = Math.pow(mK_9 - avrStride, 2);
                double val_12 = Math.pow(mK_12 - avrStride, 2);
                double val = Math.sqrt((val_6 + val_9 + val_12) / 3f);

                if (val > 0.12d) {
                    //급격한 속도 편차 발생!! 경고창 팝업
                    new AccessServer_Upload_K(mDeviceAddress, (mK_6+mK_9+mK_12)/3f, mK_6, mK_9, mK_12, mStride_6, mStride_9, mStride_12, accStr_6, accStr_9, accStr_12, accSavedStr_6, accSavedStr_9, accSavedStr_12, rpmStr_6, rpmStr_9, rpmStr_12, rpmSavedStr_6, rpmSavedStr_9, rpmSavedStr_12, avrAcc_6, avrAcc_9, avrAcc_12, avrRpm_6, avrRpm_9, avrRpm_12, k5+"",k8+"",k12+"",baseLine5+"",baseLine8+"",baseLine12+"","n",mSensorVersion).start();
                    new DialogView(MainActivity.this, mAppData).setMessageDialogShow(getString(R.string.spd_warning_2), false);
                }else{
                    new AccessServer_Upload_K(mDeviceAddress, (mK_6+mK_9+mK_12)/3f, mK_6, mK_9, mK_12, mStride_6, mStride_9, mStride_12, accStr_6, accStr_9, accStr_12, accSavedStr_6, accSavedStr_9, accSavedStr_12, rpmStr_6, rpmStr_9, rpmStr_12, rpmSavedStr_6, rpmSavedStr_9, rpmSavedStr_12, avrAcc_6, avrAcc_9, avrAcc_12, avrRpm_6, avrRpm_9, avrRpm_12, k5+"",k8+"",k12+"",baseLine5+"",baseLine8+"",baseLine12+"","y",mSensorVersion).start();
                }
            }

            // Runs for every firmware version and gives the same mK that the 1.74 branch already
            // stored.
            mK = (int)(Float.parseFloat(String.format(Locale.US, "%.3f",avrStride))*1000);
            mAppData.setK(mK);
            // Firmware 1.74 and later was sent its K frames above; for older firmware, hasNewK
            // makes the ACK for the next count stop send K to the sensor.
            hasNewK = Float.parseFloat(mSensorVersion) < 1.74f;
        }

    }
    /**
     * Set by saveStrides for firmware below 1.74 and consumed by the next count-stop reply.
     */
    private boolean hasNewK = false;

    /**
     * Sets the stage images, the 20 s running time and a full progress bar for mStrideStep. Only
     * stage 1 sets the bar maximum, which the later stages reuse. Stage 3 uses the same images for
     * every firmware version.
     */
    private void setStep() {
        switch (mStrideStep) {
            case 1:
                mIvTestLvl.setImageDrawable(getDrawable(R.mipmap.stride_3_step_info_1));
                mIvTestAim.setImageDrawable(getDrawable(Float.parseFloat(mSensorVersion)>=1.74f?R.mipmap.stride_3_info_1_v174:R.mipmap.stride_3_info_1));
                mIvRunningAim.setImageDrawable(getDrawable(Float.parseFloat(mSensorVersion)>=1.74f?R.mipmap.stride_spd_guide_1_v174:R.mipmap.stride_spd_guide_1));
                mTvRunningAimTime.setText("20");
                mPb.setMax(mProgressValue);
                mProgressData = mProgressValue;
                mPb.setProgress(mProgressData);
                break;
            case 2:
                mIvTestLvl.setImageDrawable(getDrawable(R.mipmap.stride_3_step_info_2));
                mIvTestAim.setImageDrawable(getDrawable(Float.parseFloat(mSensorVersion)>=1.74f?R.mipmap.stride_3_info_2_v174:R.mipmap.stride_3_info_2));
                mIvRunningAim.setImageDrawable(getDrawable(Float.parseFloat(mSensorVersion)>=1.74f?R.mipmap.stride_spd_guide_2_v174:R.mipmap.stride_spd_guide_2));
                mTvRunningAimTime.setText("20");
                mProgressData = mProgressValue;
                mPb.setProgress(mProgressData);
                break;
            case 3:
                mIvTestLvl.setImageDrawable(getDrawable(R.mipmap.stride_3_step_info_3));
                mIvTestAim.setImageDrawable(getDrawable(R.mipmap.stride_3_info_3));
                mIvRunningAim.setImageDrawable(getDrawable(R.mipmap.stride_spd_guide_3));
                mTvRunningAimTime.setText("20");
                mProgressData = mProgressValue;
                mPb.setProgress(mProgressData);
                break;
        }
    }
    /**
     * Empties the upload strings, so the appends in saveRPMData start from empty text rather than
     * from null, which would be concatenated as "null".
     */
    private void initStrVal() {
        accStr_6 = "";
        accStr_9 = "";
        accStr_12 = "";
        rpmStr_6 = "";
        rpmStr_9 = "";
        rpmStr_12 = "";
        accSavedStr_6 = "";
        accSavedStr_9 = "";
        accSavedStr_12 = "";
        rpmSavedStr_6 = "";
        rpmSavedStr_9 = "";
        rpmSavedStr_12 = "";
        avrAcc_6 = "";
        avrAcc_9 = "";
        avrAcc_12 = "";
        avrRpm_6 = "";
        avrRpm_9 = "";
        avrRpm_12 = "";
    }


    /**
     * Expert sessions stop at level 30 and beginner sessions at mUserCycleMaxLvl. When direct
     * changes are allowed, the level goes up, is mapped by CycleLevelInterface.getLevel(max,
     * level) and sent. On firmware 1.32 the change waits instead: counting stops, and message 92
     * applies the step only after the sensor acknowledges the stop.
     */
    public void cycleLevelUp() {
        Log.e("welrilio", "cycleLevelUp() Called!!");
        if (isExpertLevel) {
            if (canRunningChange) {
                if (mCycleCurrentLevel == 30) {
                    showToast(getString(R.string.max_level));
                } else {
                    mCycleCurrentLevel++;
                    mCycleLvlForCal = CycleLevelInterface.getLevel(30, mCycleCurrentLevel);
                    Log.e("welrilio", "최대단수 : " + 30 + " / 실제단수 : " + mCycleCurrentLevel + " / 계산에쓰일단수 : " + (mCycleLvlForCal - 1));

                    sendProtocol(CMD_SEND_LEVEL);
                    setExLevel(mCycleCurrentLevel);
                }
            } else {
                if (mCycleCurrentLevel == 30) {
                    showToast(getString(R.string.max_level));
                } else {
                    //최대단수 변경 가능 로직 (레벨업)
                    isPlusLvl = true;
                    showDialogMsg("Level changing...");
                    sendProtocol(CMD_COUNT_STOP);
                }
            }
        } else {
            if (mCycleCurrentLevel == mUserCycleMaxLvl) {
                showToast(getString(R.string.max_level));
            } else {
                mCycleCurrentLevel++;
                mCycleLvlForCal = CycleLevelInterface.getLevel(mUserCycleMaxLvl, mCycleCurrentLevel);
                Log.e("welrilio", "최대단수 : " + mUserCycleMaxLvl + " / 실제단수 : " + mCycleCurrentLevel + " / 계산에쓰일단수 : " + (mCycleLvlForCal - 1));

                sendProtocol(CMD_SEND_LEVEL);
                setExLevel(mCycleCurrentLevel);
            }
        }
    }

    /**
     * Mirrors cycleLevelUp, with a floor of level 1 in every mode.
     */
    public void cycleLevelDown() {
        if (isExpertLevel) {
            if (canRunningChange) {
                if (mCycleCurrentLevel == 1) {
                    showToast(getString(R.string.min_level));
                } else {
                    mCycleCurrentLevel--;
                    mCycleLvlForCal = CycleLevelInterface.getLevel(30, mCycleCurrentLevel);
                    Log.e("welrilio", "최대단수 : " + 30 + " / 실제단수 : " + mCycleCurrentLevel + " / 계산에쓰일단수 : " + (mCycleLvlForCal - 1));
                    sendProtocol(CMD_SEND_LEVEL);
                    setExLevel(mCycleCurrentLevel);
                }
            } else {
                if (mCycleCurrentLevel == 1) {
                    showToast(getString(R.string.min_level));

                } else {
                    //최대단수 변경 가능 로직 (레벨다운)
                    isPlusLvl = false;
                    showDialogMsg("Level changing");
                    sendProtocol(CMD_COUNT_STOP);
                }
            }
        } else {
            if (mCycleCurrentLevel == 1) {
                showToast(getString(R.string.min_level));

            } else {
                mCycleCurrentLevel--;
                mCycleLvlForCal = CycleLevelInterface.getLevel(mUserCycleMaxLvl, mCycleCurrentLevel);
                Log.e("welrilio", "최대단수 : " + mUserCycleMaxLvl + " / 실제단수 : " + mCycleCurrentLevel + " / 계산에쓰일단수 : " + (mCycleLvlForCal - 1));

                sendProtocol(CMD_SEND_LEVEL);
                setExLevel(mCycleCurrentLevel);
            }
        }
    }

}
