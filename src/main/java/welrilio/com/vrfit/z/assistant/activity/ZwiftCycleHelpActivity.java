/*
 * Runs a fixed tap-through help sequence of image overlays, driven by a single counter, mStep.
 * When a fade-in, fade-out or slide animation ends, its listener reads mStep, starts the next
 * animation or enables the view to tap next, and then increments mStep by one. A tap first
 * disables the step views and then plays the animation tied to the tapped view, so those views
 * ignore taps until an end callback enables one again. The sequence runs through three similar
 * rounds and ends with a finish view that closes the activity.
 */
package welrilio.com.vrfit.z.assistant.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import welrilio.com.vrfit.z.assistant.R;

public class ZwiftCycleHelpActivity extends Activity {
    /**
     * Step values are compared with mStep in the three end listeners. Each animation end advances
     * mStep by one, so the first round's steps 1 to 6 are the background fade-in, the alpha
     * fade-in, the text fade-in, the text fade-out, the complete slide and the complete-text
     * fade-in.
     */
    private static final int STEP_1 = 1;
    private static final int STEP_2 = 2;
    private static final int STEP_3 = 3;
    private static final int STEP_4 = 4;
    private static final int STEP_5 = 5;
    private static final int STEP_6 = 6;
    private static final int STEP_7 = 7;
    private static final int STEP_8 = 8;
    private static final int STEP_9 = 9;
    private static final int STEP_10 = 10;
    private static final int STEP_11 = 11;
    private static final int STEP_12 = 12;
    private static final int STEP_13 = 13;
    private static final int STEP_14 = 14;
    private static final int STEP_15 = 15;
    private static final int STEP_16 = 16;
    private static final int STEP_17 = 17;
    private static final int STEP_18 = 18;
    private static final int STEP_19 = 19;
    private static final int STEP_20 = 20;
    private static final int STEP_21 = 21;
    private static final int STEP_22 = 22;
    private static final int STEP_23 = 23;

    private ImageView mIvBG1;

    private ImageView mIvAlpha1;
    private ImageView mIvAlpha2;
    private ImageView mIvAlpha3;

    private ImageView mIvTxt1;
    private ImageView mIvTxt2;
    private ImageView mIvTxt3;

    private ImageView mIvFinish;

    private ImageView mIvComplete1;
    private ImageView mIvComplete2;
    private ImageView mIvComplete3;

    private ImageView mIvComplete1_txt;
    private ImageView mIvComplete2_txt;
    private ImageView mIvComplete3_txt;

    /**
     * Changed only in animation-end callbacks, so it equals the number of animations finished so
     * far plus one. It starts at STEP_1 so that the first fade-in, of mIvBG1, ends at step 1.
     */
    private int mStep = STEP_1;

    /**
     * One listener is shared by all tappable views, and each case starts one animation whose end
     * callback continues the sequence. For example, tapping mIvTxt1 plays its fade-out, which ends
     * at step 4 and slides in mIvComplete1.
     */
    private View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabling before the animation starts stops a second tap from starting another
            // animation whose end would push mStep out of sequence.
            setAllViewsUnclickable();
            switch (v.getId()) {
                // Starts the first round: mIvAlpha1's fade-in ends at step 2 and then fades in
                // mIvTxt1.
                case R.id.zwift_setting_1_bg:
                    startFadeInAnimation(mIvAlpha1);
                    break;

                case R.id.zwift_setting_1_text:
                    startFadeOutAnimcation(mIvTxt1);
                    break;

                case R.id.zwift_setting_2_text:
                    startFadeOutAnimcation(mIvTxt2);
                    break;

                case R.id.zwift_setting_3_text:
                    startFadeOutAnimcation(mIvTxt3);
                    break;

                case R.id.zwift_setting_finish_txt:
                    // Ends the activity without touching mStep; mIvFinish is not in
                    // setAllViewsUnclickable, so it stays enabled once STEP_20 enables it.
                    finish();
                    break;

                // This fade-out ends at step 7 and fades in mIvAlpha2, which opens round two. The
                // second and third complete-text cases end at steps 13 and 19, fading in mIvAlpha3
                // and the finish view.
                case R.id.zwift_setting_1_complete_txt:
                    startFadeOutAnimcation(mIvComplete1_txt);
                    break;


                case R.id.zwift_setting_2_complete_txt:
                    startFadeOutAnimcation(mIvComplete2_txt);
                    break;


                case R.id.zwift_setting_3_complete_txt:
                    startFadeOutAnimcation(mIvComplete3_txt);
                    break;


            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated first so that findViews can locate its views.
        setContentView(R.layout.activity_zwift_cycle_help);

        findViews();

        // This is the only step started directly; every later animation is started from an end
        // callback.
        startStep1();
    }

/*
Find all Views
 */

    private void findViews() {
        // Only the background, the three text views, the three complete-text views and the finish
        // view are given the click listener; the alpha and complete image views just display.
        mIvBG1 = findViewById(R.id.zwift_setting_1_bg);
        mIvBG1.setOnClickListener(mClick);

        mIvAlpha1 = findViewById(R.id.zwift_setting_1_alpha);
        mIvAlpha2 = findViewById(R.id.zwift_setting_2_alpha);
        mIvAlpha3 = findViewById(R.id.zwift_setting_3_alpha);

        mIvTxt1 = findViewById(R.id.zwift_setting_1_text);
        mIvTxt1.setOnClickListener(mClick);
        mIvTxt2 = findViewById(R.id.zwift_setting_2_text);
        mIvTxt2.setOnClickListener(mClick);
        mIvTxt3 = findViewById(R.id.zwift_setting_3_text);
        mIvTxt3.setOnClickListener(mClick);

        mIvComplete1 = findViewById(R.id.zwift_setting_1_complete);
        mIvComplete2 = findViewById(R.id.zwift_setting_2_complete);
        mIvComplete3 = findViewById(R.id.zwift_setting_3_complete);

        mIvFinish = findViewById(R.id.zwift_setting_finish_txt);
        mIvFinish.setOnClickListener(mClick);

        mIvComplete1_txt = findViewById(R.id.zwift_setting_1_complete_txt);
        mIvComplete1_txt.setOnClickListener(mClick);
        mIvComplete2_txt = findViewById(R.id.zwift_setting_2_complete_txt);
        mIvComplete2_txt.setOnClickListener(mClick);
        mIvComplete3_txt = findViewById(R.id.zwift_setting_3_complete_txt);
        mIvComplete3_txt.setOnClickListener(mClick);

    }

/*
START STEP 1
 */

    private void startStep1() {
        // This fade-in ends at step 1 and enables mIvBG1. Nothing enables it again, so it can
        // start round one only once.
        startFadeInAnimation(mIvBG1);
    }


    /*
FadeIn Animation
 */

    private void startFadeInAnimation(final ImageView fadeInView) {
        // Setting the view visible first keeps it shown at full alpha after the 500 ms fade-in,
        // once the animation no longer applies.
        fadeInView.setVisibility(View.VISIBLE);
        Animation inFadeAnimation = new AlphaAnimation(0.0f, 1.0f);
        inFadeAnimation.setInterpolator(new DecelerateInterpolator());
        inFadeAnimation.setDuration(500);
        inFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.e("welrilio", "FadeIn Step : " + mStep);
                switch (mStep) {
                    case STEP_1:
                        mIvBG1.setEnabled(true);
                        break;

                    case STEP_2:
                        startFadeInAnimation(mIvTxt1);
                        break;

                    case STEP_3:
                        mIvTxt1.setEnabled(true);
                        break;

                    case STEP_6:
                        mIvComplete1_txt.setEnabled(true);
                        break;

                    case STEP_8:
                        startFadeInAnimation(mIvTxt2);
                        break;

                    case STEP_9:
                        mIvTxt2.setEnabled(true);
                        break;

                    case STEP_12:
                        mIvComplete2_txt.setEnabled(true);
                        break;

                    case STEP_14:
                        startFadeInAnimation(mIvTxt3);
                        break;

                    case STEP_15:
                        mIvTxt3.setEnabled(true);
                        break;

                    case STEP_18:
                        mIvComplete3_txt.setEnabled(true);
                        break;

                    case STEP_20:
                        mIvFinish.setEnabled(true);
                        break;
                }
                // The increment comes after the switch, so a chained animation, which ends later,
                // sees the next step value.
                mStep++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Initialize a new AnimationSet instance
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(inFadeAnimation);
        // setAnimation attaches the set without starting it at once; the animation plays when the
        // view is next drawn.
        fadeInView.setAnimation(animationSet);
    }

/*
FadeOut Animation
 */

    private void startFadeOutAnimcation(final ImageView fadeOutView) {
        // Hiding the view first means it stays invisible once the 300 ms fade-out ends.
        fadeOutView.setVisibility(View.INVISIBLE);
        Animation outFadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        outFadeAnimation.setInterpolator(new AccelerateInterpolator());
        outFadeAnimation.setDuration(300);
        outFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.e("welrilio", "FadeOut Step : " + mStep);
                switch (mStep) {
                    case STEP_4:
                        startTransAnimation(mIvComplete1);
                        break;

                    case STEP_7:
                        startFadeInAnimation(mIvAlpha2);
                        break;

                    case STEP_10:
                        startTransAnimation(mIvComplete2);
                        break;

                    case STEP_13:
                        startFadeInAnimation(mIvAlpha3);
                        break;

                    case STEP_16:
                        startTransAnimation(mIvComplete3);
                        break;

                    case STEP_19:
                        startFadeInAnimation(mIvFinish);
                        break;
                }
                mStep++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Initialize a new AnimationSet instance
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(outFadeAnimation);
        fadeOutView.setAnimation(animationSet);
    }

/*
Translate Animation
 */

    private void startTransAnimation(final ImageView transView) {
        transView.setVisibility(View.VISIBLE);

        AnimationSet animationSet = new AnimationSet(false);
        Animation fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeInAnimation.setDuration(500);

        // Offsets are in pixels: x stays at 0 while y moves from -1000 to 0. The view therefore
        // drops from 1000 px above its laid-out position while the 500 ms fade-in plays alongside.
        Animation tradAnimation = new TranslateAnimation(0, 0, -1000, 0);
        tradAnimation.setInterpolator(new DecelerateInterpolator());
        tradAnimation.setDuration(500);

        // The listener sits on the translate alone. Both children last 500 ms, so it fires once
        // per slide and mStep advances once, not twice.
        tradAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.e("welrilio", "Trans In Step : " + mStep);
                switch (mStep) {
                    case STEP_5:
                        startFadeInAnimation(mIvComplete1_txt);
                        break;

                    case STEP_11:
                        startFadeInAnimation(mIvComplete2_txt);
                        break;

                    case STEP_17:
                        startFadeInAnimation(mIvComplete3_txt);
                        break;
                }
                mStep++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animationSet.addAnimation(tradAnimation);
        // Built with false, so each child keeps its own DecelerateInterpolator rather than sharing
        // the set's.
        animationSet.addAnimation(fadeInAnimation);
        transView.setAnimation(animationSet);
    }



/*
Set All Views Click Able false.
- For Preventing Click While Animation
 */

    private void setAllViewsUnclickable() {
        // Each of these views is enabled again only by a fade-in end callback at its own step, so
        // after a tap only the next view in the sequence responds.
        mIvBG1.setEnabled(false);

        mIvAlpha1.setEnabled(false);
        mIvTxt1.setEnabled(false);
        mIvComplete1_txt.setEnabled(false);

        mIvAlpha2.setEnabled(false);
        mIvTxt2.setEnabled(false);
        mIvComplete2_txt.setEnabled(false);

        mIvAlpha3.setEnabled(false);
        mIvTxt3.setEnabled(false);
        mIvComplete3_txt.setEnabled(false);
    }


}
