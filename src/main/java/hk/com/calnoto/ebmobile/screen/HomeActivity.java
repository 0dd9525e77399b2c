/*
 * Home screen showing the user's name and the current level's monthly lesson counts and score,
 * with links to themes, lessons and a side menu. onCreate wires the header, buttons and side menu
 * popup, then resolves the current level: a single available level is chosen silently, otherwise a
 * selector popup is queued. refreshUserStats fetches the statistics on every resume, after a level
 * is picked and when the base class reports that connectivity is back. A failed fetch calls
 * checkConnectivity, which can start the base class's polling and so lead back here.
 */
package hk.com.calnoto.ebmobile.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.calnoto.ebmobile.App;
import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.controls.LevelSelector;
import hk.com.calnoto.ebmobile.controls.MenuHeaderV2;
import hk.com.calnoto.ebmobile.controls.question.MenuHeaderLevel;
import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.manager.ServiceManager;
import hk.com.calnoto.ebmobile.model.Level;
import hk.com.calnoto.ebmobile.service.GetCurrentMonthLessonStatMobileResult;
import hk.com.calnoto.ebmobile.utils.EBLog;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeActivity extends EBBaseActivity {

    private static final String TAG = "HomeActivity";
    /**
     * Message code for the static handler below; that handler is separate from the base class's,
     * so sharing the number 100 does not clash.
     */
    private static final int MSG_SHOW_LEVEL_SELECTOR = 100;

    /**
     * Static and shared; msg.obj carries the HomeActivity to show the selector on. Queuing the
     * call instead of making it directly means it runs after onCreate has returned.
     */
    @SuppressLint("HandlerLeak")
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_LEVEL_SELECTOR:
                    ((HomeActivity)msg.obj).showPopupLevelSelector((HomeActivity)msg.obj);
                    break;
            }
        }
    };

    MenuHeaderV2 mMenu;
    MenuHeaderLevel mHeaderLevel;
    TextView mTextName;
    TextView mTextLessonToDo;
    TextView mTextLessonCompleted;
    TextView mTextScore;
    View mButtonTheme;
    View mButtonLesson;

    private View mOverlay;
    private PopupWindow mSideMenu;
    private ProgressDialog mProgress;
    /**
     * Instance handler that delays showing the level selector; onDestroy clears everything queued
     * on it.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mMenu = (MenuHeaderV2) findViewById(R.id.menu_header);
        mMenu.setListener(new MenuHeaderV2.MenuHeaderListener() {
            @Override
            public void onButtonLeftClicked() {
                MiscUtils.playButtonClickSound();
                // The negative y offset of 7.5 dp pulls the menu up to overlap the header's bottom
                // edge. The header button and overlay switch to their open look, and the dismiss
                // listener below switches them back.
                mSideMenu.showAsDropDown(mMenu, 0, -MiscUtils.pixelsFromDips(7.5f));
                mMenu.setLeftBackground(getResources().getColor(R.color.white));
                mMenu.setLeftIcon(getResources().getDrawable(R.drawable.icon_menu_selected));
                mOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onButtonRightClicked() {
            }
        });

        mHeaderLevel = new MenuHeaderLevel(this);
        mMenu.setRightView(mHeaderLevel);

        mTextName = (TextView) findViewById(R.id.text_user_name);
        mTextLessonToDo = (TextView) findViewById(R.id.text_header_lesson_to_do);
        mTextLessonCompleted = (TextView) findViewById(R.id.text_header_lesson_completed);
        mTextScore = (TextView) findViewById(R.id.text_score);
        mButtonTheme = findViewById(R.id.button_theme);
        mButtonLesson = findViewById(R.id.button_lessons);

        mButtonTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonThemeClicked();
            }
        });

        mButtonLesson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonLessonClicked();
            }
        });

        mOverlay = findViewById(R.id.view_overlay);

        LayoutInflater inflater = LayoutInflater.from(this);
        View sideMenuView = inflater.inflate(R.layout.side_menu, null);

        mSideMenu = new PopupWindow(
                sideMenuView,
                getResources().getDimensionPixelSize(R.dimen.side_menu_width),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        mSideMenu.setOutsideTouchable(true);
        // An empty background drawable is set along with outside-touchable, because on older
        // platform versions a PopupWindow without a background does not close on outside touches.
        mSideMenu.setBackgroundDrawable(new BitmapDrawable());
        // Every way the side menu closes, whether by item click or outside touch, goes through
        // this listener, which restores the header button and hides the overlay.
        mSideMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mMenu.setLeftBackground(getResources().getColor(R.color.eb_orange));
                mMenu.setLeftIcon(getResources().getDrawable(R.drawable.icon_menu_normal));
                mOverlay.setVisibility(View.GONE);
            }
        });

        // Each side item plays the click sound and then runs its handler; most of those handlers
        // dismiss the menu first.
        sideMenuView.findViewById(R.id.side_menu_contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtils.playButtonClickSound();
                onSideItemContactUsClicked();
            }
        });

        sideMenuView.findViewById(R.id.side_menu_faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtils.playButtonClickSound();
                onSideItemFaqClicked();
            }
        });

        sideMenuView.findViewById(R.id.side_menu_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtils.playButtonClickSound();
                onSideItemLogoutClicked();
            }
        });

        sideMenuView.findViewById(R.id.side_menu_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtils.playButtonClickSound();
                onSideItemProfileClicked();
            }
        });

        sideMenuView.findViewById(R.id.side_menu_rankings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtils.playButtonClickSound();
                onSideItemRankingClicked();
            }
        });

        // Handles a stored level that is empty or cannot be resolved. With exactly one level, that
        // level is stored at once and the refresh in onResume uses it. With zero or several
        // levels, for example 3, the selector is queued.
        if (AppSettings.getCurrentLevelId().equals("") || Level.getCurrentLevel() == null) {
            if (DataManager.getInstance().getLevelList().size() == 1) {
                AppSettings.setCurrentLevelId(DataManager.getInstance().getLevelList().get(0).getId());
            } else {
                Message msg = new Message();
                msg.what = MSG_SHOW_LEVEL_SELECTOR;
                msg.obj = this;
                mHandler.sendMessage(msg);
            }
        }
    }

    private void onSideItemProfileClicked() {
        mSideMenu.dismiss();
        Intent intent = new Intent(this, ProfileActivity.class);
        startActivity(intent);
    }

    /**
     * Shows a sign-out confirmation over the overlay. Only the yes button calls
     * AppSettings.logout; the exit image and the no button just dismiss, and every dismissal hides
     * the overlay through the listener.
     */
    private void onSideItemLogoutClicked() {
        mSideMenu.dismiss();
        mMenu.setLeftBackground(getResources().getColor(R.color.eb_orange));
        LayoutInflater inflater = LayoutInflater.from(this);
        View popupView = inflater.inflate(R.layout.popup_signout, null);

        // The 380 by 200 size is given in dips and converted to pixels for this screen's density.
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                MiscUtils.pixelsFromDips(380),
                MiscUtils.pixelsFromDips(200)
        );

        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(mMenu, Gravity.CENTER, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mOverlay.setVisibility(View.GONE);
            }
        });
        mOverlay.setVisibility(View.VISIBLE);

        popupView.findViewById(R.id.image_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtils.playButtonClickSound();
                popupWindow.dismiss();
            }
        });
        popupView.findViewById(R.id.button_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtils.playButtonClickSound();
                popupWindow.dismiss();
            }
        });
        popupView.findViewById(R.id.button_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtils.playButtonClickSound();
                AppSettings.logout(HomeActivity.this);
                popupWindow.dismiss();
            }
        });
    }

    private void onSideItemFaqClicked() {
        mSideMenu.dismiss();
        Intent intent = new Intent(this, FaqActivity.class);
        startActivity(intent);
    }

    private void onSideItemRankingClicked() {
    }

    /**
     * Builds a support email prefilled with the app version and device details and offers it
     * through a chooser. If the package lookup fails, the version stays an empty string and the
     * rest of the body is still filled. If nothing can handle the chooser, a toast is shown
     * instead.
     */
    private void onSideItemContactUsClicked() {
        String version = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            EBLog.e(TAG, "Error", e);
        }

        String aBrand = Build.BRAND;
        String aDevice = Build.DEVICE;
        String aProduct = Build.PRODUCT;
        String aModel = Build.MODEL;
        int aSdkVersion = Build.VERSION.SDK_INT;
        String packageName = App.getAppContext().getPackageName();

        // The argument order must match the placeholders in email_contact_content: version, brand,
        // device, product, model, SDK level as an int, then package name.
        String emailContent = String.format(getString(R.string.email_contact_content), version, aBrand, aDevice, aProduct, aModel, aSdkVersion, packageName);
        Intent contactIntent = new Intent(
                Intent.ACTION_SEND,
                Uri.fromParts("mailto", "support@mail.example", null));

        // setType clears any data URI already on the Intent, so the chooser matches by the
        // text/rfc822 type and the address travels in EXTRA_EMAIL.
        contactIntent.setType("text/rfc822");
        contactIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        contactIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_contact_subject));
        contactIntent.putExtra(Intent.EXTRA_TEXT, emailContent);
        Intent mailer = Intent.createChooser(contactIntent, getString(R.string.email_contact_dialog_chooser));

        if (!MyStartActivity(mailer)) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns a missing handler into false instead of an ActivityNotFoundException; any other
     * exception still propagates.
     */
    private boolean MyStartActivity(Intent aIntent) {
        try {
            startActivity(aIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }

    }

    /**
     * Reached through the static handler, so the activity may have finished or been destroyed
     * since the message was queued; in both cases it returns without building the popup.
     */
    private void showPopupLevelSelector(final Activity activity) {

        if (activity.isFinishing()) return;

        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older versions rely on the
        // isFinishing check alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
            return;

        LayoutInflater inflater = LayoutInflater.from(activity);
        final View popupView = inflater.inflate(R.layout.popup_level_select, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                getResources().getDimensionPixelSize(R.dimen.popup_level_select_width),
                getResources().getDimensionPixelSize(R.dimen.popup_level_select_height)
        );

        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
        // Not focusable and not closed by outside touches, so it stays until a level is chosen.
        popupWindow.setFocusable(false);

        // The popup appears 3 s later, but the overlay is shown at once. This runnable is not
        // cancelled in onPause, only in onDestroy.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(mMenu, Gravity.CENTER, 0, 0);
            }
        }, 3000);

        mOverlay.setVisibility(View.VISIBLE);

        LevelSelector selector = (LevelSelector) popupView.findViewById(R.id.level_selector);
        // Picking a level stores it, hides the overlay and reloads the statistics before closing
        // the popup, so the header level and counters switch to the new level.
        selector.setListener(new LevelSelector.LevelSelectorListener() {
            @Override
            public void onLevelSelect(String levelId) {
                // deal with pop up click event
                MiscUtils.playButtonClickSound();
                AppSettings.setCurrentLevelId(levelId);
                mOverlay.setVisibility(View.GONE);
                refreshUserStats();
                popupWindow.dismiss();
            }
        });
    }


    private void onButtonLessonClicked() {
        MiscUtils.playButtonClickSound();
        Intent intent = new Intent(this, LessonListActivity.class);
        startActivity(intent);
    }


    private void onButtonThemeClicked() {
        MiscUtils.playButtonClickSound();
        Intent intent = new Intent(this, ThemeActivity.class);
        startActivity(intent);
    }

    /**
     * Sets the name on every call. Without a header or a current level, it stops before the
     * progress dialog and the service call. On success the three counters are filled; on failure
     * the dialog closes, a toast and a log entry appear, and checkConnectivity may show the
     * offline popup.
     */
    private void refreshUserStats() {
        String name = AppSettings.getUserName();
        mTextName.setText(name);

        if (mHeaderLevel == null || Level.getCurrentLevel() == null) return;

        mHeaderLevel.setLevel(Level.getCurrentLevel().getLevelNumber());

        // Indeterminate dialog that blocks the screen; each call replaces mProgress, and both
        // callbacks dismiss it.
        mProgress = ProgressDialog.show(this, getResources().getString(R.string.processing), getResources().getString(R.string.please_wait), true);

        ServiceManager.getInstance().getCurrentMonthLessonStatMobile(AppSettings.getUserId(), Level.getCurrentLevel().getId(), new Callback<GetCurrentMonthLessonStatMobileResult>() {
            @Override
            public void success(GetCurrentMonthLessonStatMobileResult getCurrentMonthLessonStatMobileResult, Response response) {
                // Concatenating with "" turns the numbers into text; passing an int to setText
                // would be read as a string resource id.
                mTextLessonToDo.setText("" + getCurrentMonthLessonStatMobileResult.level.targetCurrentMonth);
                mTextLessonCompleted.setText("" + getCurrentMonthLessonStatMobileResult.level.completedCurrentMonth);
                mTextScore.setText("" + getCurrentMonthLessonStatMobileResult.level.totalScore);
                mProgress.dismiss();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                mProgress.dismiss();
                Toast.makeText(HomeActivity.this, "Failed to fetch data", Toast.LENGTH_LONG).show();
                EBLog.e(TAG, retrofitError.getMessage());
                // If the device is offline, this starts the base class's polling, and once the
                // network is back onResumeConnectivity below calls this method again.
                checkConnectivity();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }

        // A null object matches every message with this code, so any selector request still queued
        // is dropped on leaving; the delayed runnable on handler is not touched here.
        mHandler.removeMessages(MSG_SHOW_LEVEL_SELECTOR, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A level selector still waiting to appear must not show on a destroyed window.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here covers the first display and each return from the profile, FAQ, theme
        // and lesson screens.
        refreshUserStats();
    }

    @Override
    protected void onResumeConnectivity() {
        super.onResumeConnectivity();
        // Called by the base class's polling once the network is back, to retry the statistics
        // fetch that failed.
        refreshUserStats();
    }
}
