/*
 * Turns ExoMedia playback errors into escalating steps. The first unrecovered error shows a dialog
 * offering a retry. The second shows a repeat-error dialog after which playback stops in every
 * case. From the third error on, playback stops with no dialog. The caller's PlaybackManager
 * reports whether playback has recovered, which clears the counter, and carries out retry and
 * stop. Each dialog gets its own dismiss listener: the OK button only marks a retry on it, and the
 * dismissal that follows logs the choice to analytics and then acts.
 */
package otv.zedtema.video.listener;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.devbrackets.android.exomedia.listener.OnErrorListener;

import otv.zedtema.video.R;
import otv.zedtema.video.util.AnalyticsHelper;

/**
 * Обертка над {@link OnErrorListener}, позволяющая в случае возникновения ошибок при воспроизведении отобразить пользователю диалоговое окно и предложить пользователю повторить
 * попытку воспроизведения, а также отслеживать события возникновения и устранения ошибок
 */
public class PlaybackErrorHandler implements OnErrorListener {

    private final Context context;
    private final PlaybackManager playbackManager;

    /**
     * Counts errors since the last recovery or resetErrorCount call; it selects which dialog, if
     * any, is shown.
     */
    private int errorCount;

    public PlaybackErrorHandler(Context context, PlaybackManager playbackManager) {
        this.context = context;
        this.playbackManager = playbackManager;
        resetErrorCount();

    }

    public void resetErrorCount() {
        errorCount = 0;
    }

    @Override
    public boolean onError() {
        // Every branch of this method returns true.
        if (playbackManager.isPlaybackRecovered()) {
            // Воспроизведение продолжается, сбрасываем счетчик ошибок
            resetErrorCount();
            return true;
        }

        errorCount++;
        // Logged before the switch, so third and later errors are tracked too, even though they
        // show no dialog.
        AnalyticsHelper.trackVideoErrorDialogShown(errorCount);
        // Example: errors 1 and 2 show the two dialogs; error 3 stops playback directly unless a
        // recovery reset the count in between.
        switch (errorCount) {
            case 1:
                //Первая ошибка воспроизведения
                showErrorDialog(R.string.error_video_dialog_message_unknown, new FirstErrorDismissListener(playbackManager, errorCount));
                return true;
            case 2:
                //Вторая ошибка, повторяется
                showErrorDialog(R.string.error_video_dialog_message_unknown_repeat, new RepeatErrorDismissListener(playbackManager, errorCount));
                return true;
            default:
                playbackManager.stopPlayback();
                return true;
        }
    }

    private void showErrorDialog(int messageResId, OnDismissListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error_video_dialog_title);
        builder.setMessage(messageResId);
        // The OK button only sets the retry flag. The dialog's dismissal after any button click
        // then reaches the dismiss listener, which acts. Cancel, back and outside touches leave
        // the flag false, so they lead to the stop path.
        builder.setPositiveButton(android.R.string.ok, new PositiveButtonClickListener(onDismissListener));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setOnDismissListener(onDismissListener);
        builder.show();
    }

    public interface PlaybackManager {

        /**
         * Событие, когда пользователь подтвердил повтор в диалоге
         */
        void retryPlayback();

        /**
         * Событие, когда пользователь нажал на "Отмена" в диалоге или любое другое
         */
        void stopPlayback();

        /**
         * Вызывается чтобы определить необходимо ли продолжать воспроизведение
         *
         * @return {@code true} если необходимо продолжить воспроизведение
         */
        boolean isPlaybackRecovered();
    }

    /**
     * Отмечает в слушателе закрытия, что пользователь запросил повтор
     */
    private static class PositiveButtonClickListener implements DialogInterface.OnClickListener {

        private final OnDismissListener listener;

        private PositiveButtonClickListener(OnDismissListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            listener.markRetryRequested();
        }
    }

    /**
     * On the first error the OK choice retries playback, and any other dismissal stops it.
     */
    private static class FirstErrorDismissListener extends OnDismissListener {

        protected FirstErrorDismissListener(PlaybackManager playbackManager, int errorNumber) {
            super(playbackManager, errorNumber);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (isRetryRequested()) {
                getPlaybackManager().retryPlayback();
            } else {
                getPlaybackManager().stopPlayback();
            }
        }
    }

    /**
     * On the second error playback stops either way; the OK choice only changes which analytics
     * event is logged.
     */
    private static class RepeatErrorDismissListener extends OnDismissListener {

        protected RepeatErrorDismissListener(PlaybackManager playbackManager, int errorNumber) {
            super(playbackManager, errorNumber);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            getPlaybackManager().stopPlayback();
        }
    }

    /**
     * Holds the retry flag for one dialog and logs the outcome tagged with its error number.
     * Subclasses call super.onDismiss first so logging happens before playback is retried or
     * stopped.
     */
    private static abstract class OnDismissListener implements DialogInterface.OnDismissListener {

        private final PlaybackManager playbackManager;
        private final int errorNumber;

        /**
         * Becomes true only through markRetryRequested, which is called from the positive button.
         */
        private boolean retryRequested;

        protected OnDismissListener(PlaybackManager playbackManager, int errorNumber) {
            this.playbackManager = playbackManager;
            this.errorNumber = errorNumber;
            this.retryRequested = false;
        }

        protected PlaybackManager getPlaybackManager() {
            return playbackManager;
        }

        public void markRetryRequested() {
            this.retryRequested = true;
        }

        protected boolean isRetryRequested() {
            return retryRequested;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (isRetryRequested()) {
                logRetry();
            } else {
                logDismiss();
            }
        }

        protected void logRetry() {
            AnalyticsHelper.trackVideoErrorOkClicked(errorNumber);
        }

        protected void logDismiss() {
            AnalyticsHelper.trackVideoErrorCancelled(errorNumber);
        }
    }
}
