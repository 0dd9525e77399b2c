/*
 * Builds each custom control inside a plain Activity and checks what it shows and how it reacts.
 * First, user 9001's data tree and profile are loaded, because several controls read DataManager
 * as soon as they are built. Controls that need window or layout behaviour (popups, the pager, the
 * video player, the image) are added to a vertical root layout. Clicks are simulated directly, and
 * the screens they start are read from the Activity's shadow.
 */
package hk.com.calnoto.ebmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import bolts.Task;

import hk.com.calnoto.ebmobile.controls.EBViewPager;
import hk.com.calnoto.ebmobile.controls.FlowLayout;
import hk.com.calnoto.ebmobile.controls.HeaderUserStats;
import hk.com.calnoto.ebmobile.controls.LessonImage;
import hk.com.calnoto.ebmobile.controls.LessonProgress;
import hk.com.calnoto.ebmobile.controls.LevelSelector;
import hk.com.calnoto.ebmobile.controls.MenuHeader;
import hk.com.calnoto.ebmobile.controls.MenuHeaderV2;
import hk.com.calnoto.ebmobile.controls.ModuleLessonListItem;
import hk.com.calnoto.ebmobile.controls.ModuleListItem;
import hk.com.calnoto.ebmobile.controls.SingleTabHeader;
import hk.com.calnoto.ebmobile.controls.ThemeGroupHeader;
import hk.com.calnoto.ebmobile.controls.TwinHeader;
import hk.com.calnoto.ebmobile.controls.VideoPlayer;
import hk.com.calnoto.ebmobile.controls.question.MenuHeaderLevel;
import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.model.Module;
import hk.com.calnoto.ebmobile.model.Theme;
import hk.com.calnoto.ebmobile.screen.ProfileActivity;
import hk.com.calnoto.ebmobile.screen.VideoFullscreenActivity;
import hk.com.calnoto.ebmobile.service.LessonDataResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ControlsTest extends AppTestCase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static PopupWindow latestPopup() {
        // Only the most recently opened popup is returned, so it must be read right after the
        // click that opened it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void everyControlInflatesAndShowsItsData() throws Exception {
        AppSettings.setUserId("9001", false);
        AppSettings.setCurrentLevelId("1001");
        // Both loads start at once and the test waits for both together, because the header, group
        // and module controls below show their data as soon as they are created.
        Task<Void> tree = DataManager.getInstance().reloadDataAsync(), profile = DataManager.getInstance().reloadUserProfile();
        waitFor(() -> tree.isCompleted() && profile.isCompleted());
        // setup() takes the Activity through to visible, which popups need before they can be
        // shown.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);

        // MenuHeader: side menu, logout confirmation, profile
        MenuHeader menu = new MenuHeader(activity);
        root.addView(menu);
        boolean[] logout = {false};
        menu.setListener(new MenuHeader.MenuHeaderListener() {
            @Override public void onMenuHeaderBackButtonClicked() { }
            @Override public void onMenuHeaderExpandButtonClicked() { }
            @Override public void onRequestLogout() { logout[0] = true; }
        });
        menu.findViewById(R.id.button_menu_expand).performClick();
        PopupWindow side = latestPopup();
        // The expand button stays activated while the side menu is open.
        assertTrue(side.isShowing() && menu.findViewById(R.id.button_menu_expand).isActivated());
        // Choosing logout closes the side menu and opens a separate confirmation popup; the
        // listener fires only after Yes is pressed.
        side.getContentView().findViewById(R.id.side_menu_logout).performClick();
        assertFalse(side.isShowing());
        PopupWindow confirm = latestPopup();
        confirm.getContentView().findViewById(R.id.button_yes).performClick();
        assertTrue(logout[0] && !confirm.isShowing());
        menu.findViewById(R.id.button_menu_expand).performClick();
        // The side menu is opened again because the logout step closed it.
        latestPopup().getContentView().findViewById(R.id.side_menu_profile).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        MenuHeaderV2 menu2 = new MenuHeaderV2(activity);
        menu2.setMenuTitle("THEMES");
        assertEquals("THEMES", text(menu2, R.id.menu_title));
        MenuHeaderLevel level = new MenuHeaderLevel(activity);
        level.setLevel(0);
        // Level 0 is shown as "FL"; other levels show their number.
        assertEquals("FL", text(level, R.id.text_header_level));
        level.setLevel(3);
        assertEquals("3", text(level, R.id.text_header_level));
        TwinHeader twin = new TwinHeader(activity);
        twin.setTextTab1("Themes");
        twin.setTextTab2("Lessons");
        twin.setFocusedTab(1);
        assertEquals("Lessons", text(twin, R.id.text_menu_tab_2));
        // The focused tab is the one drawn in cyan.
        assertEquals(activity.getColor(R.color.cyan), ((TextView) twin.findViewById(R.id.text_menu_tab_2)).getCurrentTextColor());
        // After a configuration change the tab still shows its text.
        twin.dispatchConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals("Lessons", text(twin, R.id.text_menu_tab_2));
        SingleTabHeader single = new SingleTabHeader(activity);
        single.setTextTitle("Lessons");
        assertEquals("Lessons", text(single, R.id.text_single_tab_title));

        HeaderUserStats stats = new HeaderUserStats(activity);
        assertEquals("1", text(stats, R.id.text_header_level));
        assertEquals("Amy Chan", text(stats, R.id.text_header_name));
        // The lesson counts are padded to two digits, so 6 reads "06".
        assertEquals("06", text(stats, R.id.text_header_lesson_to_do));
        assertEquals("01", text(stats, R.id.text_header_lesson_completed));

        ThemeGroupHeader group = new ThemeGroupHeader(activity);
        group.setTheme((Theme) DataManager.getInstance().getObjectById("2001"));
        assertEquals("Home", text(group, R.id.text_header_name));

        // ModuleListItem: lesson cells, expanded layout, cell clicks
        ModuleListItem item = new ModuleListItem(activity);
        item.setModule((Module) DataManager.getInstance().getObjectById("3001"));
        List<ModuleLessonListItem> clicked = new ArrayList<>();
        item.setOnClickListener((ModuleListItem.OnLessonItemClickListener) clicked::add);
        assertEquals("My Home", text(item, R.id.text_name));
        assertEquals("Completed", text(item, R.id.text_lesson_writing_status));
        assertEquals("50%", text(item, R.id.text_lesson_writing_score));
        assertEquals("Incompleted", text(item, R.id.text_lesson_reading_status));
        assertEquals(View.VISIBLE, item.findViewById(R.id.image_listening_pick).getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.image_speaking_pick).getVisibility());
        // The collapsed height is recorded before the tap, so the expansion can be measured
        // against it.
        int collapsed = item.findViewById(R.id.view_reading).getLayoutParams().height;
        item.findViewById(R.id.text_name).performClick();
        assertTrue(item.findViewById(R.id.view_reading).getLayoutParams().height > collapsed);
        assertEquals("100%", text(item, R.id.text_lesson_speaking_score));
        item.findViewById(R.id.view_reading).performClick();
        // Tapping the reading cell reports the cell, whose lesson is 4002.
        assertEquals("4002", clicked.get(0).getLesson().getId());

        LessonProgress progress = new LessonProgress(activity);
        progress.setTotalQuestions(4);
        assertEquals(4, progress.getTotalQuestions());
        // Four questions give seven children in the progress row, that is 2 × 4 − 1.
        assertEquals(7, ((ViewGroup) progress.findViewById(R.id.view_quest_progress)).getChildCount());

        // LevelSelector: amy's three levels, L01 current; a tap reports the level's id
        LevelSelector selector = new LevelSelector(activity);
        String[] chosen = {null};
        selector.setListener(id -> chosen[0] = id);
        // The user has three levels, so cells up to 3 accept taps and cell 4 does not.
        assertTrue(selector.findViewById(R.id.view_level_3).isClickable());
        assertFalse(selector.findViewById(R.id.view_level_4).isClickable());
        selector.findViewById(R.id.view_level_2).performClick();
        // The listener gets the level's id, not its position: cell 2 reports "1002".
        assertEquals("1002", chosen[0]);

        // EBViewPager with swipe switched off
        EBViewPager pager = new EBViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 2; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(activity);
                container.addView(page);
                return page;
            }
        });
        // The pager is given a 400 × 100 size so the touch point below falls inside it.
        root.addView(pager, new LinearLayout.LayoutParams(400, 100));
        pager.setIsEnableSwipe(false);
        long now = SystemClock.uptimeMillis();
        // The down event at (300, 50) lies inside the pager's bounds.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 50, 0);
        // With swipe off, the pager neither intercepts nor handles the event.
        assertFalse(pager.onInterceptTouchEvent(down) || pager.onTouchEvent(down));
        pager.setIsEnableSwipe(true);
        // With swipe turned back on, the same down event is handled.
        assertTrue(pager.onTouchEvent(down));

        // VideoPlayer: plays a known format inline, opens fullscreen with the URL
        VideoPlayer video = new VideoPlayer(activity);
        root.addView(video);
        String url = SERVER + "/lms/course/eb/home_listening/course/clip.mp4";
        video.setUrl(url, false);
        video.setVideoName("Around the House");
        assertEquals("Around the House", text(video, R.id.text_video_name));
        video.findViewById(R.id.button_video_play).performClick();
        // The play button hides once playback starts.
        assertEquals(View.GONE, video.findViewById(R.id.button_video_play).getVisibility());
        video.findViewById(R.id.button_video_fullscreen).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoFullscreenActivity.class.getName(), full.getComponent().getClassName());
        // The fullscreen screen receives the same URL under the "video-url" extra.
        assertEquals(url, full.getStringExtra("video-url"));

        // FlowLayout: left to right, wrapping to a new line
        FlowLayout flow = new FlowLayout(activity);
        // Three 40 × 20 children go into a row that is exactly 100 wide.
        for (int i = 0; i < 3; i++) flow.addView(new View(activity), new FlowLayout.LayoutParams(40, 20));
        flow.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 100, flow.getMeasuredHeight());
        // The first two children fill 0–40 and 40–80; the third would end at 120, past 100, so it
        // wraps to a second row, which makes the total height 20 + 20 = 40.
        assertEquals(40, flow.getMeasuredHeight());
        assertEquals(40, flow.getChildAt(1).getLeft());
        assertEquals(0, flow.getChildAt(1).getTop());
        assertEquals(0, flow.getChildAt(2).getLeft());
        assertEquals(20, flow.getChildAt(2).getTop());

        // LessonImage: the lesson's root URL + picture, through Picasso
        LessonDataResult lesson = new LessonDataResult();
        lesson.setRootUrl(SERVER + "/lms/course/eb/home_reading/course/");
        LessonDataResult.Image picture = new LessonDataResult.Image();
        picture.name = "picture.png";
        LessonImage image = new LessonImage(activity);
        root.addView(image);
        // The image URL is the lesson's root URL followed by the picture's name.
        image.bindData(picture, lesson);
        // Picasso hands results over in batches after a delay on its own looper: move the clock on
        waitFor(() -> {
            SystemClock.sleep(100);
            return image.getDrawable() instanceof BitmapDrawable;
        });
        // The bitmap is 64 pixels wide, so the image was loaded from the server and is not a
        // placeholder.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}
