/*
 * Builds a vertical list of video players inside a given ScrollView, one player per listening in a
 * lesson group's passage. The constructor adds an empty LinearLayout to the scroll view.
 * bindLessonData then stores the group and its parent lesson and calls render, which clears that
 * layout and adds a player for each listening, choosing how to set its source from the listening's
 * type. YouTube sources are resolved on a background AsyncTask, and pause stops every player
 * currently in the list.
 */
package hk.com.calnoto.ebmobile.controls;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.service.LessonDataResult;
import hk.com.calnoto.ebmobile.utils.EBLog;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import java.net.MalformedURLException;

public class LessonListening  {

    private static final String TAG = "LessonListening";

    private static final int MSG_LOAD_YOUTUBE = 100;
	private Context 						mContext;
	private LinearLayout 					mRootView;
	private LessonDataResult 				mData;
    private ScrollView                      mScrollView;
	private LessonDataResult.Group 			mGroupData;

    /**
     * Only the direct children of the root layout are walked. render adds nothing to that layout
     * except VideoPlayer views.
     */
    public void pause() {
        for(int i = 0; i < mRootView.getChildCount(); i++) {
            View child = mRootView.getChildAt(i);
            if(child instanceof VideoPlayer) {
                VideoPlayer player = (VideoPlayer)child;
                player.pause();
            }
        }
    }

	/**
	 * A ScrollView accepts a single direct child, so the scroll view passed in must have no child
	 * yet when initLayout adds the root layout.
	 */
	public LessonListening(ScrollView scrollview, Context context) {
		super();
		mContext = context;
        mScrollView = scrollview;
		initLayout();
	}

    private void initLayout() {
        mRootView = new LinearLayout(mContext);
        mRootView.setOrientation(LinearLayout.VERTICAL);
        mScrollView.addView(mRootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
	
	public void bindLessonData(LessonDataResult.Group data, LessonDataResult parent) {
		mData = parent;
		mGroupData = data;
		render();
	}

    /**
     * Carries a player and its raw YouTube source from render into the task, since an AsyncTask
     * receives its input as one parameter array.
     */
    private class LoadYouTubData {
        public VideoPlayer player;
        public String youtubeId;
    }

    private class LoadYoutubeAsyncTask extends AsyncTask<LoadYouTubData, Void, Void> {
        LoadYouTubData data;
        String videoUrl;
        ProgressDialog progressDialog;
        @Override
        protected Void doInBackground(LoadYouTubData... params) {
            try {
                // On failure videoUrl stays null and onPostExecute gives the player the id instead,
                // to be played outside the app.
                data = params[0];
                // This runs off the UI thread, so the network lookup happens here. Only
                // onPostExecute, back on the UI thread, touches the player.
                videoUrl = MiscUtils.getUrlVideoRTSPByIdv3(data.youtubeId);
                EBLog.e("Video url for playing=========>>>>>", videoUrl);
            } catch (Exception e) {
                EBLog.e("Login Soap Calling in Exception", e.toString());
            }

            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each YouTube listening opens its own blocking loading dialog on top of the one from
            // render. It is dismissed in onPostExecute whether the lookup succeeded or not.
            progressDialog = ProgressDialog.show(mContext, null, mContext.getResources().getText(R.string.loading), true);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The second argument is true only for a resolved URL. If the lookup throws, videoUrl
            // stays null and the call becomes setUrl(source, false). The extracted YouTube id is
            // set in both cases.
            data.player.setUrl(videoUrl != null ? videoUrl : data.youtubeId, videoUrl != null);
            try {
                data.player.setYouTubeVideoId(MiscUtils.extractYoutubeId(data.youtubeId));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Clears and rebuilds all players. The dialog closes when a player reports its first load, or
     * on Back, as for a group with no listenings or a video that never loads.
     */
    private void render() {
    	mRootView.removeAllViews();
        EBLog.d(TAG, "VIEW width="+mScrollView.getWidth()+" height="+mScrollView.getHeight());
        // The last two arguments make the dialog indeterminate and cancelable. Every player shares
        // this one dialog, and the isShowing check means only the first player's report dismisses
        // it.
        final ProgressDialog progress = ProgressDialog.show(mContext, mContext.getResources()
        		.getString(R.string.processing), mContext.getResources().getString(R.string.please_wait), true, true);
        // A null listenings list is treated like an empty one. The null check is repeated on every
        // pass of the loop.
        for(int i = 0; mGroupData.passage.listenings != null && i < mGroupData.passage.listenings.size(); i++) {

        	LessonDataResult.Listening listening = mGroupData.passage.listenings.get(i);
            VideoPlayer player = new VideoPlayer(mContext);
            player.setListener(new VideoPlayer.VideoPlayerListener() {
                @Override
                public void onLoadVideoFinished() {
                	if(progress.isShowing())
                		progress.dismiss();
                }
            });

            // "video" and "mvideo" sources are paths under the lesson's root URL, and "mvideo"
            // also gets ".mp4" appended, so source "clip1" becomes root URL plus "clip1.mp4".
            // "link" is used as given. A listening with any other type still gets a player, but no
            // URL is set on it.
            if (listening.type.equals("youtube")) {
                LoadYouTubData data = new LoadYouTubData();
                data.player = player;
                data.youtubeId = listening.source;
                new LoadYoutubeAsyncTask().execute(data);

            } else if (listening.type.equals("video")) {
                player.setUrl(mData.getRootUrl() + listening.source, false);
            } else if(listening.type.equals("mvideo")){
                player.setUrl(mData.getRootUrl() + listening.source + ".mp4", false);
            } else if(listening.type.equals("link")){
                player.setUrl(listening.source, false);
            }
            // Players are added in listening order straight away, before any YouTube task
            // finishes. Each task later fills in the URL of the player it was given.
            mRootView.addView(player);
        }
    }
	
}
