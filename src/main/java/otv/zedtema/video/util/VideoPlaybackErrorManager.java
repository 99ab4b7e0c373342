/*
 * Picks between two string resources by whether a stream URL exists at all; any non-null URL, the
 * empty string included, gets the generic playback error.
 */
package otv.zedtema.video.util;

import android.content.Context;

import otv.zedtema.video.R;

/**
 * Builds the message shown when a stream cannot be played: a channel that has no stream URL, or a
 * URL that could not be played.
 */
public class VideoPlaybackErrorManager {

    private final Context context;

    public VideoPlaybackErrorManager(Context context) {
        this.context = context;
    }

    public String getErrorMessage(String url) {
        return context.getString(url == null ? R.string.error_video_no_stream : R.string.error_video);
    }
}
