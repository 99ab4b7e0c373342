/*
 * Converts in two passes over one input channel. First it reads PES times from the head and tail
 * of the file to estimate the duration; then it demuxes the programs, keeps the first video track
 * that is not an MPSDemuxer.MPEGTrack and the first AAC track, and interleaves their frames into
 * an MP4 muxer by time. Video frames pass through a look-ahead window that gives each one a
 * duration and rebases its time near zero. The window, base and running time live in fields, so an
 * instance converts one file once. Progress is reported roughly once per second of video.
 */
package otv.zedtema.video.util.video;

import android.util.Log;

import org.jcodec.codecs.aac.ADTSParser;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mps.MPEGDemuxer.MPEGDemuxerTrack;
import org.jcodec.containers.mps.MPSDemuxer;
import org.jcodec.containers.mps.MPSUtils;
import org.jcodec.containers.mps.MTSDemuxer;
import org.jcodec.containers.mps.PESPacket;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Remuxes an MPEG-TS recording (H.264 video, AAC audio) into an MP4 file without re-encoding;
 * JCodec demuxes the TS and muxes the MP4. Times given to the ConversionContext are in
 * microseconds. A cancel stops the conversion with a CancellationException and leaves a partial
 * output file.
 */
public class Mpeg2TsToMpeg4Converter {

    /** How many video frames are looked at together to find a frame's duration. */
    private static final int REORDER_WINDOW = 8;
    /** How much of the file's head and tail is scanned for the first and last video times. */
    private static final int SCAN_PACKETS = 10000;
    /**
     * Size of one transport stream packet in bytes; the tail scan starts on a multiple of it.
     */
    private static final int TS_PACKET = 188;
    /**
     * PES times tick at 90 kHz; this also serves as the one-second limit on frame gaps and clock
     * jumps.
     */
    private static final long TS_CLOCK = 90000;

    private final File input;
    private final File output;
    private final ConversionContext context;
    private final boolean logEnabled;

    /**
     * Frames read ahead but not yet returned, in decoding order, never more than REORDER_WINDOW.
     */
    private final List<Packet> videoWindow = new ArrayList<Packet>();
    /**
     * Subtracted from every video time; MIN_VALUE means not yet set. It is fixed from the first
     * window and moved at each clock jump.
     */
    private long videoBase = Long.MIN_VALUE;
    /**
     * In 90 kHz ticks, so 3000 is one frame at 30 fps; it is used until a gap between frames is
     * found, and kept for frames whose window shows no usable gap.
     */
    private long lastVideoDuration = 3000;
    /**
     * Running sum of the durations handed out so far: where the next frame is expected on the
     * rebased timeline.
     */
    private long nextVideoDts;

    public Mpeg2TsToMpeg4Converter(File input, File output, ConversionContext context, boolean logEnabled) {
        this.input = input;
        this.output = output;
        this.context = context;
        this.logEnabled = logEnabled;
    }

    public void convert() throws IOException {
        // The same channel serves the timestamp scans and the demuxer, which is why the position
        // is reset before demuxing.
        SeekableByteChannel in = NIOUtils.readableChannel(input);
        SeekableByteChannel out = null;
        try {
            long[] head = scanVideoTimes(in, 0);
            // The tail scan covers the last SCAN_PACKETS whole packets: 1,880,000 bytes is 10,000
            // packets, so it starts at 0, while 3,760,000 bytes is 20,000 packets and it starts at
            // 10,000 × 188 = 1,880,000.
            long[] tail = scanVideoTimes(in, Math.max(0, in.size() / TS_PACKET - SCAN_PACKETS) * TS_PACKET);
            // If a scan found no video time, head[0] stays MAX_VALUE or tail[1] stays MIN_VALUE,
            // the test fails and the duration is 0; otherwise 900,000 ticks from first to last
            // become 10,000,000 us.
            long duration = head[0] <= tail[1] ? toMicros(tail[1] - head[0]) : 0;
            context.setDuration(duration);
            log("duration " + duration + " us");

            // Rewinds, because the tail scan left the position near the end.
            in.setPosition(0);
            MTSDemuxer ts = new MTSDemuxer(in);
            MPEGDemuxerTrack video = null;
            MPEGDemuxerTrack audio = null;
            // A program supplies at most one track: once it yields video its audio is not checked,
            // so audio has to come from another program.
            for (int pid : ts.getPrograms()) {
                MPSDemuxer stream = new MPSDemuxer(ts.getProgram(pid));
                if (video == null && !stream.getVideoTracks().isEmpty()
                        && !(stream.getVideoTracks().get(0) instanceof MPSDemuxer.MPEGTrack)) {
                    video = stream.getVideoTracks().get(0);
                } else if (audio == null && !stream.getAudioTracks().isEmpty()
                        && stream.getAudioTracks().get(0) instanceof MPSDemuxer.AACTrack) {
                    audio = stream.getAudioTracks().get(0);
                } else {
                    // This also covers a second video program and a program whose first audio
                    // track is not AAC.
                    log("skipping stream " + pid);
                    ts.getProgram(pid).close();
                }
            }
            // Either track alone is enough, and the output then has a single track.
            if (video == null && audio == null) {
                throw new IOException("No H.264 or AAC stream in " + input);
            }

            out = NIOUtils.writableChannel(output);
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
            MuxerTrack videoTrack = null;
            MuxerTrack audioTrack = null;
            // Each side holds one pending packet, and the loop writes whichever is earlier.
            Packet videoPacket = video != null ? nextVideoPacket(video) : null;
            Packet audioPacket = audio != null ? audio.nextFrame() : null;
            long reported = 0;
            while (videoPacket != null || audioPacket != null) {
                // Checked before every packet, so a cancel takes effect after at most one more
                // frame, and muxer.finish is never reached.
                if (context.isCancelled()) {
                    throw new CancellationException("Conversion cancelled");
                }
                // Adding videoBase puts the rebased video time back on the stream clock, to
                // compare with audio's raw PES time; video wins ties and is always taken once
                // audio has run out.
                boolean takeVideo = audioPacket == null
                        || (videoPacket != null && videoPacket.getPts() + videoBase <= audioPacket.getPts());
                if (takeVideo) {
                    // Tracks are created from the first packet of each side, because the video
                    // size comes from that frame's SPS and the audio format from its ADTS header.
                    if (videoTrack == null) {
                        videoTrack = muxer.addVideoTrack(Codec.H264, videoMeta(videoPacket.getData()));
                    }
                    videoTrack.addFrame(videoPacket);
                    // Progress follows video time only: with frames at 0.9 s and 1.0 s, the 1.0 s
                    // frame reports, because 1,000,000 - 0 reaches the threshold, and the next
                    // report waits until 2.0 s.
                    long position = toMicros(videoPacket.getPts());
                    if (position - reported >= 1000000) {
                        reported = position;
                        context.onProgress(position, duration);
                    }
                    videoPacket = nextVideoPacket(video);
                } else {
                    if (audioTrack == null) {
                        // The duplicate lets the header be parsed without moving the position of
                        // the packet's own buffer before the frame is written.
                        ADTSParser.Header adts = ADTSParser.read(audioPacket.getData().duplicate());
                        // Only the sample rate and channel configuration come from the stream;
                        // 16-bit, signed and little-endian are fixed values.
                        AudioFormat format = new AudioFormat(adts.getSampleRate(), 16, adts.getChanConfig(), true, false);
                        audioTrack = muxer.addAudioTrack(Codec.AAC, AudioCodecMeta.fromAudioFormat(format));
                    }
                    audioTrack.addFrame(audioPacket);
                    audioPacket = audio.nextFrame();
                }
            }
            // finish writes the MP4 index after all frames; a run that is cancelled or fails never
            // gets here.
            muxer.finish();
            // A last report at full duration, since the loop reports only in whole-second steps.
            context.onProgress(duration, duration);
            context.onFinish();
        } finally {
            // Both channels are closed on success, cancel and error alike.
            NIOUtils.closeQuietly(in);
            NIOUtils.closeQuietly(out);
        }
    }

    /**
     * The next video frame in decoding order, its time made relative to the start of the recording
     * and its duration taken from the nearest later time among the following frames (B-frames come
     * out of time order); a gap of more than a second is a cut, not a frame's duration.
     */
    private Packet nextVideoPacket(MPEGDemuxerTrack video) throws IOException {
        // Tops the window up to REORDER_WINDOW frames; at the end of the stream it only drains.
        while (videoWindow.size() < REORDER_WINDOW) {
            Packet packet = video.nextFrame();
            if (packet == null) {
                break;
            }
            videoWindow.add(packet);
        }
        if (videoWindow.isEmpty()) {
            return null;
        }
        // Frames leave in the order they were read, which is decoding order.
        Packet packet = videoWindow.remove(0);
        long duration = Long.MAX_VALUE;
        // At 3600 ticks per frame, a frame at 0 followed by frames at 10800, 3600 and 7200 gets
        // 3600, the smallest positive gap.
        for (Packet later : videoWindow) {
            long gap = later.getPts() - packet.getPts();
            if (gap > 0 && gap < duration && gap <= TS_CLOCK) {
                duration = gap;
            }
        }
        // With no usable later frame (the last frame, or one before a cut) the previous duration
        // is kept.
        if (duration != Long.MAX_VALUE) {
            lastVideoDuration = duration;
        }
        if (videoBase == Long.MIN_VALUE) {
            // The first frames' times less their place in decoding order give the base that keeps
            // every composition offset at zero or above.
            videoBase = packet.getPts();
            for (int i = 0; i < videoWindow.size(); i++) {
                // Durations of 3600 and later frames at 10800, 3600 and 7200 give candidates 7200,
                // -3600 and -3600, so the base is -3600 and this first frame's time becomes 3600.
                videoBase = Math.min(videoBase, videoWindow.get(i).getPts() - (i + 1) * lastVideoDuration);
            }
        }
        long pts = packet.getPts() - videoBase;
        // A jump of the stream's clock (a cut between recorded chunks) goes on from the frames
        // written so far.
        if (Math.abs(pts - nextVideoDts) > TS_CLOCK) {
            // If nextVideoDts is 180000 and a cut makes pts 5,000,000, the base grows by 4,820,000
            // and the frame gets 180000; the moved base also shifts the times that convert
            // compares with audio.
            videoBase += pts - nextVideoDts;
            pts = nextVideoDts;
        }
        // The demuxer's packet is changed in place before it goes to the muxer.
        packet.setPts(pts);
        packet.setDuration(lastVideoDuration);
        nextVideoDts += lastVideoDuration;
        return packet;
    }

    /**
     * Takes the picture size from the SPS NAL (type 7, in the low five bits of the first byte) of
     * the first video frame; a stream whose first frame has no SPS cannot be converted.
     */
    private static VideoCodecMeta videoMeta(ByteBuffer frame) {
        for (ByteBuffer nal : H264Utils.splitFrame(frame.duplicate())) {
            // get consumes the NAL header byte, so readSPS reads from the byte after it.
            if ((nal.get() & 0x1f) == 7) {
                SeqParameterSet sps = H264Utils.readSPS(nal);
                return VideoCodecMeta.createSimpleVideoCodecMeta(H264Utils.getPicSize(sps), ColorSpace.YUV420);
            }
        }
        throw new IllegalStateException("No SPS before the first video frame");
    }

    /** The lowest and highest video PES time (90 kHz) among SCAN_PACKETS packets from a position. */
    private static long[] scanVideoTimes(SeekableByteChannel in, long from) throws IOException {
        long[] times = {Long.MAX_VALUE, Long.MIN_VALUE};
        in.setPosition(from);
        // Stops early at the end of the file, so the head scan of a short file reads all of it.
        for (int i = 0; i < SCAN_PACKETS; i++) {
            MTSDemuxer.MTSPacket packet = MTSDemuxer.readPacket(in);
            if (packet == null) {
                break;
            }
            ByteBuffer payload = packet.payload;
            // Only a packet that starts a PES holds its header; 14 bytes reach through the start
            // code, stream id, flags and header length to the end of the PTS field.
            if (packet.payloadStart && payload != null && payload.remaining() >= 14
                    && MPSUtils.videoMarker(payload.duplicate().getInt())) {
                PESPacket pes = MPSUtils.readPESHeader(payload.duplicate(), 0);
                // -1 marks a PES without a PTS, which is skipped.
                if (pes.pts != -1) {
                    times[0] = Math.min(times[0], pes.pts);
                    times[1] = Math.max(times[1], pes.pts);
                }
            }
        }
        return times;
    }

    private static long toMicros(long ticks) {
        // Multiplies before dividing to keep fractions of a second: 45,000 ticks give 500,000 us.
        return ticks * 1000000 / TS_CLOCK;
    }

    private void log(String message) {
        if (logEnabled) {
            Log.d("Mpeg2TsToMpeg4", message);
        }
    }

    /** What the conversion reports to, and asks whether to go on. */
    public interface ConversionContext {

        /**
         * Called once, before demuxing, with the estimate in microseconds, or 0 when there is
         * none.
         */
        void setDuration(long duration);

        /**
         * Both values are in microseconds; current is not clamped to max.
         */
        void onProgress(long current, long max);

        /**
         * Called only after the muxer has finished.
         */
        void onFinish();

        /**
         * Polled before every packet is written, on the converting thread.
         */
        boolean isCancelled();
    }
}
