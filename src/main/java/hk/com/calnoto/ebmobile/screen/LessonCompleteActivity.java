/*
 * Shows the result of a finished lesson: the percentage score from the intent counts up in four
 * digit boxes, then a sound plays and a result image for the score's band fades in. onCreate looks
 * the lesson up, builds the header and the digit boxes, and calls loadData. The lesson data comes
 * back through a static handler, which either renders or, for null data, shows an error and closes
 * the screen. render picks the image and posts the start of the count-up, which NumberAnimation
 * drives frame by frame through setScore. The submit button moves on to LessonSkillActivity for
 * the lesson's theme and module.
 */
package hk.com.calnoto.ebmobile.screen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.calnoto.ebmobile.App;
import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.controls.MenuHeaderV2;
import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.service.BaseLesson;
import hk.com.calnoto.ebmobile.service.LessonDataResult;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class LessonCompleteActivity extends EBBaseActivity {

    /**
     * Extras read by this screen: the lesson id and the percentage score.
     */
    public static final String INTENT_LESSON_ID = "intent-lesson-id";
    public static final String INTENT_SCORE = "intent-score";
    /**
     * This key and the next four are the extras this screen puts on the intent for
     * LessonSkillActivity.
     */
    public static final String INTENT_LEVEL_ID = "level-id";
    public static final String INTENT_THEME_NAME = "theme-name";
    public static final String INTENT_MODULE_NAME = "module-name";
    public static final String INTENT_MODULE_ID = "module-id";
    public static final String INTENT_THEME_ID = "theme-id";
    /**
     * Kinds of message for the static handler; each one carries the activity in obj.
     */
    private static final int MSG_RENDER = 100;
    private static final int MSG_NETWORK_ERROR = 101;
    private static final int MSG_START_ANIMATION = 102;
    private MenuHeaderV2 mMenu;
    private BaseLesson mLesson;
    private List<TextView> mTextDigits;
    private LessonDataResult mLessonData;
    private View mButtonSubmit;
    private ImageView mImageResult;
    /**
     * Fade-in for the result image, from transparent to opaque, over the 1000 ms set in onCreate.
     */
    private Animation mAnimationIn = new AlphaAnimation(0, 1);
    private LinearLayout mViewScore;
    /**
     * Percentage score from the intent, 0 when the extra is absent; it picks the image band and
     * sets the count-up target.
     */
    private int mScore;
    private ProgressDialog mProgress;

    /**
     * Static, so the activity is found through each message's obj. The messages arrive in order:
     * the data callback posts MSG_RENDER or MSG_NETWORK_ERROR, and render then posts
     * MSG_START_ANIMATION.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A screen destroyed before its lesson data arrived shows nothing.
            if (((LessonCompleteActivity) msg.obj).isDestroyed()) return;
            switch (msg.what) {
                case MSG_RENDER:
                    ((LessonCompleteActivity) msg.obj).render();
                    break;
                case MSG_NETWORK_ERROR:
                    Toast.makeText((LessonCompleteActivity) msg.obj, "Ooops, something wrong happened, please try again later", Toast.LENGTH_LONG).show();
                    ((LessonCompleteActivity) msg.obj).finish();
                    break;
                case MSG_START_ANIMATION:
                    final LessonCompleteActivity context = (LessonCompleteActivity) msg.obj;
                    // The count-up runs on the score row, and its length grows with the score (see
                    // NumberAnimation).
                    Animation a = new NumberAnimation(context.mScore, context);

                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // When the count reaches the score, the sound plays and the hidden
                            // result image fades in; clearAnimation first drops any animation
                            // still set on the image.
                            playScoreSound();
                            context.mImageResult.clearAnimation();
                            context.mImageResult.startAnimation(context.mAnimationIn);
                            context.mImageResult.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    context.mViewScore.startAnimation(a);
                    break;
            }
        }
    };

    /**
     * Static so the handler's listener can call it; it uses the application context rather than an
     * activity.
     */
    private static void playScoreSound() {
        // A new player is created each time and released once the sound has played.
        MediaPlayer mp = MediaPlayer.create(App.getAppContext(), R.raw.score);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.seekTo(0);
        mp.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_complete);

        mMenu = (MenuHeaderV2) findViewById(R.id.menu_header);

        mAnimationIn.setDuration(1000);

        mMenu.setListener(new MenuHeaderV2.MenuHeaderListener() {

            @Override
            public void onButtonLeftClicked() {
                finish();
            }

            @Override
            public void onButtonRightClicked() {
                backToHome();
            }
        });

        mMenu.setRightView(getLayoutInflater().inflate(R.layout.view_menu_exit, null));

        mMenu.hideLeftButton();


        // The lesson comes from DataManager by the intent's id; if no lesson is found the screen
        // closes at once.
        mLesson = (BaseLesson) DataManager.getInstance().getObjectById(getIntent().getStringExtra(INTENT_LESSON_ID));

        if (mLesson == null) {
            finish();
            return;
        }

        switch (mLesson.getLessonType()) {
            case LISTENING:
                mMenu.setMenuIcon(R.drawable.icon_listening);
                mMenu.setMenuTitle(getResources().getString(R.string.listening));

                break;
            case READING:
                mMenu.setMenuIcon(R.drawable.icon_reading);
                mMenu.setMenuTitle(getResources().getString(R.string.reading));
                break;
            case WRITING:
                mMenu.setMenuIcon(R.drawable.icon_writing);
                mMenu.setMenuTitle(getResources().getString(R.string.writing));
                break;
            case SPEAKING:
                mMenu.setMenuIcon(R.drawable.icon_speaking);
                mMenu.setMenuTitle(getResources().getString(R.string.speaking));
                break;
            default:
                break;
        }

        // Replaces the skill icon chosen above with the theme icon; the skill title from the
        // switch stays.
        mMenu.setMenuIcon(R.drawable.icon_theme);

        mMenu.setLeftIcon(getResources().getDrawable(R.drawable.icon_back));
        mMenu.setRightView(getLayoutInflater().inflate(R.layout.view_menu_exit, null));

        mImageResult = (ImageView) findViewById(R.id.image_result);

        mViewScore = (LinearLayout) findViewById(R.id.view_score);

        mButtonSubmit = findViewById(R.id.button_submit);

        mButtonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonSubmitClicked();
            }
        });

        // Four digit boxes, enough for "100%". They start empty and invisible, so nothing shows
        // before the count-up, and setScore relies on exactly these four in this order.
        mTextDigits = new ArrayList<TextView>();


        for (int i = 0; i < 4; i++) {
            TextView text = (TextView) getLayoutInflater().inflate(R.layout.text_score_digit, null);
            text.setText("");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(MiscUtils.pixelsFromDips(5.f), MiscUtils.pixelsFromDips(5.f), MiscUtils.pixelsFromDips(5.f), MiscUtils.pixelsFromDips(5.f));
            text.setLayoutParams(params);

            mViewScore.addView(text);

            text.setVisibility(View.INVISIBLE);
            mTextDigits.add(text);
        }

        mScore = getIntent().getIntExtra(INTENT_SCORE, 0);

        loadData();
    }

    /**
     * Moves on to the skill list for the lesson's theme and module, with the current level from
     * AppSettings. If there is no metadata for the lesson, the screen just closes.
     */
    private void onButtonSubmitClicked() {

        DataManager.LessonMetaData md = DataManager.getInstance().getLessonMetaData(mLesson.id);

        if (md == null) {
            finish();
            return;
        }

        Intent intent = new Intent(this, LessonSkillActivity.class);
        intent.putExtra(INTENT_LEVEL_ID, AppSettings.getCurrentLevelId());
        intent.putExtra(INTENT_THEME_ID, md.themeId);
        intent.putExtra(INTENT_MODULE_ID, md.moduleId);
        intent.putExtra(INTENT_THEME_NAME, md.themeName);
        intent.putExtra(INTENT_MODULE_NAME, md.moduleName);
        startActivity(intent);
        finish();
    }

    private void loadData() {

        // Loads the data by the id of the lesson found in onCreate. The dialog closes before the
        // result is checked, and null data turns into MSG_NETWORK_ERROR.
        final ProgressDialog progress = mProgress = ProgressDialog.show(this, getResources().getString(R.string.processing), getResources().getString(R.string.please_wait), true);

        DataManager.getInstance().getLessonDataById(mLesson.id, new DataManager.LessonDataResultListener() {

            @Override
            public void onDataReceived(LessonDataResult data) {
                progress.dismiss();
                if (data != null) {
                    mLessonData = data;

                    mHandler.sendMessage(Message.obtain(mHandler, MSG_RENDER, LessonCompleteActivity.this));
                } else {
                    mHandler.sendMessage(Message.obtain(mHandler, MSG_NETWORK_ERROR, LessonCompleteActivity.this));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lesson data may still be on its way; its dialog goes with the screen.
        if (mProgress != null) {
            mProgress.dismiss();
        }
    }

    /**
     * Shows score right-aligned across the four boxes as text ending in '%'. Box i takes the
     * character at length - 4 + i: 75 gives "75%", so box 0 (index -1) is hidden and boxes 1 to 3
     * show 7, 5 and %. Only a score of exactly 100 paints the boxes yellow; every other score uses
     * dark blue.
     */
    private void setScore(int score) {
        String textValue = score + "%";

        for (int i = 0; i < 4; i++) {
            TextView text = mTextDigits.get(i);

            int index = textValue.length() - 4 + i;

            if (index < 0) {

                text.setVisibility(View.INVISIBLE);
            } else {
                text.setText("" + textValue.charAt(index));
                text.setVisibility(View.VISIBLE);

                if (score == 100) {
                    text.setBackgroundColor(getResources().getColor(R.color.yellow));
                } else {
                    text.setBackgroundColor(getResources().getColor(R.color.eb_dark_blue));
                }
            }
        }
    }

    /**
     * Picks the image by band: 100 and above is perfect, 80 to 99 excellent, 50 to 79 good, 20 to
     * 49 average and 0 to 19 bad; a negative score sets no image.
     */
    private void render() {
        if (mScore >= 100) {
            mImageResult.setImageResource(R.drawable.img_result_perfect);
        } else if (mScore >= 80) {
            mImageResult.setImageResource(R.drawable.img_result_excellent);
        } else if (mScore >= 50) {
            mImageResult.setImageResource(R.drawable.img_result_good);
        } else if (mScore >= 20) {
            mImageResult.setImageResource(R.drawable.img_result_average);
        } else if (mScore >= 0) {
            mImageResult.setImageResource(R.drawable.img_result_bad);
        }

        // The image stays hidden until the count-up ends and it fades in.
        mImageResult.setVisibility(View.INVISIBLE);

        // Posted rather than run directly, so the count-up starts from a later message, after
        // render returns.
        mHandler.sendMessage(Message.obtain(mHandler, MSG_START_ANIMATION, this));
    }

    /**
     * Counts the displayed score from 0 up to the target along an accelerate-decelerate curve.
     */
    private static class NumberAnimation extends Animation {

        /**
         * Points per millisecond. The duration is number / SPEED, which is 20 ms per point: 75
         * takes 1500 ms and 0 takes no time.
         */
        private static final float SPEED = 0.05f;

        private float mNumber;
        private LessonCompleteActivity mContext;

        public NumberAnimation(int number, LessonCompleteActivity context) {
            mNumber = number;
            mContext = context;

            setInterpolator(new AccelerateDecelerateInterpolator());

            setDuration((long) (mNumber / SPEED));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            // Each frame shows the target scaled by the eased time and rounded: 75 at interpolated
            // time 0.5 shows round(37.5) = 38.
            int score = Math.round(mNumber * interpolatedTime);
            mContext.setScore(score);
        }
    }

}
