/*
 * Checks that Mpeg2TsToMpeg4Converter stops once its ConversionContext reports cancellation. The
 * input is three segment files joined into one TS file, and isCancelled turns true as soon as any
 * progress has been recorded. convert must then throw CancellationException after exactly one
 * progress report and without calling onFinish.
 */
package otv.zedtema.video.util.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Mpeg2TsToMpeg4ConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cancelDuringConversionStopsIt() throws Exception {
        // The stand-in server's three 2 s segments: progress is reported after the first second.
        File ts = tmp.newFile("in.ts");
        try (OutputStream out = new FileOutputStream(ts)) {
            for (int i = 0; i < 3; i++) {
                // Appends seg0, seg1 and seg2 to the one stream in that order; the paths are
                // relative to the working directory.
                Files.copy(new File("stubs/server/hls/seg" + i + ".ts").toPath(), out);
            }
        }
        final List<Long> progress = new ArrayList<>();
        // A one-element array lets the anonymous class set the flag.
        final boolean[] finished = {false};
        try {
            new Mpeg2TsToMpeg4Converter(ts, new File(tmp.getRoot(), "out.mp4"), new Mpeg2TsToMpeg4Converter.ConversionContext() {
                public void setDuration(long duration) {
                }

                public void onProgress(long current, long max) {
                    progress.add(current);
                }

                public void onFinish() {
                    finished[0] = true;
                }

                public boolean isCancelled() {
                    return !progress.isEmpty();
                }
            }, false).convert();
            fail("not cancelled");
        } catch (CancellationException expected) {
            // stopped at the first packet after the cancel
        }
        // A single report of 1000000 shows the converter checks isCancelled before reporting any
        // further progress.
        assertEquals(Collections.singletonList(1000000L), progress);
        assertFalse(finished[0]);
    }
}
