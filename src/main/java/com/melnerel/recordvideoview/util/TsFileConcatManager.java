/*
 * Copies MPEG-TS input files packet by packet into one output stream, leaving out packets with PID
 * 0x1fff or 0x1fef; when a split size is set, it writes numbered parts instead. concatenate first
 * works out the split settings, then runs processFile on each input in turn. All files share one
 * output stream, which openNextOutput opens lazily and concatenate's finally block closes.
 * processFile resynchronises on the 0x47 sync byte after a corrupt packet, can drop the first
 * file's leading packets until a PCR gap is reached, and reports progress through an optional
 * listener.
 */
package com.melnerel.recordvideoview.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Concatenates MPEG-TS files into one output, dropping null and 0x1fef packets.
 */
public class TsFileConcatManager {

    /**
     * Called on the thread running concatenate. onPacketsProcessed fires once per input file with
     * its expected packet count (file length / 188). onBytesProcessed fires every 5000 written
     * packets with the bytes read so far in that file.
     */
    public interface ProgressListener {

        public abstract void onPacketsProcessed(int packets);
        public abstract void onBytesProcessed(int bytes);

    }

    public static final String TAG = TsFileConcatManager.class.getSimpleName();

    private final File[] inputFiles;
    private final File outputFile;
    /**
     * Only the first input file is trimmed by this amount; the constructor sets it to 0, so the
     * skip branch in processFile does not run.
     */
    private final int skipMs;
    private final String splitSizeSpec; // Split output into multiple files after this many bytes (eg. 5000000, 5000k, 5M). Will require that output filename ends in .ts

    /**
     * Shared across all input files and left open between them; null until the first processFile
     * call.
     */
    private BufferedOutputStream outputStream;

    private boolean logEnabled;
    /**
     * Holds one TS packet and is reused for every read, so its bytes must be written before the
     * next read.
     */
    private byte[] packetBuffer = new byte[188];

    private final ProgressListener progressListener;

    /**
     * 0 means no splitting; only parseSplitSize sets it.
     */
    private long splitBytes;
    /**
     * The full output path, or, when splitting, that path with its trailing "ts" cut so a part
     * number and ".ts" can be appended.
     */
    private String outputBasePath;
    /**
     * Bytes written to the current part; reset each time a new part opens.
     */
    private int writtenBytes;
    /**
     * Number of the next part to open, starting at 0.
     */
    private int partIndex;

    public TsFileConcatManager(File[] inputFiles, File outputFile, ProgressListener progressListener) {
        this.inputFiles = inputFiles;
        this.outputFile = outputFile;
        this.progressListener = progressListener;

        skipMs = 0;
        splitSizeSpec = null;
    }

    public void concatenate() throws Exception {
        long totalSize = 0;

        parseSplitSize();

        for (int i = 0; i < inputFiles.length; i++) {
            // totalSize is used only in the log line below.
            totalSize += inputFiles[i].length();
        }

        log("Processing " + inputFiles.length + " file(s), total size " + (totalSize / 1024L / 1024L) + "MB");

        int remainingSkipMs = skipMs;

        try {
            for (int i = 0; i < inputFiles.length; i++) {


                log("Processing " + inputFiles[i]);

                processFile(inputFiles[i], remainingSkipMs);

                // Only the first file gets the skip; later files are copied from their start.
                remainingSkipMs = 0;
            }
        } finally {
            // The stream stays open across files, so this is its only close. It also runs after a
            // failure or an interrupt, keeping whatever was written, and close errors are only
            // logged.
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException e) {
                    logError(e);
                }
                try {
                    outputStream.close();
                } catch (IOException e) {
                    logError(e);
                }
            }
        }
        log(
                "Done"
        );

    }

    private void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }

    private void logError(Throwable e) {
        if (logEnabled) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps every digit of splitSizeSpec and applies one unit: k multiplies by 1024, g by 1024³, b
     * keeps the number as bytes, and anything else multiplies by 1024². An 'm' stops the scan, so
     * "5M12" gives 5 × 1024². Examples: "5000k" gives 5,120,000, "3b" gives 3 and "2" gives
     * 2,097,152. Any exception, including a null spec or one with no digits, sets splitBytes to 0
     * and disables splitting.
     */
    private void parseSplitSize() {
        try {
            String numberPart = splitSizeSpec;

            boolean hasK = false;
            boolean hasB = false;
            boolean hasG = false;

            StringBuffer sb = new StringBuffer();

            scan:
            for (int i = 0; i < numberPart.length(); i++) {
                if (Character.isDigit(numberPart.charAt(i))) {
                    sb.append(numberPart.charAt(i));
                } else {
                    switch (numberPart.charAt(i)) {
                        case 'k':
                        case 'K':
                            hasK = true;
                            break;
                        case 'm':
                        case 'M':
                            // An 'm' ends the spec
                            break scan;
                        case 'g':
                        case 'G':
                            hasG = true;
                            break;
                        case 'b':
                        case 'B':
                            hasB = true;
                            break;
                    }
                }
            }

            splitBytes = Long.parseLong(sb.toString());

            // The flags are tested in this order, so "1kg" is read as 1 × 1024.
            if (hasK) {
                splitBytes *= 1024L;
            } else if (hasG) {
                splitBytes *= 1024L * 1024L * 1024L;
            } else if (!hasB) {
                splitBytes *= 1024L * 1024L;
            }

            log("Splitting files at " + splitBytes + " bytes");
        } catch (Exception ex) {
            splitBytes = 0;
        }

        writtenBytes = 0;
        partIndex = 0;

        outputBasePath = outputFile.getAbsolutePath();

        // Example: "/x/out.ts" becomes "/x/out.", and openNextOutput then makes "/x/out.0000.ts",
        // "/x/out.0001.ts". A path not ending in .ts is used whole, so "/x/out" gives
        // "/x/out0000.ts".
        if (splitBytes > 0 && outputBasePath.toLowerCase().endsWith(".ts")) {
            // Remove the ts extension from the name - this will be reapplied for each split

            outputBasePath = outputBasePath.substring(0, outputBasePath.length() - 2);
        }
    }

    /**
     * Reads the file in 188-byte packets through a 512 KB buffered stream and writes each kept
     * packet to the shared output. Its statistics are local to this file and only logged. The loop
     * ends at end of file or at a short final read, which counts as a sync error and is not
     * written.
     */
    private void processFile(File file, int remainingSkipMs) throws Exception {
        BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file), 512 * 1024);

        int packets = 0;
        int syncErrors = 0;
        int psiDropped = 0;
        int padDropped = 0;
        int packetCount = 0;
        int skippedPackets = 0;
        int readBytes = 0;
        int bytes;

        // Holds the lowest PCR seen per PID while skipping; set to null once skipping ends.
        Map<Integer, Long> pcrs = new HashMap<Integer, Long>();

        // True only on the first file: this opens the single output, or part 0 when splitting.
        if (outputStream == null) {
            openNextOutput();
        }

        reportPackets(file.length());

        while (true) {
            // The mark lets the sync-error path rewind to this packet's first byte. 188 bytes is
            // well inside the 512 KB buffer, so the reset stays valid.
            inputStream.mark(188);

            bytes = inputStream.read(packetBuffer);

            if (bytes < 0) {
                break;
            }

            // Counted as a full packet even for a short read; the sync-error path adjusts it
            // below.
            readBytes += 188;

            if (bytes != packetBuffer.length) {
                // Incomplete packet at the end of the file

                log(" Only read " + bytes + " bytes, looks like an incomplete or badly cut file");

                syncErrors++;

                break;
            }

            packetCount++;

            // Rewinds to the start of the bad packet and scans one byte at a time, marking before
            // each byte. The final reset therefore leaves the stream on the found 0x47, and the
            // next loop pass reads it as a packet start.
            if (packetBuffer[0] != 0x47) {
                // Sync error - read a non-sync byte when expecting one

                inputStream.reset();

                int skipped = 0;

                // skipped counts the bad first byte and the found sync byte as well. If 0x47 is
                // the third byte, skipped is 3, and readBytes gains 3 − 188 on top of the 188
                // already added. At end of file the reset leaves the stream before EOF, and the
                // next outer read returns -1.
                while (true) {
                    inputStream.mark(1);

                    int newSyncByte = inputStream.read();

                    skipped++;

                    if (newSyncByte < 0) {
                        // Reached end of file

                        break;
                    } else if (newSyncByte == 0x47) {
                        // Found a sync byte

                        break;
                    }
                }

                // Count the skipped bytes instead of the whole packet

                readBytes += skipped - 188;

                log(" Sync error; got 0x" + Integer.toHexString(packetBuffer[0]) + " instead of 0x47 at block " + packetCount + "; skipped " + skipped + " bytes");

                inputStream.reset();

                syncErrors++;

                continue;
            }

            // The PID is the low 13 bits of bytes 1–2, and the mask also clears the sign bits from
            // shifting a negative byte. Example: 0x5F, 0xEF gives 0x5FEF & 0x1FFF = 0x1FEF (8175).
            int pid = (packetBuffer[1] << 8) | (packetBuffer[2] & 0xff);

            pid = pid & 0x1fff;

            // Bit 0x20 of byte 3 marks an adaptation field, and bit 0x10 of byte 5 marks a PCR,
            // whose leading 32 bits are bytes 6–9. For each PID the lowest PCR is kept. Once a PCR
            // exceeds it by more than remainingSkipMs × 90 (1000 ms gives 90000), skipping stops
            // and that packet is the first one kept. Every earlier packet, from every PID, is
            // dropped.
            if (remainingSkipMs > 0) {
                if ((packetBuffer[3] & 0x20) != 0) {
                    int hasPcr = packetBuffer[5] & 0x10;

                    if (hasPcr != 0) {
                        long pcr = (packetBuffer[6] & 0xffL) << 24;
                        pcr |= (packetBuffer[7] & 0xffL) << 16;
                        pcr |= (packetBuffer[8] & 0xffL) << 8;
                        pcr |= (packetBuffer[9] & 0xffL) << 0;

                        Long lastPcr = pcrs.get(new Integer(pid));

                        if (lastPcr != null) {
                            long lastPcrVal = lastPcr.longValue();

                            if ((pcr - lastPcrVal) > (remainingSkipMs * 90)) {
                                // Reached enough PCRs to skip enough data - don't skip any more

                                log("Skipped " + remainingSkipMs + "ms after " + skippedPackets + " blocks");

                                pcrs = null;
                                remainingSkipMs = 0;
                            } else if (lastPcrVal > pcr) {
                                // New PCR is before old one, so update it

                                pcrs.put(new Integer(pid), new Long(pcr));
                            }
                        } else {
                            pcrs.put(new Integer(pid), new Long(pcr));
                        }
                    }
                }

                // While skipping continues, any packet without a deciding PCR is dropped here.
                if (remainingSkipMs > 0) {
                    skippedPackets++;
                    continue;
                }
            }

            // Drop null packets (pid 0x1fff) and packets with pid 0x1fef (8175)
            if (pid == 8191 || pid == 8175) {
                // Dropped packets are counted but not written, and they add nothing to the split
                // size or to progress reports.
                if (pid == 8191) {
                    padDropped++;
                } else if (pid == 8175) {
                    psiDropped++;
                }
            } else {
                outputStream.write(packetBuffer);

                packets++;

                // readBytes counts from this file's start, not from the start of the whole run.
                if (packets % 5000 == 0) {
                    reportBytes(readBytes);
                }

                // If splitting at constant intervals, check current size and start a new file if
                // necessary

                if (splitBytes > 0) {
                    // Checked after the write, so a part grows until it passes splitBytes. With
                    // splitBytes 1000, the sixth packet (1128 bytes) triggers the switch. The next
                    // part opens immediately, even if no more packets follow.
                    writtenBytes += 188;

                    if (writtenBytes > splitBytes) {
                        openNextOutput();
                    }
                }
            }

            // Thread.interrupted clears the interrupt flag. The exception propagates out of
            // concatenate after its finally block closes the output.
            if (Thread.interrupted()) {
                throw new RuntimeException("User abort");
            }
        }

        // Example: 1000 packets read and 950 written gives "95.00%"; a file with no full packets
        // gives 0.
        double rate = packetCount > 0 ? (packets * 100d / packetCount) : 0d;
        String errorString;

        if (syncErrors > 0) {
            errorString = ", " + syncErrors + " sync errors";
        } else {
            errorString = "";
        }

        log("Done with that file; read " + packetCount + " TS packets, wrote " + packets + " TS packets (" + new DecimalFormat("0.00").format(rate) + "%, dropped " + psiDropped + " 0x1fef and " + padDropped
                + " 0x1fff)" + errorString);

        inputStream.close();
    }

    /**
     * Both report methods do nothing when no listener was given.
     */
    private void reportBytes(int bytes) {
        if (progressListener != null) {
            progressListener.onBytesProcessed(bytes);
        }
    }

    /**
     * Uses integer division, so a 1000-byte file reports 5 packets.
     */
    private void reportPackets(long bytes) {
        if (progressListener != null) {
            progressListener.onPacketsProcessed((int) (bytes / 188L));
        }
    }


    /**
     * Without splitting, this opens outputBasePath once and returns on later calls. With
     * splitting, it closes the current part, opens the next path (base + four-digit partIndex +
     * ".ts"), advances partIndex and resets writtenBytes. An existing file at the path is deleted
     * before writing.
     */
    private void openNextOutput() throws Exception {
        String path = outputBasePath;

        if (splitBytes > 0) {
            if (outputStream != null) {
                outputStream.close();
            }

            // Four-digit part number
            path = path + new DecimalFormat("0000").format(partIndex) + ".ts";

            partIndex++;

            writtenBytes = 0;
        } else if (outputStream != null) {
            return;
        }

        File file = new File(path);

        if (file.exists()) {
            file.delete();
        }

        log("Writing to " + path);

        outputStream = new BufferedOutputStream(new FileOutputStream(path), 256 * 1024);
    }

}
