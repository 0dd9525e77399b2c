/*
 * Tests ServiceManager's file downloads against the stub server. A request for a URL that is
 * already downloading returns the running task. A stopped task is forgotten at once, and a later
 * request resumes from the bytes already on disk. When the server sends a whole file instead of
 * the requested range, the partial file is replaced. The Listener blocks the download thread
 * inside its start callback, so a test can stop a task part way through.
 */
package hk.com.calnoto.ebmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import hk.com.calnoto.ebmobile.manager.ServiceManager;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class DownloadTest extends AppTestCase {
    private static final String URL = SERVER + "/lms/course/eb/home_reading/course/sound.wav";

    /** Records the callbacks; the first start waits for the latch. */
    private static class Listener implements ServiceManager.FileDownloadListener {
        /**
         * The latch's count is the number of countDown calls the first start callback waits for;
         * with 0 it does not block.
         */
        final CountDownLatch hold;
        /**
         * A start progress of −1 means the start callback has not run yet, because real progress
         * is never negative.
         */
        volatile float startProgress = -1, progress;
        volatile int bytes, stops;
        volatile boolean finished;

        Listener(int holds) {
            hold = new CountDownLatch(holds);
        }

        @Override public void fileStartDownload(float progress, int bytes) {
            this.bytes = bytes;
            startProgress = progress;
            try {
                // Blocking here holds the download thread after it has begun, which gives the test
                // a window to stop the task.
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        @Override public void fileDownloadUpdateProgress(float progress) { this.progress = progress; }
        @Override public void fileStopDownload() { stops++; }
        @Override public void fileFinishDownload() { finished = true; }
    }

    @Test
    public void downloadStopsAndResumesFromTheBytesOnDisk() throws Exception {
        byte[] original = Files.readAllBytes(Paths.get(
                new File(System.getProperty("user.dir")).getAbsolutePath(), "stubs/server/data/media/sound.wav"));
        File file = File.createTempFile("sound", ".wav");
        // Only the unique name is kept, so the first download starts with no file on disk.
        file.delete();
        ServiceManager manager = ServiceManager.getInstance();

        Listener first = new Listener(1);
        ServiceManager.DownloadFileTask task = manager.requestDownloadFile(URL, file, first);
        waitFor(() -> first.startProgress >= 0);
        // With no bytes on disk, the first download starts at progress 0.
        assertEquals(0f, first.startProgress, 0f);
        // The start callback reports the full size of the server file.
        assertEquals(original.length, first.bytes);
        // A second request for the same URL while it is running returns the existing task and
        // ignores the new listener and its arguments.
        assertSame(task, manager.requestDownloadFile(URL, file, new Listener(0)));
        assertSame(task, manager.getTaskIfExisted(URL));

        manager.stopDownloadTask(task);
        // The thread is released only after the stop, so the task cannot finish before it sees the
        // stop.
        first.hold.countDown();
        // The task is removed from the lookup as soon as stopDownloadTask returns, before the
        // thread has finished.
        assertNull(manager.getTaskIfExisted(URL));
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(first.stops > 0 && !first.finished);
        long kept = file.length();
        // The stopped download leaves a partial file: some bytes, but fewer than the whole.
        assertTrue(kept > 0 && kept < original.length);

        Listener second = new Listener(0);
        manager.requestDownloadFile(URL, file, second);
        waitFor(() -> second.finished && second.progress == 100f && manager.getTaskIfExisted(URL) == null);
        // The resumed download's start progress is the share already on disk; for example, 1000 of
        // 4000 bytes kept gives 25.
        assertEquals(kept * 100f / original.length, second.startProgress, 0.001f);
        // The byte count is still the full file size, not the remaining bytes.
        assertEquals(original.length, second.bytes);
        // The finished file matches the source byte for byte, so the resumed part was appended in
        // the right place.
        assertArrayEquals(original, Files.readAllBytes(file.toPath()));
        assertEquals(0, second.stops);
    }

    @Test
    public void aTaskStoppedBeforeItRunsIsForgottenAndAWholeReplyReplacesThePartialFile() throws Exception {
        String lessonFile = SERVER + "/lms/course/eb/home_reading/course/course_app.exml";
        List<Runnable> queued = new ArrayList<>();
        // Tasks are queued instead of run, so the first task can be stopped before it ever
        // executes.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ServiceManager manager = ServiceManager.getInstance();
        File file = File.createTempFile("course_app", ".exml");

        ServiceManager.DownloadFileTask stopped = manager.requestDownloadFile(lessonFile, file, null);
        manager.stopDownloadTask(stopped);
        // A task stopped before it runs is also forgotten at once.
        assertNull(manager.getTaskIfExisted(lessonFile));

        // Three bytes are on disk; the server sends the lesson file whole, whatever the range.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Listener listener = new Listener(0);
        // The new request creates a new task; the stopped one is not reused.
        assertNotSame(stopped, manager.requestDownloadFile(lessonFile, file, listener));
        // Running the queue executes both tasks, including the one that was stopped.
        queued.forEach(Runnable::run);
        waitFor(() -> listener.finished);
        // The file ends up identical to the server copy, so the three old bytes were replaced and
        // not kept in front of the data.
        assertArrayEquals(new URL(lessonFile).openStream().readAllBytes(), Files.readAllBytes(file.toPath()));
    }
}
