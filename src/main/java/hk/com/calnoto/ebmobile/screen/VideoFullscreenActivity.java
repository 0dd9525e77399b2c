/*
 * Plays the video at the URL given in the intent, full screen with a media controller, starting at
 * the given position. A loading dialog stays up until the player is prepared; on any playback
 * error the dialog closes and the activity finishes. Playback is paused in onPause and released in
 * onStop.
 */
package hk.com.calnoto.ebmobile.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.utils.EBLog;

/**
 * This class display a VideoView.
 * It only play when called this class and stop when onPause. (onResume will not trigger the play again)
 *
 */
public class VideoFullscreenActivity extends Activity {

	/**
	 * Callers put the video URL under this key and an optional start position under
	 * INTENT_VIDEO_POS.
	 */
	public static final String INTENT_VIDEO = "video-url";
	public static final String INTENT_VIDEO_POS = "video-pos";

	private VideoView mPlayer;

	ProgressDialog progress;

	private static final int SYSTEM_UI_FLAG_FULLSCREEN = 4;
	private static final int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = 1024;
	private static final int SYSTEM_UI_FLAG_LAYOUT_STABLE = 256;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_fullscreen);

		hideSystemBar();

		String videoUrl = getIntent().getStringExtra(INTENT_VIDEO);
		// Without the extra, the position is 0 and the video starts from the beginning.
		int videoPos = getIntent().getIntExtra(INTENT_VIDEO_POS, 0);

		progress = ProgressDialog.show(this, null, getResources().getText(R.string.loading), true);

		EBLog.d(getClass().getSimpleName(), "Request playing " + videoUrl);

		mPlayer = (VideoView) findViewById(R.id.view_video);
		MediaController controller = new MediaController(this);
		controller.setAnchorView(mPlayer);
		mPlayer.setMediaController(controller);
		mPlayer.setVideoURI(Uri.parse(videoUrl));
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				progress.dismiss();
				finish();
				// Returning true ends the error here, so VideoView shows no error dialog on the
				// finishing activity.
				return true;
			}
		});

		mPlayer.setMediaController(controller);

		// The loading dialog is closed only here or in the error listener, so it stays up while
		// the stream buffers.
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				progress.dismiss();
			}
		});
		// VideoView keeps a seek requested before the media is prepared and applies it once it is,
		// so seeking and starting right after setting the URI is allowed.
		mPlayer.seekTo(videoPos);
		mPlayer.start();

	}

	private void hideSystemBar() {
		// Below API level 16 no flags are set, so the system bars stay visible.
		if(Build.VERSION.SDK_INT >= 16) {
			// the extra 1 requests low profile mode
			getWindow().getDecorView().setSystemUiVisibility( SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_FULLSCREEN | 1);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPlayer.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// stopPlayback releases the media player.
		mPlayer.stopPlayback();
	}

}
