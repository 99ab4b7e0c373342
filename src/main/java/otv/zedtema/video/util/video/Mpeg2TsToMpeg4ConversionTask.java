package otv.zedtema.video.util.video;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

public class Mpeg2TsToMpeg4ConversionTask extends AsyncTask<Void, Void, File> implements ConversionNotificationManager.CancellableTask {

    private final ConversionListener listener;
    private final File inputFile;
    private final File outputFile;
    private final boolean debug;
    private final ConversionNotificationManager notificationManager;

    private volatile boolean cancelRequested;

    private long duration;
    private long progress;

    public Mpeg2TsToMpeg4ConversionTask(Context context, File inputFile, File outputFile,
                                        ConversionListener listener, boolean debug) {
        // The input file's name, not its path, is the id that cancel broadcasts must match.
        this.notificationManager = new ConversionNotificationManager(context, inputFile.getName(), this);
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.listener = listener;
        this.debug = debug;

        cancelRequested = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // This runs on the UI thread before doInBackground, so the receiver is registered and the
        // preparing notification is shown before conversion begins.
        notificationManager.start();
    }

    /* Конвертирует входной файл в mpeg4.
     * Возвращает выходной файл, или null при ошибке.
     * При ошибке выводит её в консоль, если включен debug */
    @Override
    protected File doInBackground(Void... voids) {
        try {
            // Any Throwable, errors included, ends in a null result, which handleResult treats as
            // failure.
            Mpeg2TsToMpeg4Converter converter = new Mpeg2TsToMpeg4Converter(inputFile, outputFile, new ConversionContext(), true);
            converter.convert();
            return outputFile;
        } catch (Throwable e) {
            logError(e);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        updateProgressNotification(values);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask's onCancelled(Result) calls this. handleCancel reaches it through
        // super.onCancelled(file), so the flag is set on every cancel path.
        cancelRequested = true;
    }

    @Override
    protected void onCancelled(File file) {
        // After a cancel, AsyncTask calls this instead of onPostExecute, so only one of
        // handleResult and handleCancel runs.
        handleCancel(file);
    }

    @Override
    protected void onPostExecute(File file) {
        handleResult(file);
    }

    protected void updateProgressNotification(Void... values) {
        super.onProgressUpdate(values);

        notificationManager.updateProgress(progress, duration);
    }

    protected void handleResult(File file) {
        super.onPostExecute(file);

        // A non-null return is not enough; the output file must also exist.
        final boolean success = file != null && file.exists();
        // On success the input file is deleted; on failure the output file is deleted.
        final File resultFile = success ? resolveOutputFile() : resolveFallbackFile(false);
        notificationManager.finish(success, resultFile);
    }

    /**
     * Обработка отмены конвертации
     *
     * @param file - файл, может быть результирующим, или null
     */
    protected void handleCancel(File file) {
        super.onCancelled(file);

        final File resultFile = resolveFallbackFile(true);
        notificationManager.finishCancelled(resultFile);
    }

    // =========== Методы, вызываемые конвертером ==========
    private void setDuration(long duration) {
        this.duration = duration;
        notificationManager.setDuration(duration);
    }

    private void setProgress(long progress) {
        // Called on the background thread. publishProgress passes no values, and onProgressUpdate
        // reads the stored fields on the UI thread.
        this.progress = progress;
        // Вызываем обновление из UI thread
        publishProgress();
    }

    // ====================== Подготовка результирующих файлов =====================
    /* Удаляет исходный файл и возвращает результирующий файл от слушателя, или null */
    private File resolveOutputFile() {
        // Удаляем исходный файл
        if (inputFile != null && inputFile.exists()) {
            inputFile.delete();
        }

        if (listener != null) {
            return listener.getOutputFile(outputFile);
        }

        return null;
    }

    /* Подготавливает файл, для использования в случае отмены или ошибки */
    private File resolveFallbackFile(boolean cancelled) {
        /* Удаляем результирующий файл, если тот существует */
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
        }

        if (listener != null) {
            return listener.getFallbackFile(inputFile, cancelled);
        }

        return null;
    }

    @Override
    public void requestCancel() {
        cancelRequested = true;
        // The flag is set before cancel(true), so the converter's isCancelled check sees it even
        // while the running thread is being interrupted.
        cancel(true);
    }

    private class ConversionContext implements Mpeg2TsToMpeg4Converter.ConversionContext {

        @Override
        public void setDuration(long duration) {
            Mpeg2TsToMpeg4ConversionTask.this.setDuration(duration);
        }

        @Override
        public void onProgress(long current, long max) {
            // Only the current position is forwarded. max is ignored, and the duration comes from
            // setDuration.
            Mpeg2TsToMpeg4ConversionTask.this.setProgress(current);
        }

        @Override
        public void onFinish() {
            return;
        }

        @Override
        public boolean isCancelled() {
            return Mpeg2TsToMpeg4ConversionTask.this.cancelRequested;
        }
    }

    private void logError(Throwable e) {
        if (!debug) {
            return;
        }
        e.printStackTrace();
    }

    /**
     * Слушатель, который вызывается задачей,
     * когда конвертация успешная или нет.
     */
    public interface ConversionListener {

        /**
         * Вызывается задачей когда процесс конвертации завершен
         *
         * @param file The file the video was converted into
         * @return Возвращает результирующий файл, или null
         */
        public File getOutputFile(File file);

        /**
         * Вызывается задачей в случае аварийного завершения работы,
         * либо отмены работы. Если cancelled == true, то конвертация была отменена.
         *
         * @param source    the source file that was not successfully converted
         * @param cancelled true если конвертация была отменена
         * @return Возвращает результирующий файл, или null
         */
        public File getFallbackFile(File source, boolean cancelled);
    }
}
