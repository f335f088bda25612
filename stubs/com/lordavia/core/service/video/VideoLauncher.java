/*
 * Stand-in for the maker's help-video service, which can't be had: it opens the video on YouTube
 * in whatever app views such links.
 */
package com.lordavia.core.service.video;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class VideoLauncher {

    public static void play(Activity activity, String videoId) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
    }
}
