/*
 * Plays a stream and records it as one TS file by copying the bytes the player's data sources
 * read. Each source the render builder opens is copied into an in-memory buffer, kept in a cache
 * of up to eight recent sources, and while recording also into its own file in tmpDir. startRecord
 * first writes the cached sources to tmpDir, so a recording starts with data from before the call.
 * stopRecord waits for the open source to close, or for 5 s, then finishRecord sorts the tmp files
 * and merges them on a background task into outputDir. The flags recording, stopPending and
 * merging form the state that isBusy and reset check, and listener calls report each step.
 */
package com.melnerel.recordvideoview.view.recordvideoview;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.melnerel.recordvideoview.CacheDataSourceHlsRenderBuilder;
import com.melnerel.recordvideoview.util.TsFileConcatManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RecordEMVideoView extends EMVideoView implements CacheDataSourceHlsRenderBuilder.DataSourceListener {

    /**
     * Runs TsFileConcatManager off the main thread; doInBackground and onPostExecute delegate to
     * concatFiles and finishConcat. error is set on the background thread and read in
     * onPostExecute, which AsyncTask runs on the main thread after doInBackground returns. The
     * progress callbacks are left empty.
     */
    private final class TsConcatenateTask extends AsyncTask<File, Void, File> implements TsFileConcatManager.ProgressListener {

        private final File outputFile;
        private Exception error;
        private File[] inputFiles;

        TsConcatenateTask(File outputFile) {
            this.outputFile = outputFile;
        }

        @Override
        protected File doInBackground(File... params) {
            return concatFiles(params);
        }

        @Override
        protected void onPostExecute(File file) {
            finishConcat(file);
        }

        /**
         * Returns outputFile on success and null on failure or when no inputs were given. In the
         * no-input case, both error and inputFiles stay null.
         */
        protected File concatFiles(File... params) {
            if (params != null && params.length > 0) {
                this.inputFiles = params;

                TsFileConcatManager concatManager = new TsFileConcatManager(this.inputFiles, outputFile, this);
                try {
                    concatManager.concatenate();
                    return outputFile;
                } catch (Exception e) {
                    error = e;
                }
            }

            return null;
        }

        /**
         * A null result means the output may hold a partial merge, so it is deleted before the
         * view is told.
         */
        protected void finishConcat(File res) {
            super.onPostExecute(res);

            if (res == null) {
                // Remove destroyed file
                outputFile.delete();
            }
            onConcatFinished(res, inputFiles, error);
        }

        @Override
        public void onPacketsProcessed(int packets) {
        }

        @Override
        public void onBytesProcessed(int bytes) {
        }
    }

    /**
     * Holds the view weakly, so a pending delayed message does not keep a detached view alive; if
     * the view is gone, the message is ignored. The no-argument Handler constructor binds it to
     * the looper of the thread running the view's constructor.
     */
    private static class RecordForceFinishHandler extends Handler {

        private final WeakReference<RecordEMVideoView> viewRef;

        RecordForceFinishHandler(RecordEMVideoView view) {
            this.viewRef = new WeakReference<RecordEMVideoView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            RecordEMVideoView view = viewRef.get();

            if (view != null) {
                view.handleForceFinish(msg);
            }
        }
    }

    /**
     * On a successful run the calls arrive in this order: onRecordStarted, onRecordStopped,
     * onRecordEnded, onMergeStarted, onMergeEnded, onRecordSaved. onRecordReset comes only from
     * reset.
     */
    public interface RecordEventsListener {

        void onRecordStarted();
        void onRecordSaved(File recordedFile);
        void onRecordFailed(Exception e);
        void onRecordStopped();
        void onRecordEnded();
        void onMergeStarted();
        void onMergeEnded();
        void onRecordReset();

    }

    /**
     * nameForTime names each tmp file from a millisecond time, and nameForFiles names the merged
     * output from the sorted tmp files.
     */
    public interface FilenameManager {
        String nameForFiles(File[] files);
        String nameForTime(long timestamp);
    }

    private static final String TAG = RecordEMVideoView.class.getSimpleName();
    /**
     * 5000 ms between stopRecord and a forced close of the open tmp file.
     */
    private static final long FORCE_FINISH_DELAY_MS = TimeUnit.SECONDS.toMillis(5);

    /**
     * One per view, so a force-finish closes the segment of the view that stopped.
     */
    private RecordForceFinishHandler forceFinishHandler;

    private RecordEventsListener eventsListener;
    private FilenameManager filenameManager;

    /**
     * Maps the time each source was opened to that source's bytes. It is null when caching is off,
     * and isHeapCacheEnabled reads that as the switch.
     */
    private FifoLinkedHashMap<Long, byte[]> heapCache;
    private long cacheTimestamp;
    /**
     * Collects the bytes of the source currently open and is moved into heapCache, under
     * cacheTimestamp, when that source closes.
     */
    private ByteArrayOutputStream heapBuffer;

    /**
     * Set only for sources opened while recording; null otherwise.
     */
    private BufferedOutputStream fileOutput;
    private File currentFile;
    private boolean recording;
    /**
     * True from stopRecord until the last tmp file is closed.
     */
    private boolean stopPending;
    /**
     * True from startMerge until onConcatFinished.
     */
    private boolean merging;
    private File tmpDir;
    private File outputDir;

    private boolean logEnabled;

    public RecordEMVideoView(Context context) {
        super(context);
        init();
    }

    public RecordEMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordEMVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RecordEMVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setHeapCacheEnabled(true);
        this.recording = false;
        this.stopPending = false;
        this.merging = false;

        forceFinishHandler = new RecordForceFinishHandler(this);

        setLogEnabled(false);
        setFilenameManager(new DefaultFilenameManager());
    }

    /**
     * Disabling drops every cached source. It is called with false after an OutOfMemoryError, and
     * nothing turns caching back on.
     */
    private void setHeapCacheEnabled(boolean enabled) {
        if (enabled) {
            heapCache = new FifoLinkedHashMap<>(8);
        } else {
            heapCache = null;
        }
    }

    private boolean isHeapCacheEnabled() {
        return heapCache != null;
    }

    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    @Override
    public void setVideoURI(Uri newVideoUri) {
        // Clears any recording state and empties the cache, so sources from a previous stream are
        // not written into a later recording. The builder gets this view as its listener, which is
        // what drives the onSource callbacks below.
        reset();
        if (isHeapCacheEnabled()) {
            heapCache.clear();
        }

        if (newVideoUri != null) {
            CacheDataSourceHlsRenderBuilder builder = new CacheDataSourceHlsRenderBuilder(getContext(), getUserAgent(), newVideoUri.toString(), null, 3);
            builder.setDataSourceListener(this);
            setVideoURI(newVideoUri, builder);
        } else {
            super.setVideoURI(null);
        }
    }

    private String getUserAgent() {
        String versionName = "1.1 (2)";
        return String.format("EMAudioPlayer %s / Android %s / %s", versionName, Build.VERSION.RELEASE, Build.MODEL);
    }

    @Override
    public void onSourceCreated(DataSource source) {
        log("DataSource create");
    }

    /**
     * Starts a fresh buffer for each source, timestamped at open. While recording, the source also
     * gets a tmp file named by nameForTime. If that file cannot be opened, the source is not
     * recorded, and a stopRecord during it finishes at once because fileOutput is null.
     */
    @Override
    public void onSourceOpened(DataSpec dataSpec, long openLength, DataSource source) {
        if (isHeapCacheEnabled()) {
            cacheTimestamp = System.currentTimeMillis();
            heapBuffer = new ByteArrayOutputStream();
        }

        if (recording) {
            long timestamp = System.currentTimeMillis();
            String filename = filenameManager.nameForTime(timestamp);

            currentFile = new File(tmpDir, filename);

            log("DataSource open: " + currentFile.getAbsolutePath());

            try {
                fileOutput = new BufferedOutputStream(new FileOutputStream(currentFile));
            } catch (FileNotFoundException e) {
                fileOutput = null;
                currentFile = null;
                logError(e);
            }
        }
    }

    @Override
    public void onSourceClosed(DataSource source) {
        log("DataSource close");
        // The buffer must be stored before closeHeapBuffer drops it. closeFileOutput below also
        // completes a pending stop. A source whose open failed is closed too, with no buffer.
        if (isHeapCacheEnabled() && heapBuffer != null) {
            try {
                heapCache.put(cacheTimestamp, heapBuffer.toByteArray());
            } catch (OutOfMemoryError e) {
                logError(e);
                setHeapCacheEnabled(false);
            }
            closeHeapBuffer();
        }
        closeFileOutput();
        // The tmp file stays on disk for the merge; only the reference is dropped.
        if (currentFile != null) {
            currentFile = null;
        }
    }

    /**
     * Only bytesRead bytes from offset are used. A failed file write is logged, and that chunk is
     * missing from the tmp file. An OutOfMemoryError while buffering switches the cache off for
     * the rest of the view's life.
     */
    @Override
    public void onSourceRead(byte[] buffer, int offset, int readLength, int bytesRead, DataSource source) {
        log("DataSource read: " + bytesRead);

        if (bytesRead > 0) {
            if (isHeapCacheEnabled()) {
                try {
                    heapBuffer.write(buffer, offset, bytesRead);
                } catch (OutOfMemoryError e) {
                    logError(e);
                    setHeapCacheEnabled(false);
                }
            }

            if (fileOutput != null) {
                try {
                    fileOutput.write(buffer, offset, bytesRead);
                } catch (IOException e) {
                    logError(e);
                }
            }
        }
    }

    /**
     * Runs on each source close and on the force-finish message, and does nothing when no tmp file
     * is open. When a stop is pending, this is where the recording completes. stopPending is
     * cleared before finishRecord, so a later close cannot start a second merge.
     */
    private void closeFileOutput() {
        if (fileOutput != null) {
            try {
                fileOutput.flush();
            } catch (IOException e) {
                logError(e);
            }

            try {
                fileOutput.close();
            } catch (IOException e) {
                logError(e);
            }

            fileOutput = null;

            if (stopPending) {
                stopPending = false;

                finishRecord();
            }
        }
    }

    private void closeHeapBuffer() {
        if (heapBuffer != null) {
            try {
                heapBuffer.flush();
            } catch (IOException e) {
                logError(e);
            }
            try {
                heapBuffer.close();
            } catch (IOException e) {
                logError(e);
            }
            heapBuffer = null;
        }
    }

    /**
     * True from startRecord until the merge result returns, including the wait for the last source
     * to close.
     */
    public boolean isBusy() {
        return recording || stopPending || merging;
    }

    /**
     * Throws RecordInProgressException while busy. prepareDirs must run before
     * flushHeapCacheToFiles, since it empties tmpDir and would otherwise delete the cached sources
     * just written.
     */
    public void startRecord(File outputDir, File tmpDir) throws RecordInProgressException {
        log("Starting record");
        if (isBusy()) {
            throw new RecordInProgressException();
        }

        recording = true;
        this.outputDir = outputDir;
        this.tmpDir = tmpDir;

        prepareDirs();
        notifyRecordStarted();
        flushHeapCacheToFiles();
    }

    /**
     * Cached segments are written in insertion order, oldest first, under names from the times
     * they were opened; sortFilesByTime falls back on those names where modification times tie.
     */
    private void flushHeapCacheToFiles() {
        if (isHeapCacheEnabled()) {
            for (Long timestamp : heapCache.keySet()) {
                byte[] cacheBytes = heapCache.get(timestamp);
                if (cacheBytes == null) {
                    continue;
                }
                String filename = filenameManager.nameForTime(timestamp);
                File destFile = new File(tmpDir, filename);

                writeBytesToFile(cacheBytes, destFile);
            }
        }
    }

    /**
     * Failures are only logged; the file may then be missing or partial, and it is still merged if
     * it exists.
     */
    private void writeBytesToFile(byte[] cacheBytes, File destFile) {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(destFile));
            bos.write(cacheBytes);
        } catch (FileNotFoundException e) {
            logError(e);
        } catch (IOException e) {
            logError(e);
        } finally {
            if (bos != null) {
                try {
                    bos.flush();
                } catch (IOException e) {
                    logError(e);
                }
                try {
                    bos.close();
                } catch (IOException e) {
                    logError(e);
                }
            }
        }
    }

    public void setRecordEventsListener(RecordEventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    /**
     * null restores the default, so filenameManager is never null after init.
     */
    public void setFilenameManager(FilenameManager manager) {
        if (manager != null) {
            filenameManager = manager;
        } else {
            filenameManager = new DefaultFilenameManager();
        }
    }

    private static String getStringTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * mkdirs results are not checked. If tmpDir cannot be listed, listFiles returns null and
     * deleteFiles skips it.
     */
    private void prepareDirs() {
        makeDir(outputDir);
        makeDir(tmpDir);

        File[] tmpFiles = tmpDir.listFiles();
        deleteFiles(tmpFiles);
    }

    private void makeDir(File dir) {
        dir.mkdirs();
    }

    /**
     * Null outer or inner arrays are skipped, and delete results are ignored.
     */
    private void deleteFiles(File[]... filesArrays) {
        if (filesArrays == null || filesArrays.length == 0) return;

        for (File[] files : filesArrays) {
            if (files == null) continue;
            for (File file: files) {
                file.delete();
            }
        }

    }

    private void notifyRecordStarted() {
        if (eventsListener != null) {
            eventsListener.onRecordStarted();
        }
    }

    /**
     * Does nothing when idle. The flags are cleared before cleanStaleTmp because it deletes only
     * when not busy, and any pending force-finish message is removed. A concatenation task already
     * running is not cancelled and still calls onConcatFinished.
     */
    public void reset() {
        if (isBusy()) {
            resetFlags();
            forceFinishHandler.removeCallbacksAndMessages(null);

            cleanStaleTmp();
            notifyRecordReset();
        }
    }

    private void cleanStaleTmp() {
        if (!isBusy() && tmpDir != null && tmpDir.exists()) {
            File[] tmpFiles = tmpDir.listFiles();
            deleteFiles(tmpFiles);
        }
    }

    private void notifyRecordReset() {
        if (eventsListener != null) {
            eventsListener.onRecordReset();
        }
    }

    private void resetFlags() {
        recording = false;
        stopPending = false;
        merging = false;
    }

    /**
     * With a tmp file open, the stop waits for that source to close or for the 5 s message,
     * whichever comes first. Both paths go through closeFileOutput, and finishRecord removes any
     * remaining message. With no open file, the merge starts at once.
     */
    public void stopRecord() {
        log("Stopping record");

        if (!recording) return;

        recording = false;
        notifyRecordStopped();

        if (fileOutput != null) {
            forceFinishHandler.sendEmptyMessageDelayed(0, FORCE_FINISH_DELAY_MS);
            stopPending = true;
        } else {
            stopPending = false;
            finishRecord();
        }
    }

    private void notifyRecordStopped() {
        if (eventsListener != null) {
            eventsListener.onRecordStopped();
        }
    }

    private void finishRecord() {
        log("Record finished");

        forceFinishHandler.removeCallbacksAndMessages(null);

        if (eventsListener != null) {
            eventsListener.onRecordEnded();
        }

        startMerge();
    }

    /**
     * Merges everything in tmpDir, including the cached sources written at start. If listFiles
     * returns null, the task gets no inputs, and the run ends in onMergeEnded and then
     * onRecordFailed with a null exception.
     */
    private void startMerge() {
        merging = true;

        if (eventsListener != null) {
            eventsListener.onMergeStarted();
        }
        File[] allFiles = tmpDir.listFiles();
        mergeFiles(allFiles);
    }

    /**
     * Runs on the main thread, and the tmp inputs are deleted whatever the result.
     */
    private void onConcatFinished(File outputFile, File[] inputFiles, Exception error) {
        merging = false;

        deleteFiles(inputFiles);

        // Outputs holding at most one TS packet are dropped
        if (outputFile != null && outputFile.length() <= 188) {
            // In this branch no listener method is called, including onMergeEnded.
            outputFile.delete();
        } else if (eventsListener != null) {
            eventsListener.onMergeEnded();
            if (outputFile != null && outputFile.exists()) {
                eventsListener.onRecordSaved(outputFile);
            } else {
                eventsListener.onRecordFailed(error);
            }
        }
    }

    /**
     * Sorting first lets the default nameForFiles use the earliest file's name. For example, tmp
     * files 1000.ts and 2000.ts give 1000.ts in outputDir.
     */
    private void mergeFiles(File[] allFiles) {
        log("Merging tmp files in single");
        sortFilesByTime(allFiles);
        String filename = filenameManager.nameForFiles(allFiles);
        new TsConcatenateTask(new File(outputDir, filename)).execute(allFiles);
    }

    private void sortFilesByTime(File[] allFiles) {
        if (allFiles != null && allFiles.length > 0) {
            // Orders by modification time ascending; files with equal times, such as the cached
            // segments written together at start, are ordered by name, the time they were opened.
            Arrays.sort(allFiles, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByTime((File) lhs, (File) rhs);
                }

                public int compareByTime(File f1, File f2) {
                    int byTime = Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                    return byTime != 0 ? byTime : f1.getName().compareTo(f2.getName());
                }
            });
        }
    }

    /**
     * Message 0 is the only one sent, by stopRecord. It closes the tmp file mid-source, and later
     * reads of that source go only to the heap buffer.
     */
    private void handleForceFinish(Message msg) {
        int what = msg.what;
        switch (what) {
            case 0:
                closeFileOutput();
                break;
            default:
                log("Unhandled message: " + what);
        }
    }

    private void logError(Throwable e) {
        if (logEnabled) {
            e.printStackTrace();
        }
    }

    private void log(String msg) {
        if (logEnabled) {
            Log.i(TAG, msg);
        }
    }

    /**
     * Being private, it can be caught outside this class only as IllegalStateException.
     */
    private static class RecordInProgressException extends IllegalStateException {

        RecordInProgressException() {
            super("Record is in progress");
        }

    }

    /**
     * Keeps LinkedHashMap's insertion order, and removeEldestEntry runs after each put. A put that
     * pushes size past capacity removes the oldest entry, so with capacity 8 the ninth distinct
     * key evicts the first. Putting an existing key replaces its value without moving it.
     */
    private static class FifoLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

        private final int capacity;

        public FifoLinkedHashMap(int capacity) {
            super();
            this.capacity = capacity;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > capacity;
        }

    }

    private static class DefaultFilenameManager implements FilenameManager {

        /**
         * Strips the extension from the first file's name, so "1000.ts" gives "1000.ts". That name
         * must contain a dot, or lastIndexOf returns -1 and substring throws. With no files, the
         * current millisecond time is used.
         */
        @Override
        public String nameForFiles(File[] files) {
            String timeName = null;
            if (files == null || files.length == 0) {
                timeName = getStringTimestamp();
            } else {
                String name = files[0].getName();
                timeName = name.substring(0, name.lastIndexOf("."));
            }
            return timeName + ".ts";
        }

        /**
         * Example: 2000 gives "2000.ts". Two sources opened in the same millisecond get the same
         * name.
         */
        @Override
        public String nameForTime(long timestamp) {
            return String.valueOf(timestamp) + ".ts";
        }

    }
}
