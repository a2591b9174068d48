/*
 * Plays a tap-driven help sequence of image views. Each fade-in, fade-out or slide-in animation,
 * when it ends, reads the shared counter mStep to decide whether to start the next animation or
 * enable the next view for tapping, and then increments mStep. Taps go to one click listener that
 * first disables every tap target, so a view becomes tappable again only when an animation-end
 * case re-enables it. Every animation end advances mStep by one, including ends with no matching
 * case, so adding or removing an animation shifts every later step.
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

/**
 * Zwift run 설정 도움말 창
 * (mStep 은 애니메이션이 끝날 때마다 1씩 증가하며 다음 동작을 결정)
 */
public class ZwiftRunHelpActivity extends Activity {

    /**
     * Step numbers matched against mStep in the three animation-end listeners; numbers with no
     * case there only advance the counter.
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
    private ImageView mIvComplete1;
    private ImageView mIvComplete2;
    private ImageView mIvFinish;
    private ImageView mIvComplete1_txt;
    private ImageView mIvComplete2_txt;

    /**
     * Starts at 1, is never reset and only grows by one per animation end; e.g. the background
     * fade-in ends at 1, the alpha1 fade-in at 2 and the text1 fade-in at 3, leaving 4 for when
     * text1's fade-out ends.
     */
    private int mStep = STEP_1;

    /**
     * Handles every tappable view; disabling all targets first stops a second tap from starting
     * another animation chain while one is running and throwing mStep out of step.
     */
    private View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setAllViewsUnclickable();

            switch (v.getId()) {
                case R.id.zwift_setting_run_1_bg:
                    startFadeInAnimation(mIvAlpha1);
                    break;
                case R.id.zwift_setting_run_1_text:
                    startFadeOutAnimcation(mIvTxt1);
                    break;
                case R.id.zwift_setting_run_1_complete_txt:
                    startFadeOutAnimcation(mIvComplete1_txt);
                    break;
                case R.id.zwift_setting_run_2_text:
                    startFadeOutAnimcation(mIvTxt2);
                    break;
                case R.id.zwift_setting_run_2_complete_txt:
                    startFadeOutAnimcation(mIvComplete2_txt);
                    break;
                // Two 300 ms fade-outs run together here, each with its own listener; whichever
                // ends first sees step 16 and only advances the counter, and the other sees 17 and
                // fades in the finish view.
                case R.id.zwift_setting_run_3_text:
                    startFadeOutAnimcation(mIvTxt3);
                    startFadeOutAnimcation(mIvAlpha3);
                    break;
                case R.id.zwift_setting_run_finish_txt:
                    ZwiftRunHelpActivity.this.finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zwift_run_help);

        // Views must be bound before startStep1, because the first fade-in and every listener
        // dereference these fields.
        findViews();
        startStep1();
    }

    /**
     * 이미지뷰를 변수에 대입
     */
    private void findViews() {
        mIvBG1 = findViewById(R.id.zwift_setting_run_1_bg);
        // Only the background, text, complete-text and finish views get the click listener; the
        // alpha and complete images are shown by the animation chain alone.
        mIvBG1.setOnClickListener(mClick);
        mIvAlpha1 = findViewById(R.id.zwift_setting_run_1_alpha);
        mIvAlpha2 = findViewById(R.id.zwift_setting_run_2_alpha);
        mIvAlpha3 = findViewById(R.id.zwift_setting_run_3_alpha);
        mIvTxt1 = findViewById(R.id.zwift_setting_run_1_text);
        mIvTxt1.setOnClickListener(mClick);
        mIvTxt2 = findViewById(R.id.zwift_setting_run_2_text);
        mIvTxt2.setOnClickListener(mClick);
        mIvTxt3 = findViewById(R.id.zwift_setting_run_3_text);
        mIvTxt3.setOnClickListener(mClick);
        mIvComplete1 = findViewById(R.id.zwift_setting_run_1_complete);
        mIvComplete2 = findViewById(R.id.zwift_setting_run_2_complete);
        mIvFinish = findViewById(R.id.zwift_setting_run_finish_txt);
        mIvFinish.setOnClickListener(mClick);
        mIvComplete1_txt = findViewById(R.id.zwift_setting_run_1_complete_txt);
        mIvComplete1_txt.setOnClickListener(mClick);
        mIvComplete2_txt = findViewById(R.id.zwift_setting_run_2_complete_txt);
        mIvComplete2_txt.setOnClickListener(mClick);

    }

    /**
     * 애니메이션의 시작
     */
    private void startStep1() {
        startFadeInAnimation(mIvBG1);
    }

    /**
     * 스텝별 페이드 인 애니메이션의 시작
     *
     * @param iv 애니메이션을 적용할 이미지뷰
     */
    private void startFadeInAnimation(final ImageView iv) {
        // Made visible first so the alpha animation has something to draw; the view stays visible
        // after the animation ends.
        iv.setVisibility(View.VISIBLE);

        final Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(500);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Depending on the step, either enables the view the user must tap next or chains
                // another fade-in; e.g. at step 2 the background was tapped and alpha1 is fully
                // shown, so text1 fades in, and its own end at step 3 enables it.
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
                    case STEP_20:
                        mIvFinish.setEnabled(true);
                        break;
                }

                // Incremented after the switch; an animation started in the switch only ends
                // later, so its listener sees the new value.
                mStep++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Attached with setAnimation instead of being started directly, so it begins on the view's
        // next drawn frame.
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);

        iv.setAnimation(animation);
    }

    /**
     * fade out 애니메이션 발생 메서드
     *
     * @param iv Imageview
     */
    private void startFadeOutAnimcation(final ImageView iv) {
        // Hidden before animating: a view with an attached animation is still drawn while the
        // animation runs, so the fade stays visible and the view disappears once it ends.
        iv.setVisibility(View.INVISIBLE);

        final Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(300);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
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
                    case STEP_17:
                        startFadeInAnimation(mIvFinish);
                        break;
                }

                mStep++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeOut);

        iv.setAnimation(animation);
    }

    /**
     * translate 애니메이션 발생 메서드
     *
     * @param iv 애니메이션을 적용할 이미지뷰
     */
    private void startTransAnimation(final ImageView iv) {
        iv.setVisibility(View.VISIBLE);

        final Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(500);

        // Moves the view from 1000 pixels above its layout position down into place, since these
        // deltas are pixel offsets, while the alpha part fades it in.
        final Animation trans = new TranslateAnimation(0, 0, -1000, 0);
        trans.setInterpolator(new DecelerateInterpolator());
        trans.setDuration(500);
        // Only the translate carries the listener; both parts last 500 ms, so its end marks the
        // end of the whole set and advances mStep exactly once.
        trans.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.e("welrilio", "Trans In Step : " + mStep);

                // At step 5 or 11 the slid-in complete image is followed by its caption fading in,
                // which the fade-in listener then enables at step 6 or 12.
                switch (mStep) {
                    case STEP_5:
                        startFadeInAnimation(mIvComplete1_txt);
                        break;
                    case STEP_11:
                        startFadeInAnimation(mIvComplete2_txt);
                        break;
                }

                mStep++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(trans);
        animation.addAnimation(fadeIn);

        iv.setAnimation(animation);
    }

    /**
     * 클릭 대상 이미지뷰들을 클릭 불가능하게 조작하는 메서드
     */
    private void setAllViewsUnclickable() {
        // Disables every view that has a tap step, plus the alpha images, but leaves the finish
        // view as it is; a disabled view fires no click, so only a view re-enabled by an animation
        // end can advance the sequence.
        mIvBG1.setEnabled(false);
        mIvAlpha1.setEnabled(false);
        mIvTxt1.setEnabled(false);
        mIvComplete1_txt.setEnabled(false);
        mIvAlpha2.setEnabled(false);
        mIvTxt2.setEnabled(false);
        mIvComplete2_txt.setEnabled(false);
        mIvAlpha3.setEnabled(false);
        mIvTxt3.setEnabled(false);
    }
}
