/*
 * Runs one lesson as a two-page pager: the first page shows the reading or listening material for
 * one group of the lesson data, and the second shows that group's questions. onCreate looks the
 * lesson up in DataManager, sets up the header and the group index, then calls loadData. The
 * loaded data comes back through a static handler to render, and only render creates the pager
 * adapter, so the fragments can read mLessonData. The fragments write the listening view, the
 * forward button and the questions view back into the activity's fields, which the header buttons,
 * the back key and onPause then use. Answers and elapsed time are uploaded through ServiceManager
 * on exit, on pause and on completion, and completion hands over to LessonCompleteActivity.
 */
package hk.com.calnoto.ebmobile.screen;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.controls.EBViewPager;
import hk.com.calnoto.ebmobile.controls.LessonListening;
import hk.com.calnoto.ebmobile.controls.LessonProgress;
import hk.com.calnoto.ebmobile.controls.LessonQuestions;
import hk.com.calnoto.ebmobile.controls.LessonReading;
import hk.com.calnoto.ebmobile.controls.MenuHeaderV2;
import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.manager.ServiceManager;
import hk.com.calnoto.ebmobile.model.LessonStatus;
import hk.com.calnoto.ebmobile.model.LessonType;
import hk.com.calnoto.ebmobile.service.BaseLesson;
import hk.com.calnoto.ebmobile.service.GeneralStatusResult;
import hk.com.calnoto.ebmobile.service.LessonDataResult;
import hk.com.calnoto.ebmobile.utils.EBLog;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LessonActivity extends EBBaseActivity {

    /**
     * Intent extra keys: the lesson id looked up in DataManager and, for a lesson with no saved
     * data, the index of the group to open.
     */
    public static final String INTENT_LESSON_GROUP = "intent-lesson-group";
    public static final String INTENT_LESSON_ID = "intent-lesson-id";

    private static final String TAG = "LessonActivity";
    /**
     * The only message kind the static handler acts on; the activity itself travels in msg.obj.
     */
    private static final int MSG_RENDER = 100;

    private MenuHeaderV2 mMenu;
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Questions view for the selected group, null until the second page's fragment builds it;
     * onPause and the back key check for that null.
     */
    LessonQuestions mViewQuestion;
    /**
     * Wall-clock time when onCreate ran. Each upload adds the whole seconds since then to
     * mLesson.time: a saved time of 120 and 45,500 ms on screen give 120 + 45 = 165, because the
     * division truncates.
     */
    private long mStartTime;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private EBViewPager mViewPager;
    private BaseLesson mLesson;
    /**
     * Index into mLessonData.groups that both pages show; it is set once in onCreate.
     */
    private int mLessonGroupIndex;
    /**
     * Set by the data callback, possibly to null; render checks it before any fragment reads it.
     */
    private LessonDataResult mLessonData;
    /**
     * Filled in by the first page's fragment when it builds its view, and null before that;
     * mListeningView below is filled in the same way, but only for listening lessons.
     */
    private View mButtonViewQuestion;
    private LessonProgress mLessonProgress;
    private View mTitleView;
    private LessonListening mListeningView;
    /**
     * Dialog from the latest loadData call, kept so onDestroy can close it; a second loadData
     * replaces it.
     */
    private ProgressDialog mProgress;

    /**
     * Static, so it holds no activity of its own; each message names its activity in obj. Posting
     * through it runs render on the handler's looper rather than inside the DataManager callback.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A screen destroyed before its lesson data arrived renders nothing.
            if (((LessonActivity) msg.obj).isDestroyed()) return;
            switch (msg.what) {
                case MSG_RENDER:
                    ((LessonActivity) msg.obj).render();
                    break;
            }
        }
    };

    /**
     * Builds the pager once the lesson data is in. This is the only place a real adapter is
     * created, and it runs after the null check, so the fragments it leads to can read mLessonData
     * without checking it again.
     */
    private void render() {
        // A lesson file that could not be loaded leaves nothing to show: the user is told and
        // the screen closes, as on the Difficulty screen.
        if (mLessonData == null) {
            Toast.makeText(this, "Ooops, something wrong happened, please try again later", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }

    /**
     * Returns to the material page: page 0, the forward button's normal image, the lesson title in
     * the header and no header buttons, since those buttons act on questions.
     */
    public void switchToLessonView() {
        mViewPager.setCurrentItem(0);
        ((ImageView) mButtonViewQuestion.findViewById(R.id.button_view_questions)).setImageResource(R.drawable.button_question_tabs);

        mMenu.switchMiddleView(mTitleView);
        mMenu.hideLeftButton();
        mMenu.hideRightButton();
    }

    /**
     * Shows the questions page and turns on the header buttons: the left one steps to the previous
     * question and the right one saves and exits.
     */
    public void switchToQuestionView() {
        mViewPager.setCurrentItem(1);

        if (mListeningView != null) {
            // for pause audio when into question view
            mListeningView.pause();
        }

        // A single question needs no progress display, so the title stays: 1 question in total
        // keeps the title, while 3 put the progress control in its place.
        if (mLessonProgress.getTotalQuestions() <= 1) {
            mMenu.switchMiddleView(mTitleView);
        } else {
            mMenu.switchMiddleView(mLessonProgress);
        }

        mMenu.showLeftButton();
        mMenu.showRightButton();
    }

    /**
     * Ends the lesson with score as a percentage. A lesson already marked completed goes straight
     * to the result screen and uploads nothing. Otherwise the answers, the total time, the
     * completed status and the group's share of the score are uploaded first, and the result
     * screen opens only after the server accepts them.
     */
    public void completedLesson(int score) {
        if (mLesson.getStatus() == LessonStatus.COMPLETED) {

            Intent intent = new Intent(this, LessonCompleteActivity.class);
            intent.putExtra(LessonCompleteActivity.INTENT_LESSON_ID, mLesson.id);
            // This branch passes the lesson's stored real score, not the score argument.
            intent.putExtra(LessonCompleteActivity.INTENT_SCORE, mLesson.getRealScore());
            startActivity(intent);
            finish();

        } else {
            final ProgressDialog progress = ProgressDialog.show(this, getResources().getString(R.string.processing), getResources().getString(R.string.please_wait), true);

            // The uploaded score scales the group's full score by the percentage: a group worth 20
            // with score 75 uploads 20 * 75 / 100 = 15. The result screen still gets the
            // percentage.
            ServiceManager.getInstance().updateUserLessonMobile(AppSettings.getUserId(), mLesson.id, mViewQuestion.buildAnswerData(false), mLesson.time + (int) ((System.currentTimeMillis() - mStartTime) / 1000), LessonStatus.COMPLETED.ordinal(), Math.round(mViewQuestion.getGroupData().score * score / 100), new Callback<GeneralStatusResult>() {
                @Override
                public void success(GeneralStatusResult result, Response response) {
                    progress.dismiss();
                    // The lesson is completed now, so onPause uploads nothing over the completion.
                    mLesson.status = (byte) LessonStatus.COMPLETED.ordinal();
                    Intent intent = new Intent(LessonActivity.this, LessonCompleteActivity.class);
                    intent.putExtra(LessonCompleteActivity.INTENT_LESSON_ID, mLesson.id);
                    intent.putExtra(LessonCompleteActivity.INTENT_SCORE, score);
                    startActivity(intent);
                    finish();

                }

                @Override
                public void failure(RetrofitError error) {
                    // The dialog closes and the user stays on the questions; the lesson status is
                    // unchanged, so completion can be sent again.
                    progress.dismiss();
                    checkConnectivity();
                    EBLog.e(TAG, "Error", error);
                }
            });
        }
    }

    /**
     * Reloads the lesson data after the base class's handling; this shows a new dialog and leads
     * to another render, which builds a fresh adapter.
     */
    @Override
    protected void onResumeConnectivity() {
        super.onResumeConnectivity();
        loadData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson);

        mMenu = (MenuHeaderV2) findViewById(R.id.menu_header);

        mMenu.setListener(new MenuHeaderV2.MenuHeaderListener() {

            @Override
            public void onButtonLeftClicked() {
                // Steps back through the questions; only switchToQuestionView shows this button.
                mViewQuestion.viewPreviousQuestion();
            }

            @Override
            public void onButtonRightClicked() {
                // Exit button. A completed lesson just closes. Otherwise the progress is saved
                // first with score 0, and the screen closes only after that upload succeeds.
                final LessonStatus oldStatus = mLesson.getStatus();
                if (oldStatus == LessonStatus.COMPLETED) {
                    finish();
                } else {

                    final ProgressDialog progress = ProgressDialog.show(LessonActivity.this, getResources().getString(R.string.processing), getResources().getString(R.string.please_wait), true);

                    // This is always INCOMPLETED here, since the completed case took the other
                    // branch.
                    LessonStatus status = oldStatus == LessonStatus.COMPLETED ? oldStatus : LessonStatus.INCOMPLETED;


                    // This is the same upload onPause makes: answers built with true, the current
                    // total time and a score of 0.
                    ServiceManager.getInstance().updateUserLessonMobile(AppSettings.getUserId(), mLesson.id, mViewQuestion.buildAnswerData(true), mLesson.time + (int) ((System.currentTimeMillis() - mStartTime) / 1000), status.ordinal(), 0, new Callback<GeneralStatusResult>() {
                        @Override
                        public void success(GeneralStatusResult result, Response response) {
                            progress.dismiss();
                            finish();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // On failure the dialog closes and the user stays on the screen, so
                            // exit can be tried again.
                            progress.dismiss();
                            checkConnectivity();
                            EBLog.e(TAG, "Error", error);
                        }
                    });

                }
            }
        });

        mStartTime = System.currentTimeMillis();

        mMenu.setRightView(getLayoutInflater().inflate(R.layout.view_menu_exit, null));
        mMenu.setLeftIcon(getResources().getDrawable(R.drawable.icon_back));


        // The lesson comes from DataManager's objects, looked up by the id in the intent; if no
        // lesson is found there is nothing to show.
        mLesson = (BaseLesson) DataManager.getInstance().getObjectById(getIntent().getStringExtra(INTENT_LESSON_ID));

        if (mLesson == null) {
            finish();
            return;
        }

        // Only the four listed types set an icon and a title; any other type leaves the header as
        // it is.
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

        // Keeps the middle view the header has after the title is set, so that switchToLessonView
        // and a one-question lesson can put it back after the progress control has replaced it.
        mTitleView = mMenu.getCurrentMiddleView();


        // One progress control, shared by the header and the questions view; the questions view
        // receives it when the second page is built.
        mLessonProgress = new LessonProgress(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(MiscUtils.pixelsFromDips(50.f), 0, MiscUtils.pixelsFromDips(50.f), 0);
        mLessonProgress.setLayoutParams(params);

        // Index into the lesson data groups, defaulting to the first group. A lesson with saved
        // data opens in the group saved there (its first '^' field), as LessonQuestions restores it.
        mLessonGroupIndex = mLesson.data != null && !mLesson.data.isEmpty()
                ? Integer.parseInt(mLesson.data.split("\\$")[0].split("\\^")[0])
                : getIntent().getIntExtra(INTENT_LESSON_GROUP, 0);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (EBViewPager) findViewById(R.id.view_pager);
        // mSectionsPagerAdapter is still null here, so the pager stays empty until render sets the
        // real adapter.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Swiping is switched off through this flag; in this code, pages change only in
        // switchToLessonView and switchToQuestionView.
        mViewPager.setIsEnableSwipe(false);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });


        loadData();
    }

    private void loadData() {
        // Shows a blocking dialog and asks DataManager for the lesson's data by the intent's id.
        // The data may come back null, and render handles that case.
        final ProgressDialog progress = mProgress = ProgressDialog.show(this, getResources().getString(R.string.processing), getResources().getString(R.string.please_wait), true);


        DataManager.getInstance().getLessonDataById(getIntent().getStringExtra(INTENT_LESSON_ID), new DataManager.LessonDataResultListener() {

            @Override
            public void onDataReceived(LessonDataResult data) {
                mLessonData = data;

                progress.dismiss();

                // The activity rides in obj, so the static handler can find it and skip it once it
                // is destroyed.
                mHandler.sendMessage(Message.obtain(mHandler, MSG_RENDER, LessonActivity.this));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back steps through questions instead of leaving the screen; before the questions page
        // is built there is nothing to step through.
        if (mViewQuestion != null) {
            mViewQuestion.viewPreviousQuestion();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Progress is saved each time the screen pauses unless the lesson is already completed,
        // or its data has not yet built the questions page, so there are no answers to save.
        // The answers are built with true here, unlike the completion upload, which uses false.
        final LessonStatus oldStatus = mLesson.getStatus();
        if (oldStatus == LessonStatus.COMPLETED || mViewQuestion == null) {
            return;
        }

        LessonStatus status = oldStatus == LessonStatus.COMPLETED ? oldStatus : LessonStatus.INCOMPLETED;

        // mViewQuestion is created only when page 2 builds its view; the check above returns
        // before that.
        ServiceManager.getInstance().updateUserLessonMobile(AppSettings.getUserId(), mLesson.id, mViewQuestion.buildAnswerData(true), mLesson.time + (int) ((System.currentTimeMillis() - mStartTime) / 1000), status.ordinal(), 0, new Callback<GeneralStatusResult>() {
            @Override
            public void success(GeneralStatusResult data, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                EBLog.e(TAG, "Error", error);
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
     * The fragment reads its activity when it builds its view, so the fragment manager can create
     * it again after a rotation or a process restore.
     */
    @SuppressLint("ValidFragment")
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_ACTIVITY = "activity";

        /**
         * Set from getActivity each time a view is built, not passed in.
         */
        private LessonActivity mParent;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // The host must be a LessonActivity whose render has already run, because both pages
            // read mLessonData.
            mParent = (LessonActivity) getActivity();
            View rootView = null;

            // 1 is the material page and 2 the questions page, because the adapter maps positions
            // 0 and 1 to them; any other number returns a null view.
            int index = getArguments().getInt(ARG_SECTION_NUMBER);

            switch (index) {

                case 1:
                    rootView = LayoutInflater.from(mParent).inflate(R.layout.view_lesson_reading, null, false);
                    rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);


                    // Listening lessons get an audio view, kept in the activity so
                    // switchToQuestionView can pause it; all other types get the reading view.
                    // Both views bind the same group, and mLessonGroupIndex must be a valid index
                    // into groups, or get throws.
                    if (mParent.mLessonData.getType() == LessonType.LISTENING) {
                        LessonListening view = new LessonListening(scrollView, mParent);
                        view.bindLessonData(mParent.mLessonData.groups.get(mParent.mLessonGroupIndex), mParent.mLessonData);

                        mParent.mListeningView = view;

                    } else {
                        LessonReading view = new LessonReading(scrollView, mParent);
                        view.bindLessonData(mParent.mLessonData.groups.get(mParent.mLessonGroupIndex), mParent.mLessonData);
                    }

                    // The forward button is kept so switchToLessonView can reset its image.
                    mParent.mButtonViewQuestion = rootView.findViewById(R.id.button_forward);
                    mParent.mButtonViewQuestion.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MiscUtils.playButtonClickSound();
                            mParent.switchToQuestionView();
                        }
                    });
                    break;
                case 2:
                    // Building the questions view here is what sets the activity's mViewQuestion,
                    // which onPause, the back key and the header buttons rely on. The view also
                    // gets the shared progress control and the lesson itself.
                    mParent.mViewQuestion = new LessonQuestions(mParent, mParent.mLessonProgress);
                    mParent.mViewQuestion.bindLessonData(mParent.mLessonData.groups.get(mParent.mLessonGroupIndex), mParent.mLessonData, mParent.mLesson);
                    rootView = mParent.mViewQuestion;
                    break;
                default:
                    break;
            }

            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 becomes section 1 and position 1 becomes section 2; FragmentPagerAdapter
            // calls this only for pages whose fragment it has not created yet.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // There are always two pages: the material and its questions.
            return 2;
        }
    }

}
