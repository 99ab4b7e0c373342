/*
 * Routes MediaPlayer errors first to PlaybackManager.onPlaybackError, and shows the user a
 * non-cancelable dialog only when the manager declines the error. The dialog's buttons call back
 * into the same manager to retry or close. One counter, errorCount, picks between the retry dialog
 * and the repeat dialog. The owner calls reset to make the retry dialog appear again.
 */
package tv.melnerel.com.video.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;

import otv.zedtema.video.R;

/**
 * The player's MediaPlayer error listener. The player gets each error first and may recover it
 * (by stepping the quality down); an error it cannot recover offers a retry the first time and
 * closes playback the next time, until reset after a stream prepares.
 */
public class PlaybackErrorHandler implements MediaPlayer.OnErrorListener {

    private final Context context;
    private final PlaybackManager playbackManager;
    /**
     * Counts the errors the manager declined since construction or the last reset. Only the value
     * 1 gives the retry button, so a second or third error both get the repeat message.
     */
    private int errorCount;

    public PlaybackErrorHandler(Context context, PlaybackManager playbackManager) {
        this.context = context;
        this.playbackManager = playbackManager;
    }

    public void reset() {
        errorCount = 0;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // A true from the manager means it handled the error, so no dialog shows and the count
        // stays unchanged.
        if (playbackManager.onPlaybackError(mp, what, extra)) {
            return true;
        }
        errorCount++;
        final boolean retry = errorCount == 1;
        DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                playbackManager.closePlayback();
            }
        };
        // Not cancelable, so back or an outside touch cannot dismiss it without a choice. On a
        // repeat error the positive button reuses the close listener, so both buttons end
        // playback.
        new AlertDialog.Builder(context)
                .setTitle(R.string.error_video_dialog_title)
                .setMessage(retry ? R.string.error_video_dialog_message_unknown
                        : R.string.error_video_dialog_message_unknown_repeat)
                .setPositiveButton(android.R.string.ok, retry ? new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        playbackManager.retryPlayback();
                    }
                } : close)
                .setNegativeButton(android.R.string.cancel, close)
                .setCancelable(false)
                .show();
        // Always true, so MediaPlayer treats the error as handled and does not go on to call its
        // OnCompletionListener.
        return true;
    }

    public interface PlaybackManager {

        void retryPlayback();

        void closePlayback();

        boolean onPlaybackError(MediaPlayer mp, int what, int extra);
    }
}
