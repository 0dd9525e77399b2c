/*
 * Small replacement for the two calls the app makes of the video player library's intent helper
 * (the library is not served by any package registry): a play intent for a video id, and whether an
 * installed app can handle it.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class YouTubeIntents {

    public static Intent createPlayVideoIntent(Context context, String videoId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
    }

    public static boolean canResolvePlayVideoIntent(Context context) {
        return !context.getPackageManager()
                .queryIntentActivities(createPlayVideoIntent(context, ""), 0).isEmpty();
    }
}
