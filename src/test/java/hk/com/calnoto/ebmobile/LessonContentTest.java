/*
 * Drives lesson screens through the shared LessonFlow steps and checks what the content pages
 * show: styled paragraph text, images, sounds, voice recording, inline and fullscreen video, and
 * the waiting dialog of an empty listening group. Most tests open a module's skill screen, tap a
 * skill tile and wait for the questions page, which shows the lesson data has arrived, before
 * looking at the content page's views. Media given to players are caught by recordPlayedMedia, so
 * it is set up first in the test that checks sounds.
 */
package hk.com.calnoto.ebmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import hk.com.calnoto.ebmobile.controls.LessonImage;
import hk.com.calnoto.ebmobile.controls.LessonListening;
import hk.com.calnoto.ebmobile.controls.LessonParagraph;
import hk.com.calnoto.ebmobile.controls.VideoPlayer;
import hk.com.calnoto.ebmobile.screen.LessonActivity;
import hk.com.calnoto.ebmobile.screen.LessonDifficultyActivity;
import hk.com.calnoto.ebmobile.screen.LessonSkillActivity;
import hk.com.calnoto.ebmobile.screen.VideoFullscreenActivity;
import hk.com.calnoto.ebmobile.service.LessonDataResult;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class LessonContentTest extends LessonFlow {
    /**
     * Base URL of the home listening course; the listening tests expect each video URL to be this
     * plus the clip's file name.
     */
    private static final String ROOT = SERVER + "/lms/course/eb/home_listening/course/";

    @Test
    public void readingPageShowsStyledTextImagesSoundAndRecording() throws Exception {
        // Set up before the lesson opens, so every data source a media player is given later in
        // the test lands in this list.
        List<String> played = recordPlayedMedia();
        LessonSkillActivity skill = skill("1001", "2001", "3001");
        skill.findViewById(R.id.view_container_reading).performClick();
        LessonActivity lesson = next(skill, LessonActivity.class);
        // Waiting for the questions page shows the lesson file has been bound; the paragraphs are
        // counted only after it.
        questions(lesson);
        List<LessonParagraph> paragraphs = views(lesson.getWindow().getDecorView(), LessonParagraph.class);
        assertEquals(3, paragraphs.size());

        Spanned letter = (Spanned) ((TextView) paragraphs.get(0).findViewById(R.id.text_paragraph)).getText();
        assertEquals("Dear Grandma, our new flat has three rooms and a balcony with plants.", letter.toString());
        StringBuilder colours = new StringBuilder();
        // Each coloured span is written as its text, an equals sign and its colour as eight hex
        // digits with alpha first, so the text and colour of all three spans are checked in one
        // string.
        for (ForegroundColorSpan span : letter.getSpans(0, letter.length(), ForegroundColorSpan.class))
            colours.append(letter.subSequence(letter.getSpanStart(span), letter.getSpanEnd(span))).append('=')
                    .append(Integer.toHexString(span.getForegroundColor())).append(' ');
        assertEquals("Grandma=ff2e7d32 three=ffc62828 balcony=ff7b1fa2 ", colours.toString());
        // A marker with no closing pair stays as written.
        assertEquals("Grandma ((waves", MiscUtils.parseStyledString("Grandma ((waves").toString());
        // The two-argument form likewise leaves unmatched brace and bracket markers in the text.
        assertEquals("{{Hi} [[a]", MiscUtils.parseStyledString("{{Hi} [[a]", 0).toString());

        LessonImage image = views(lesson.getWindow().getDecorView(), LessonImage.class).get(0);
        // Images load asynchronously, so the clock is ticked on each check until the drawable is
        // set.
        waitFor(() -> { tick(); return image.getDrawable() != null; });

        LessonParagraph withSound = paragraphs.get(2);
        // Only a paragraph with a sound shows its play button; the first paragraph has none.
        assertFalse(paragraphs.get(0).findViewById(R.id.button_sound_play).isShown());
        withSound.findViewById(R.id.button_sound_play).performClick();
        assertTrue(played.contains(SERVER + "/lms/course/eb/home_reading/course/sound.wav"));

        // The take goes to level 1001, lesson 4002, group 0, line 2 (the image is line 1).
        LessonParagraph toRecord = paragraphs.get(1);
        TextView state = toRecord.findViewById(R.id.text_record);
        assertFalse(state.isShown());
        toRecord.findViewById(R.id.button_record).performClick();
        assertEquals(lesson.getString(R.string.recording), state.getText().toString());
        // The test writes a 101-byte file at the path where the take is expected, so a file exists
        // there when pausing ends the take.
        File take = new File(lesson.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath() + "1001/4002/0/2.3gp");
        Files.write(take.toPath(), new byte[101]);
        toRecord.findViewById(R.id.button_pause).performClick();
        assertEquals(lesson.getString(R.string.recorded), state.getText().toString());
        assertTrue(toRecord.findViewById(R.id.button_record).isShown());
        toRecord.findViewById(R.id.button_play).performClick();
        assertTrue(played.contains("file://" + take.getPath()));
        assertNull(ShadowToast.getLatestToast());
        // A second take plays the new file, not the first take's player again.
        toRecord.findViewById(R.id.button_record).performClick();
        Files.write(take.toPath(), new byte[101]);
        toRecord.findViewById(R.id.button_pause).performClick();
        toRecord.findViewById(R.id.button_play).performClick();
        // Exactly two plays of the path, one for each take.
        assertEquals(2, Collections.frequency(played, "file://" + take.getPath()));

        // The content page's forward button moves the pager from the content page, item 0, to the
        // questions page, item 1.
        lesson.findViewById(R.id.button_forward).performClick();
        assertEquals(1, ((ViewPager) lesson.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void turningTheDeviceWhileTheLessonLoadsAndOnceShownKeepsIt() throws Exception {
        // The screen is resumed before its lesson file arrives, so the first recreate happens
        // while it is loading and the data must reach the new instance.
        ActivityController<LessonActivity> screen = lessonBeforeItLoads(R.id.view_container_speaking);
        LessonActivity loading = screen.get();
        screen.recreate();
        String first = question(questions(screen.get()));
        // The screen turned away before its data arrived builds no pages.
        assertNull(((ViewPager) loading.findViewById(R.id.view_pager)).getAdapter());
        // A second turn after the pages are shown must keep the same first question.
        screen.recreate();
        assertEquals(first, question(questions(screen.get())));
        screen.get().findViewById(R.id.button_forward).performClick();
        assertEquals(1, ((ViewPager) screen.get().findViewById(R.id.view_pager)).getCurrentItem());
    }

    /** The listening lesson of My Home, group 0: one player for each of its four items. */
    private LessonActivity listeningPage() throws Exception {
        LessonSkillActivity skill = skill("1001", "2001", "3001");
        skill.findViewById(R.id.view_container_listening).performClick();
        LessonActivity lesson = chooseGroup(next(skill, LessonDifficultyActivity.class), 0);
        // The fourth player's URI is set later than the others, so the wait covers both the player
        // count and that URI.
        waitFor(() -> views(lesson.getWindow().getDecorView(), VideoView.class).size() == 4
                && shadowOf(views(lesson.getWindow().getDecorView(), VideoView.class).get(3)).getVideoURIString() != null);
        return lesson;
    }

    @Test
    public void listeningPageHasOnePlayerPerItemOneUnderAnother() throws Exception {
        LessonActivity lesson = listeningPage();
        // One tick lets layout run so that every player has been measured with a width.
        tick();
        for (VideoPlayer player : views(lesson.getWindow().getDecorView(), VideoPlayer.class))
            assertTrue(player.getWidth() > 0);
        List<VideoView> videos = views(lesson.getWindow().getDecorView(), VideoView.class);
        assertEquals(ROOT + "clip.mp4", shadowOf(videos.get(0)).getVideoURIString());
        assertEquals(ROOT + "clip.mp4", shadowOf(videos.get(1)).getVideoURIString());
        assertEquals(ROOT + "clip.mp4", shadowOf(videos.get(2)).getVideoURIString());
        // The video service's answer for the item's id (read line by line, so it ends with a newline).
        assertEquals(ROOT + "clip.mp4", shadowOf(videos.get(3)).getVideoURIString().trim());
    }

    @Test
    public void listeningGroupWithNoItemsLetsTheWaitBeClosed() throws Exception {
        // A bare activity hosts the control, so the test needs no lesson screen or server data.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LessonDataResult.Group group = new LessonDataResult.Group();
        group.passage = new LessonDataResult.Passage();
        // The group has a passage but no items; binding it shows a waiting dialog, which Back must
        // be able to close.
        new LessonListening(new ScrollView(activity), activity).bindLessonData(group, new LessonDataResult());
        ShadowDialog.getLatestDialog().onBackPressed();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fullscreenButtonPlaysTheVideoFromItsPositionAndClosesOnError() throws Exception {
        LessonActivity lesson = listeningPage();
        VideoView inline = views(lesson.getWindow().getDecorView(), VideoView.class).get(2);
        // The inline position must travel to the fullscreen screen through the INTENT_VIDEO_POS
        // extra.
        inline.seekTo(1500);
        ((View) inline.getParent()).findViewById(R.id.button_video_fullscreen).performClick();

        Intent intent = shadowOf(lesson).peekNextStartedActivity();
        assertEquals(ROOT + "clip.mp4", intent.getStringExtra(VideoFullscreenActivity.INTENT_VIDEO));
        assertEquals(1500, intent.getIntExtra(VideoFullscreenActivity.INTENT_VIDEO_POS, 0));
        // Built from that intent, the fullscreen screen must seek to 1500 ms and start playing
        // with a media controller attached.
        VideoFullscreenActivity fullscreen = next(lesson, VideoFullscreenActivity.class);
        VideoView video = fullscreen.findViewById(R.id.view_video);
        ShadowVideoView player = shadowOf(video);
        assertEquals(ROOT + "clip.mp4", player.getVideoURIString());
        assertEquals(1500, video.getCurrentPosition());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // Read by reflection because VideoView has no getter for its media controller.
        assertNotNull(ReflectionHelpers.getField(video, "mMediaController"));

        // A playback error, raised through the listener the screen set, must close the fullscreen
        // screen.
        player.getOnErrorListener().onError(null, 1, 0);
        assertTrue(fullscreen.isFinishing());
    }
}
