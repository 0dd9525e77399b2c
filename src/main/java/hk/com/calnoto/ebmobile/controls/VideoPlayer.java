/*
 * Inline video panel that sizes itself to the space between menu and footer and either plays a URL
 * in a VideoView or hands it to an outside app. setUrl decides the path: direct-display URLs and
 * .mp4/.mpg/.3gp URLs are loaded into the VideoView, and anything else marks the player
 * unplayable. A load error also marks it unplayable, after which the play button opens YouTube
 * when an id was given, or otherwise the raw URL, externally. The listener hears when loading ends
 * in each of these cases, and the fullscreen button passes the URL and playback position to a
 * separate activity.
 */
package hk.com.calnoto.ebmobile.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeIntents;

import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.screen.VideoFullscreenActivity;
import hk.com.calnoto.ebmobile.utils.EBLog;

public class VideoPlayer extends FrameLayout {
    private static final String TAG = "VideoPlayer";

    private Context mContext;
    private VideoView mVideoView;
    private View mButtonPlay;
    private ImageView mButtonToggleSub;
    private ImageView mButtonFullscreen;
    private TextView mTextSub;
    private TextView mTextVideoName;
    private View mViewSub;
    /**
     * Source URL after setUrl's .flv rewrite; it is the fallback target for the play button and is
     * required for fullscreen.
     */
    private String mUrl;
    /**
     * When set, player errors are treated as handled and the play button sends the user to YouTube
     * instead of playing locally.
     */
    private String mYouTubeId;
    /**
     * Starts true; the shown code only ever sets it false (on a player error or an unrecognised
     * URL), so once cleared, the play button hands off to an external app for the rest of this
     * instance's life.
     */
    private boolean isPlayable = true;
    private VideoPlayerListener mListener;

    /**
     * Notified when a load ends, whether the video prepared, failed, or was judged unplayable by
     * setUrl.
     */
    public interface VideoPlayerListener {
        void onLoadVideoFinished();
    }

    public VideoPlayer(Context context) {
        super(context);
        mContext = context;

        initLayout();
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        initLayout();
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        initLayout();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VideoPlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;

        initLayout();
    }

    public void setListener(VideoPlayerListener listener) {
        mListener = listener;
    }

    private void initLayout() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(R.layout.view_video_player, this, true);

        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        int menuHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.menu_height);
        int footerHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.footer_bar_height);
        // Height left for the player is the screen minus the menu bar and 1.7 footer bars. With a
        // 1920 px screen, a 150 px menu and a 100 px footer this is 1920 - 150 - 170 = 1600,
        // rounded to an int below.
        float displayHeight = screenHeight - menuHeight - footerHeight * 1.7f;
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(displayHeight));
        this.setLayoutParams(params);

        mVideoView = (VideoView)this.findViewById(R.id.view_video);
        mButtonPlay = this.findViewById(R.id.button_video_play);
        mButtonToggleSub = (ImageView) this.findViewById(R.id.button_video_toggle_sub);
        mButtonFullscreen = (ImageView) this.findViewById(R.id.button_video_fullscreen);
        mTextSub = (TextView)this.findViewById(R.id.text_video_sub);
        mTextVideoName = (TextView)this.findViewById(R.id.text_video_name);
        mViewSub = this.findViewById(R.id.view_video_sub);

        // The MediaController supplies the standard play/pause/seek bar, anchored to the video
        // view.
        MediaController mediaController = new MediaController(mContext);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                isPlayable = false;
                if (mListener != null) {
                    mListener.onLoadVideoFinished();
                }
                // Returning true tells VideoView the error is handled, so its own error dialog is
                // skipped only when a YouTube fallback exists.
                return mYouTubeId != null;
            }
        });

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mListener != null) {
                    mListener.onLoadVideoFinished();
                }
            }
        });

        mButtonPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonPlayClicked();
            }
        });

        mButtonFullscreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonFullscreenClicked();
            }
        });

        mButtonToggleSub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonToggleSubClicked();
            }
        });
    }

    private void onButtonToggleSubClicked() {
        // Only GONE counts as hidden, so VISIBLE or INVISIBLE both lead to hiding the subtitle
        // panel. The icon shows the action the next tap will perform.
        if (mViewSub.getVisibility() == View.GONE) {
            mViewSub.setVisibility(View.VISIBLE);
            // Show Hide button
            mButtonToggleSub.setImageResource(R.drawable.button_video_hide_sub);
        } else {
            mViewSub.setVisibility(View.GONE);
            // Show Show button
            mButtonToggleSub.setImageResource(R.drawable.button_video_show_sub);
        }
    }

    private void onButtonFullscreenClicked() {
        // There is nothing to hand over without a URL, so the tap is ignored when setUrl was never
        // called or was given an empty string.
        if (mUrl == null || mUrl.isEmpty()) {
            return;
        }
        Intent intent = new Intent(mContext, VideoFullscreenActivity.class);
        intent.putExtra("video-url", mUrl);
        // The current position in milliseconds lets the fullscreen screen resume from the same
        // point.
        intent.putExtra("video-pos", mVideoView.getCurrentPosition());

        mContext.startActivity(intent);

        // Local playback stops after launching, so the two players do not run at once.
        mVideoView.stopPlayback();
    }

    public void setYouTubeVideoId(String videoId) {
        mYouTubeId = videoId;
    }

    private void onButtonPlayClicked() {
        // After an error or an unrecognised format, the YouTube app is used if it can handle the
        // intent, else the YouTube watch page opens in any viewer. With no YouTube id, the raw URL
        // goes to whatever app handles ACTION_VIEW.
        if (!isPlayable) {
            if (mYouTubeId != null) {
                if (YouTubeIntents.canResolvePlayVideoIntent(mContext)) {
                    mContext.startActivity(YouTubeIntents.createPlayVideoIntent(mContext, mYouTubeId));
                } else {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.youtube.com/watch?v=" + mYouTubeId)));
                }
            } else {
                Uri path = Uri.parse(mUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, path);
                mContext.startActivity(intent);
            }
        } else {
            // If the view reports it cannot seek forward, the video is rewound to the start before
            // playing.
            if (!mVideoView.canSeekForward()) {
                mVideoView.seekTo(0);
            }

            mVideoView.start();
            // The overlay play button hides once playback starts; nothing in the shown code shows
            // it again.
            mButtonPlay.setVisibility(View.GONE);
        }
    }

    public void setVideoSub(String sub) {
        mTextSub.setText(sub);
    }

    public void setVideoName(String name) {
        mTextVideoName.setText(name);
    }

    /**
     * url must be non-null, since endsWith is called on it. A URL ending in flv has every .flv
     * turned into .mp4, so clip.flv becomes clip.mp4 and is then played directly.
     */
    public void setUrl(String url, boolean directDisplay) {
        EBLog.d(TAG, "Video setUrl = " + url);
        mUrl = url;
        if (mUrl.endsWith("flv"))
            mUrl = mUrl.replace(".flv", ".mp4");

        // 3 ways of displaying video
        // 1. directDisplay: just load the exact URL
        // 2. recognize known formats (.mp4, .mpg, .3gp): give them playability
        // 3. other formats: render it as an image with play button, let system handle it

        if (directDisplay || mUrl.endsWith(".mp4") || mUrl.endsWith(".mpg") || mUrl.endsWith(".3gp")) {
            Uri videoUri = Uri.parse(mUrl);
            mVideoView.setVideoURI(videoUri);
            // Replaces the prepared listener set in initLayout with one that sends the same
            // notification.
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    if (mListener != null) {
                        mListener.onLoadVideoFinished();
                    }
                }
            });
        } else {
            // Unrecognised formats are not loaded at all, and the listener is told at once so
            // callers get the same completion signal as after a real load.
            isPlayable = false;
            if (mListener != null) {
                mListener.onLoadVideoFinished();
            }
        }
    }

    public void pause() {
        mVideoView.pause();
    }

    public void stop() {
        mVideoView.stopPlayback();
    }
}
