/*
 * Encodes raw PCM frames to AAC and writes them through a MediaMuxer. start() builds and starts
 * the codec and must come before any frame. submitFrame queues each frame as an EncodeTask on a
 * single-thread executor, so encodeFrame handles one frame at a time, in submission order.
 * encodeFrame first drains finished output without blocking, then fills the next input buffer. A
 * null frame or the stopped flag queues end of stream instead, after which finishEncoding drains
 * all output and releases the codec and the muxer. The muxer track is added only when the codec
 * first reports its output format.
 */
package app.audio.trim;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class AacEncoder {
    /**
     * Counts tasks submitted by submitFrame that have not yet run; each EncodeTask decrements it
     * when it runs.
     */
    public final AtomicInteger pendingTasks = new AtomicInteger(0);
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Monitor notified once the executor is shut down, either at end of stream or after a failure
     * while encoding the final frame.
     */
    public final Object lock = new Object();
    public MediaCodec codec;
    public MediaFormat outputFormat = null;
    public MediaMuxer muxer;
    /**
     * stopped and closing are set together by the EncodeTask branch for index 1; with stopped set,
     * the next frame ends the stream instead of being encoded.
     */
    public boolean stopped = false;
    public boolean closing = false;
    public long firstTimestamp = 0;
    /**
     * Below any timestamp, so the first sample (at 0) is written.
     */
    public long lastTimestamp = -1;
    public int trackIndex = 0;
    /**
     * Bytes queued since start(); the first frame sets the timestamp origin.
     */
    public long totalBytes;

    /**
     * Call only after end of stream has been queued, because the blocking drain returns only when
     * the end-of-stream buffer arrives. Failures while stopping are printed, not thrown.
     */
    public final void finishEncoding(MediaCodec encoder, MediaCodec.BufferInfo bufferInfo) {
        drainOutput(encoder, bufferInfo, true);
        try {
            encoder.stop();
            encoder.release();
            if (muxer != null) {
                synchronized (muxer) {
                    muxer.stop();
                    muxer.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With drain false, returns as soon as no output is ready within 1 ms. With drain true, keeps
     * polling until the end-of-stream buffer is seen.
     */
    public final void drainOutput(MediaCodec encoder, MediaCodec.BufferInfo bufferInfo, boolean drain) {
        while (true) {
            int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 1000);
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!drain) break;
            } else {
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Only the first format change adds the track and starts the muxer; no sample
                    // can be written before that.
                    if (outputFormat == null) {
                        outputFormat = encoder.getOutputFormat();
                        synchronized (muxer) {
                            trackIndex = muxer.addTrack(outputFormat);
                            muxer.start();
                        }
                    }
                } else if (outputBufferIndex >= 0) {
                    ByteBuffer encoderOutputBuffer = encoder.getOutputBuffer(outputBufferIndex);
                    if (encoderOutputBuffer == null)
                        throw new RuntimeException("encoderOutputBuffer " + outputBufferIndex + " was null");
                    // Codec config data is not written as a sample, because the muxer takes it
                    // from the output format added above.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {
                        if (muxer != null) {
                            // Keeps written timestamps strictly increasing.
                            if (lastTimestamp < bufferInfo.presentationTimeUs) {
                                lastTimestamp = bufferInfo.presentationTimeUs;
                                synchronized (muxer) {
                                    muxer.writeSampleData(trackIndex, encoderOutputBuffer, bufferInfo);
                                }
                            }
                        } else {
                            throw new RuntimeException("output file not ready for write streaming");
                        }
                    }
                    // On end of stream, the flag is written as an empty sample before release and
                    // draining stops.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        bufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        synchronized (muxer) {
                            muxer.writeSampleData(trackIndex, encoderOutputBuffer, bufferInfo);
                        }
                        encoder.releaseOutputBuffer(outputBufferIndex, false);
                        break;
                    }
                    encoder.releaseOutputBuffer(outputBufferIndex, false);
                }
            }
        }

        System.nanoTime();
    }

    /**
     * Resets the per-run counters and flags so the encoder can run again with a new muxer.
     */
    public final void start(MediaMuxer muxer) {
        this.muxer = muxer;
        totalBytes = 0;
        stopped = false;
        closing = false;

        // The codec is configured for AAC-LC at 44100 Hz, 2 channels and 128000 bit/s, so it reads
        // queued PCM as 44.1 kHz stereo.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);

        try {
            codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        } catch (IOException e) {
            e.printStackTrace();
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    public final void encodeFrame(byte[] input, long timestampNs) {
        // The first frame fixes the timestamp origin. An empty array leaves totalBytes at 0, so
        // the next frame resets the origin again.
        if (totalBytes == 0) {
            firstTimestamp = timestampNs;
        }

        drainOutput(codec, bufferInfo, false);

        if (input != null) totalBytes += input.length;
        try {
            // Waits with no timeout for a free input buffer.
            int inputBufferIndex = codec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer encoderInputBuffer = codec.getInputBuffer(inputBufferIndex);
                if (!stopped && (input != null)) {
                    encoderInputBuffer.clear();
                    encoderInputBuffer.put(input);
                    // Example: an origin of 5,000,000,000 ns and a frame at 5,023,000,000 ns give
                    // 23,000 µs.
                    long ptsUs = (timestampNs - firstTimestamp) / 1000;
                    codec.queueInputBuffer(inputBufferIndex, 0, input.length, ptsUs, 0);
                } else {
                    // A null frame or a stopped encoder queues end of stream in place of data,
                    // then finishes synchronously on this executor thread.
                    codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    finishEncoding(codec, bufferInfo);
                    // The executor is shut down and a waiter on lock woken only for a null frame
                    // or when closing is set.
                    if (closing || input == null) {
                        executor.shutdown();
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // On failure, shutdown and wake-up happen only for a null frame, or when both stopped
            // and closing are set.
            if (input == null || (stopped && closing)) {
                executor.shutdown();
                synchronized (lock) {
                    lock.notify();
                }
            }
        }
    }

    public final void submitFrame(byte[] buffer, long timeStampNs) {
        // Frames passed after the executor has shut down are dropped without notice.
        if (!executor.isShutdown()) {
            // A zero timestamp is replaced by the current System.nanoTime().
            long timeStamp = (timeStampNs == 0) ? System.nanoTime() : timeStampNs;
            executor.submit(new EncodeTask(this, this, buffer, timeStamp));
            pendingTasks.incrementAndGet();
        }
    }
}
