/*
 * Decodes the first audio track of a MediaExtractor with a MediaCodec into 16-bit PCM and places
 * it on one slot of a shared timeline. Along the way it trims to a start and end offset, can
 * repeat, fade and convert channels, resamples input that is not 44100 Hz and changes tempo. The
 * caller constructs it, calls prepare() to pick the track and work out durations, loop counts and
 * the resume point, then runs run() on a worker thread. Output goes either byte by byte into
 * byteQueue or into per-minute files whose finished indexes are handed over through
 * fileIndexQueue. The segmentDone and bytesWritten arrays are shared with their owner, and only
 * the entry at slotIndex is touched here.
 */
package app.audio.trim;

import app.audio.util.CacheFiles;
import app.audio.util.AudioMath;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

// ─── Worker Thread ────────────────────────────────────────────────────────────

public final class SegmentDecoder implements Runnable {

    private static final boolean assertionsOff = true;
    /**
     * Holds indexes of finished split files; an index is added only when the queue is empty and
     * the writer then spins until it is drained, so at most one index waits at a time.
     */
    public final LinkedBlockingQueue fileIndexQueue;
    public final int slotIndex;
    public final boolean repeat;
    public final long startUs;
    /**
     * Per-slot byte counters shared with the owner; in queue mode each increment is made while
     * holding the array's lock.
     */
    public final long[] bytesWritten;
    /**
     * Per-slot completion flags; run() sets this slot's flag in its finally block, and prepare()
     * or computeSegmentPosition() may set it earlier to skip decoding.
     */
    public final boolean[] segmentDone;
    public final File outputFile;
    /**
     * Bounded hand-off of output bytes in queue mode; with capacity 96768 the writer spins in
     * writeSamples whenever the consumer falls that far behind.
     */
    public final ArrayBlockingQueue byteQueue;
    public final MediaExtractor extractor;

    public float playbackRate;
    /**
     * Microseconds of leading silence written by preload(); decodeOutput adds it to timestamps
     * when preRollUs is positive.
     */
    public long decodedTimeUs;
    public boolean useEndTime;
    public boolean preloading;
    public long startOffsetUs;
    public long endUs;
    public final long preRollUs;
    public final long fadeDurationUs;
    public final boolean fadeIn;
    public final boolean fadeOut;
    public MediaCodec codec;
    public MediaCodec.BufferInfo bufferInfo;
    public MediaFormat format;

    public final boolean splitOutput;
    public int fileIndex;
    public int segmentCount;
    public boolean splitStopped;

    public ByteBuffer scratchBuffer;
    public int channelCount;
    public TimeStretcher resampler;
    public TimeStretcher tempoFilter;

    public final boolean reverse;
    /**
     * Number of complete passes before the final partial pass; computeSegmentPosition lowers it by
     * the passes already elapsed.
     */
    public int loopCount;
    /**
     * Counts end-of-stream events seen by decodeOutput, that is, passes finished so far.
     */
    public int loopIteration;

    public long segmentDurationUs;
    /**
     * Source offset, in output time, at which the final partial pass stops emitting.
     */
    public long partialLoopStartUs;
    /**
     * Offset into the segment where decoding resumes when currentTimeUs lies past preRollUs.
     */
    public long trimOffsetUs;
    public long currentTimeUs;
    public long preloadThresholdUs;

    public boolean inputEnded;
    public boolean endReached;
    public boolean outputDone;

    /**
     * Volatile because the busy-wait loops in writeSamples and finish re-read it on every turn;
     * once it is false they exit and run() winds down.
     */
    public volatile boolean running;

    /**
     * Scales each 16-bit sample by the square of elapsedUs / fadeDurationUs, so the curve starts
     * slowly; 250 ms into a 1 s fade gives gain 0.0625, so sample 16000 becomes 1000. Fade-out
     * callers pass the time left before endUs, so the gain falls toward zero at the end.
     */
    public static void applyFade(byte[] pcmData, long elapsedUs, long fadeDurationUs) {
        float fadeRatio = (elapsedUs * 1.0f) / fadeDurationUs;
        for (int i = 0; i < pcmData.length / 2; i++) {
            // Low byte first: byte 2i is the low half and byte 2i+1 the high half, and the low
            // byte is masked so its sign does not spread into the high bits.
            short sample = (short)((pcmData[1 + i * 2] << 8) | (pcmData[0 + i * 2] & 0xFF));
            short fadedSample = (short)(sample * (fadeRatio * fadeRatio));
            pcmData[0 + i * 2] = (byte)(fadedSample & 0xFF);
            pcmData[1 + i * 2] = (byte)((fadedSample & 0xFF00) >> 8);
        }
    }
    /**
     * Closes the current file and opens the next numbered segment file for this slot before
     * publishing the finished index (fileIndex - 1), so a published index always refers to a
     * closed file. Publishing is skipped if an index is already queued; writeSamples waits for the
     * queue to drain right after.
     */
    public final FileOutputStream rotateFile(FileOutputStream out) throws IOException {
        fileIndex++;
        out.close();
        File newFile = CacheFiles.segmentFile(slotIndex, fileIndex);
        FileOutputStream newOut = new FileOutputStream(newFile);
        synchronized (this) {
            if (fileIndexQueue.size() < 1) fileIndexQueue.add(fileIndex - 1);
        }
        return newOut;
    }

    /**
     * Positions the slot for a start at currentTimeUs, with currentTimeUs - preRollUs taken as the
     * offset into the segment and startUs as the limit past which the slot is done. Going forward,
     * past the first pass with repeat set, whole passes come off loopCount and the remainder
     * becomes trimOffsetUs: preRollUs 2 s, a 5 s segment and currentTimeUs 13 s give 11 s elapsed,
     * loopCount minus 2 and an offset of 1 s. Before preRollUs in forward mode the offset stays
     * zero.
     */
    public final void computeSegmentPosition() {
        if (currentTimeUs >= startUs) {
            segmentDone[slotIndex] = true;
            return;
        }
        // In reverse mode the offset is the time elapsed since preRollUs, clamped at zero, with no
        // loop arithmetic.
        if (reverse) {
            trimOffsetUs = currentTimeUs - preRollUs;
            if (trimOffsetUs >= segmentDurationUs) {
                segmentDone[slotIndex] = true;
                return;
            }
            if (trimOffsetUs <= 0) {
                trimOffsetUs = 0;
                return;
            }
            return;
        }
        if (preRollUs <= currentTimeUs && preRollUs + segmentDurationUs > currentTimeUs) {
            long offset = currentTimeUs - preRollUs;
            if (offset < segmentDurationUs) {
                trimOffsetUs = offset % segmentDurationUs;
                return;
            }
        }
        if (preRollUs <= currentTimeUs && preRollUs + segmentDurationUs <= currentTimeUs) {
            if (!repeat) {
                segmentDone[slotIndex] = true;
                return;
            }
            if (repeat) {
                loopCount -= (int) ((currentTimeUs - preRollUs) / segmentDurationUs);
                trimOffsetUs = (currentTimeUs - preRollUs) % segmentDurationUs;
                return;
            }
        }
    }

    public final void initTempo(float playbackRate) {
        tempoFilter = new TimeStretcher();
        tempoFilter.rate = playbackRate;
    }

    /**
     * In split mode this writes to the current file and starts a new one once presentationTimeUs
     * passes the end of the current minute; for example, fileIndex 0 at 60.02 s rotates to file 1,
     * and the writer then waits until the consumer takes the finished index. In queue mode bytes
     * are offered one at a time, spinning while the queue is full. It returns false only in queue
     * mode after running is cleared, which callers treat as a stop.
     */
    public final boolean writeSamples(byte[] pcmData, long presentationTimeUs) throws IOException {
        if (splitOutput) {
            outputStream.write(pcmData);
            bytesWritten[slotIndex] += pcmData.length;
            // start a new output file for every further minute of audio
            if (presentationTimeUs > (fileIndex + 1) * 60_000_000L && !splitStopped) {
                outputStream = rotateFile(outputStream);
                while (fileIndexQueue.size() == 1 && running);
            }
            return true;
        }
        for (int i = 0; i < pcmData.length && running; i++) {
            while (!byteQueue.offer(pcmData[i]) && running);
            synchronized (bytesWritten) {
                bytesWritten[slotIndex]++;
            }
        }
        return running;
    }

    public FileOutputStream outputStream;

    /**
     * Stores the timeline and trim settings; fadeInUs sets the single fade length used for both
     * fade-in and fade-out. Only the tempo filter is built here, so prepare() must run before
     * run().
     */
    @SuppressWarnings("all")
    public SegmentDecoder(MediaExtractor extractor, File outputFile, int slotIndex, long startUs, boolean repeat, long trimStartUs, long trimEndUs, long preRollUs, long fadeInUs, boolean fadeIn, boolean fadeOut, float playbackRate, boolean[] segmentDone, long[] bytesWritten, long currentTimeUs, boolean reverse, boolean splitOutput) {
        fileIndexQueue = new LinkedBlockingQueue<>();
        byteQueue = new ArrayBlockingQueue<>(96768);
        this.playbackRate = 1;
        useEndTime = false;
        channelCount = 0;
        preloading = false;
        loopCount = 1;
        partialLoopStartUs = 0L;
        trimOffsetUs = 0L;
        segmentDurationUs = 0L;
        loopIteration = 0;

        scratchBuffer = null;
        running = false;
        fileIndex = 0;
        splitStopped = false;
        this.extractor = extractor;
        this.outputFile = outputFile;
        this.slotIndex = slotIndex;
        this.startUs = startUs;
        this.repeat = repeat;
        this.startOffsetUs = trimStartUs;
        this.endUs = trimEndUs;
        this.preRollUs = preRollUs;
        this.fadeDurationUs = fadeInUs;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        this.segmentDone = segmentDone;
        this.currentTimeUs = currentTimeUs;
        this.bytesWritten = bytesWritten;
        this.splitOutput = splitOutput;
        this.reverse = reverse;
        this.playbackRate = playbackRate;
        initTempo(playbackRate);
    }

    /**
     * Drains one decoder output buffer and returns true when the caller should call again at once;
     * false means nothing was ready, a pass just ended or output is finished. At end of stream, or
     * once a trimmed pass goes past endUs, it either ends output or seeks back to startOffsetUs
     * (mapped to source time by multiplying by playbackRate) and flushes the codec for the next
     * pass.
     */
    public final boolean decodeOutput() throws IOException {
        if (outputDone || !running)
            return false;
        ByteBuffer pcmOutputBuffer = null;
        int decoderStatus = codec.dequeueOutputBuffer(bufferInfo, 0);
        if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return false;
        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            return true;
        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            return true;
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || endReached && useEndTime) {
            loopIteration++;
            // Output stops after a single pass with no partial tail, or in forward play once the
            // pass count exceeds loopCount; otherwise another pass starts.
            if (loopCount == 1 && partialLoopStartUs == 0 || !reverse && loopIteration > loopCount) {
                outputDone = true;
            } else {
                extractor.seekTo((long)((float)startOffsetUs * playbackRate), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                codec.flush();
                inputEnded = false;
                outputDone = false;
                endReached = false;
            }
            return false;
        }
        if (bufferInfo.size > 0) {
            ByteBuffer decodedBuffer = codec.getOutputBuffer(decoderStatus);
            int bufferSize = bufferInfo.size;

            // The decoded data is copied into a reusable direct buffer before the codec buffer is
            // released, because the codec may reuse its buffer after release.
            if (scratchBuffer == null) scratchBuffer = ByteBuffer.allocateDirect(0xA000).order(ByteOrder.nativeOrder());
            ((Buffer) scratchBuffer).clear();
            pcmOutputBuffer = scratchBuffer;
            ((Buffer) pcmOutputBuffer).position(0);
            ((Buffer) pcmOutputBuffer).limit(bufferSize);
            pcmOutputBuffer.put(decodedBuffer);
            ((Buffer) pcmOutputBuffer).rewind();
        }
        codec.releaseOutputBuffer(decoderStatus, false);
        // Converts the source timestamp to output time; at playbackRate 2 a source time of 4 s
        // becomes 2 s.
        bufferInfo.presentationTimeUs = (long)((float)bufferInfo.presentationTimeUs / playbackRate);

        // Samples are emitted except on the final partial pass once they reach partialLoopStartUs,
        // where the outer else ends output; with loopCount 2 and partialLoopStartUs 2 s, the third
        // pass stops at 2 s.
        if (loopCount == 1 && partialLoopStartUs == 0 || loopIteration != loopCount || bufferInfo.presentationTimeUs < partialLoopStartUs) {
            if (useEndTime && bufferInfo.presentationTimeUs > endUs) {
                endReached = true;
            } else if (pcmOutputBuffer != null) {
                long timestampUs;
                long adjRate;
                if (repeat) {
                    // The timestamp places the sample on the slot's timeline: pts minus the trim
                    // start and resume offset, plus the leading silence or, for repeats, the
                    // completed passes. With no pre-roll, pass 2, a 5 s segment, startOffsetUs 1 s
                    // and pts 1.5 s, the result is 10.5 s.
                    adjRate = preRollUs > 0L ? decodedTimeUs : loopIteration * segmentDurationUs;
                    timestampUs = bufferInfo.presentationTimeUs - startOffsetUs - trimOffsetUs + adjRate;
                } else {
                    adjRate = preRollUs > 0L ? decodedTimeUs : 0L;
                    timestampUs = bufferInfo.presentationTimeUs - trimOffsetUs - startOffsetUs + adjRate;
                }
                // In split mode decoding stops once the timestamp is past startUs and the last
                // planned file has been reached; splitStopped also keeps a later tempo flush from
                // rotating files.
                if (splitOutput && timestampUs > startUs && fileIndex + 1 > segmentCount) {
                    outputDone = true;
                    splitStopped = true;
                    return false;
                }
                int limit = pcmOutputBuffer.limit();
                int pos = pcmOutputBuffer.position();
                ((Buffer) pcmOutputBuffer).rewind();
                byte[] pcmBytes = new byte[limit - pos];
                pcmOutputBuffer.get(pcmBytes);
                byte[] outBuf = pcmBytes.clone();

                // Fade-in applies within fadeDurationUs after the trim start and takes precedence
                // over fade-out near endUs.
                if (fadeIn && bufferInfo.presentationTimeUs - startOffsetUs <= fadeDurationUs)
                    applyFade(outBuf, bufferInfo.presentationTimeUs - startOffsetUs, fadeDurationUs);
                else if (fadeOut && endUs - bufferInfo.presentationTimeUs <= fadeDurationUs)
                    applyFade(outBuf, endUs - bufferInfo.presentationTimeUs, fadeDurationUs);

                // Later steps treat the data as two 16-bit shorts per frame, which is why frames
                // are counted as shorts / 2.
                if (channelCount != 2) outBuf = AudioMath.convertChannels((byte[])outBuf.clone(), channelCount);
                outBuf = (byte[])outBuf.clone();
                // Input that is not 44100 Hz passes through the resampler set up in run(), and
                // every frame it has ready is drained at once.
                if (resampler != null) {
                    int bufLen = outBuf.length;
                    if (scratchBuffer == null) scratchBuffer = ByteBuffer.allocateDirect(0xA000).order(ByteOrder.nativeOrder());
                    ((Buffer) scratchBuffer).clear();
                    pcmOutputBuffer = scratchBuffer;
                    ((Buffer) pcmOutputBuffer).position(0);
                    ((Buffer) pcmOutputBuffer).limit(bufLen);
                    pcmOutputBuffer.put(outBuf);
                    ((Buffer) pcmOutputBuffer).rewind();
                    short[] shorts = new short[bufLen / 2];
                    pcmOutputBuffer.asShortBuffer().get(shorts);
                    resampler.putSamples(shorts, shorts.length / 2);
                    outBuf = toBytes(resampler, resampler.pending);
                }
                // Tempo processing is skipped when the rate is within 0.001 of 1.
                if (Math.abs(playbackRate - 1) > 0.001) {
                    if (scratchBuffer == null) {
                        if (scratchBuffer == null) scratchBuffer = ByteBuffer.allocateDirect(0xA000).order(ByteOrder.nativeOrder());
                        ((Buffer) scratchBuffer).clear();
                        scratchBuffer = scratchBuffer;
                    }
                    ((Buffer) scratchBuffer).clear();
                    pcmOutputBuffer = scratchBuffer;
                    ((Buffer) pcmOutputBuffer).limit(outBuf.length);
                    pcmOutputBuffer.put(outBuf);
                    ((Buffer) pcmOutputBuffer).rewind();
                    short[] shorts = new short[outBuf.length / 2];
                    pcmOutputBuffer.asShortBuffer().get(shorts);
                    tempoFilter.putSamples(shorts, shorts.length / 2);
                    outBuf = toBytes(tempoFilter, tempoFilter.pending);
                }
                return writeSamples(outBuf, timestampUs);
            }
        } else {
            outputDone = true;
        }
        return true;
    }

    /**
     * Queues one compressed sample into a free decoder input buffer and returns true, so the
     * caller keeps feeding until no buffer is free or input has ended. When the extractor runs out
     * of data, an empty buffer with the end-of-stream flag is queued, and inputEnded blocks
     * further calls until a loop restart resets it.
     */
    public final boolean feedInput() {
        if (inputEnded) return false;
        int inputBufferIndex = codec.dequeueInputBuffer(0);
        if (inputBufferIndex < 0) return false;
        ByteBuffer inputBuf = codec.getInputBuffer(inputBufferIndex);
        int bytesRead = extractor.readSampleData(inputBuf, 0);

        if (bytesRead < 0) {
            inputEnded = true;
            codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else {
            long sampleTime = extractor.getSampleTime();
            codec.queueInputBuffer(inputBufferIndex, 0, bytesRead, sampleTime, 0);
            extractor.advance();
        }
        return true;
    }

    /**
     * In split mode this closes the last file, waits for the consumer to take any pending index,
     * then publishes the final index if still running or clears the queue if stopped. In queue
     * mode a stopped decoder discards its queued bytes, and any existing outputFile is deleted.
     */
    public final void finish() throws IOException, InterruptedException {
        if (splitOutput && outputStream != null) {
            outputStream.close();
            while (fileIndexQueue.size() == 1 && running) Thread.sleep(0, 100);
            if (running)
                synchronized (this) {
                    if (fileIndexQueue.size() < 1) fileIndexQueue.add(fileIndex);
                }
            else fileIndexQueue.clear();
            return;
        }
        if (!running) byteQueue.clear();

        if (outputFile != null && outputFile.exists()) outputFile.delete();
    }

    /**
     * Pushes the tempo filter's remaining input through by appending overlapLength * 2 silent
     * frames and processing them, then caps pending at an estimate of the output expected from the
     * input fed. Counters are reset afterwards and the remaining frames are written.
     */
    public final void flushTempo() throws IOException {
        if (!running) return;
        int numFrames = tempoFilter.outputCount;
        float combinedRate = tempoFilter.rate / tempoFilter.pitch;
        int maxOutput = tempoFilter.pending + (int)((numFrames / combinedRate + tempoFilter.inputSampleCount) / (tempoFilter.speed * tempoFilter.pitch) + 0.5f);
        int totalFrames = tempoFilter.overlapLength * 2 + numFrames;
        if (numFrames + totalFrames > tempoFilter.bufferCapacity) {
            // Growth example: capacity 1000 frames, 600 buffered and overlap 100 give 800 needed;
            // 600 + 800 exceeds 1000, so capacity becomes 500 + 800 + 1000 = 2300 and the old
            // samples are copied over.
            tempoFilter.bufferCapacity = (tempoFilter.bufferCapacity >> 1) + totalFrames + tempoFilter.bufferCapacity;
            short[] newBuffer = tempoFilter.buffer;
            tempoFilter.buffer = new short[tempoFilter.bufferCapacity * tempoFilter.channelCount];
            System.arraycopy(newBuffer, 0, tempoFilter.buffer, 0, newBuffer.length > tempoFilter.buffer.length ? tempoFilter.buffer.length : newBuffer.length);
        }
        for (int i = 0; i < tempoFilter.overlapLength * 2 * tempoFilter.channelCount; i++) tempoFilter.buffer[numFrames * tempoFilter.channelCount + i] = 0;
        tempoFilter.outputCount += tempoFilter.overlapLength * 2;
        tempoFilter.putSamples(null, 0);
        if (tempoFilter.pending > maxOutput) tempoFilter.pending = maxOutput;
        tempoFilter.outputCount = 0;
        tempoFilter.overlapCounter = 0;
        tempoFilter.inputSampleCount = 0;
        if (tempoFilter.pending > 0)
            writeSamples(toBytes(tempoFilter, tempoFilter.pending), 0);
    }

    /**
     * Takes up to size frames from the filter's output buffer, moves any rest to the front and
     * lowers pending to match, then packs the frames as native-order shorts through scratchBuffer
     * at four bytes per frame. It returns an empty array for size 0 and relies on scratchBuffer
     * already being allocated.
     */
    public final byte[] toBytes(TimeStretcher timeStretcher, int size) {
        if (size == 0) return new byte[0];
        short[] samples = new short[2 * size];
        if (timeStretcher.pending != 0) {
            int pending = timeStretcher.pending;
            // Example: pending 500 and size 300 move 300 frames out and shift 200 to the front.
            int remaining = pending > size ? (pending - size) : 0;
            pending = Math.min(size, pending);
            timeStretcher.receiveSamples(samples, 0, timeStretcher.outputBuffer, 0, pending);
            timeStretcher.receiveSamples(timeStretcher.outputBuffer, 0, timeStretcher.outputBuffer, pending, remaining);
            timeStretcher.pending = remaining;
        }
        ((Buffer) scratchBuffer).clear();
        ((Buffer) scratchBuffer).limit(size * 4);
        scratchBuffer.asShortBuffer().put(samples);
        ((Buffer) scratchBuffer).rewind();
        byte[] bytes = new byte[scratchBuffer.remaining()];
        scratchBuffer.get(bytes);
        return bytes;
    }

    // Writes silence until the pre-roll threshold is reached.
    public final boolean preload() throws IOException {
        // Each 4096-byte zero block adds to the byte count, which AudioMath.bytesToUs turns into
        // time; the loop ends once that time passes preloadThresholdUs or a write is refused after
        // running is cleared. isTimeout stays true in the first case, decodedTimeUs keeps the
        // silence length, and clearing preloading makes run() call this only once.
        byte[] buffer = new byte[4096];
        long timeUs = 0L;
        decodedTimeUs = 0L;
        boolean isTimeout = true;
        long byteCount = 0L;
        while (timeUs <= preloadThresholdUs) {
            byteCount += buffer.length;
            timeUs = AudioMath.bytesToUs(byteCount);
            decodedTimeUs = timeUs;
            if (!writeSamples(buffer, decodedTimeUs)) {
                isTimeout = false;
                break;
            }
        }
        preloading = false;
        return isTimeout;
    }

    /**
     * Selects the first audio track and derives durations in output time: without trim points the
     * whole track is used, otherwise the trim is clamped to the track and both ends are divided by
     * playbackRate. With no audio track the extractor is released and running stays false;
     * otherwise running is set from this slot's done flag.
     */
    public final void prepare() {
        format = null;
        for (int trackIndex = 0; trackIndex < extractor.getTrackCount(); trackIndex++) {
            MediaFormat trackFormat = extractor.getTrackFormat(trackIndex);
            String mimeType = trackFormat.getString("mime");
            if (!assertionsOff && mimeType == null) throw new AssertionError();
            if (mimeType.startsWith("audio/")) {
                extractor.selectTrack(trackIndex);
                format = trackFormat;
                break;
            }
        }
        if (format == null) {
            extractor.release();
            return;
        }
        channelCount = format.getInteger("channel-count");
        if (startUs < preRollUs) segmentDone[slotIndex] = true;
        else {
            // The duration is truncated to whole milliseconds, so 5123456 µs becomes 5123000.
            long durationUs = format.getLong("durationUs") / 1000L * 1000L;
            if (startOffsetUs <= 0L && endUs <= 0.0f) {
                endUs = (long)((float)durationUs / playbackRate);
                startOffsetUs = 0L;
                useEndTime = false;
            } else {
                useEndTime = true;
            }
            if (!useEndTime) segmentDurationUs = (long)((float)durationUs / playbackRate);
            else {
                if (startOffsetUs >= durationUs || startOffsetUs <= 0L)
                    startOffsetUs = 0L;
                if (endUs >= durationUs || endUs == 0L)
                    endUs = durationUs;
                if (startOffsetUs > endUs) {
                    endUs = durationUs;
                    startOffsetUs = 0L;
                }
                // Example: a 10 s track trimmed to 2–6 s at rate 2 gives endUs 3 s, startOffsetUs
                // 1 s and a 2 s segment.
                endUs = (long)((float)endUs / playbackRate);
                startOffsetUs = (long)((float)startOffsetUs / playbackRate);
                segmentDurationUs = endUs - startOffsetUs;
            }
            preloading = false;
            loopIteration = 0;
            if (preRollUs > 0L) {
                if (currentTimeUs < preRollUs) preloading = true;
                // The silence target is the gap up to preRollUs minus a fixed margin, clamped at
                // zero.
                preloadThresholdUs = preloading ? preRollUs - currentTimeUs - 0x3D090L : 0L;
                if (preloadThresholdUs < 0L) preloadThresholdUs = 0L;
            }
            // loopCount is the number of whole passes between preRollUs and startUs, and
            // partialLoopStartUs is where the last partial pass stops: a 12 s span with a 5 s
            // segment and startOffsetUs 0 gives 2 passes and a stop at 2 s.
            if (repeat || startUs - preRollUs < segmentDurationUs) {
                loopCount = (int)(1.0f * (startUs - preRollUs) / segmentDurationUs);
                partialLoopStartUs = startOffsetUs + ((startUs - preRollUs) % segmentDurationUs);
            }
            computeSegmentPosition();
            // Number of minute-long files planned for split output, from the remaining span plus
            // AudioMath.marginUs.
            if (splitOutput)
                segmentCount = (int)((repeat ? startUs + AudioMath.marginUs - (preRollUs + trimOffsetUs) : (segmentDurationUs + AudioMath.marginUs) - trimOffsetUs) / 60_000_000L);
        }
        if (segmentDone[slotIndex]) running = false;
        else running = true;
    }

    /**
     * Sets up a resampler when the track is not 44100 Hz, then starts the codec, seeks to the
     * resume point and loops: preload silence once if needed, feed all available input, drain all
     * ready output, and flush the tempo filter when output ends. The finally block stops and
     * releases the codec, releases the extractor and marks the slot done, whatever happened
     * before.
     */
    @Override
    public final void run() {
        int sampleRate = format.getInteger("sample-rate");
        if (sampleRate == 44100) resampler = null;
        else {
            resampler = new TimeStretcher();
            float srcRate = 1.0f * sampleRate / 44100.0f;
            // Example: 48000 Hz gives srcRate of about 1.088, used as speed; 22050 Hz gives
            // srcRate 0.5, speed 2, and pitch and rate 0.5.
            if (sampleRate > 44100) {
                resampler.speed = srcRate;
                resampler.inputSkip = resampler.outputSkip = 0;
            } else {
                resampler.speed = 1.0f / srcRate;
                resampler.inputSkip = resampler.outputSkip = 0;
                resampler.pitch = resampler.rate = srcRate;
            }
        }
        try {
            if (splitOutput) {
                outputStream = new FileOutputStream(outputFile);
            }
            codec = MediaCodec.createDecoderByType(format.getString("mime"));
            codec.configure(format, null, null, 0);
            codec.start();
            bufferInfo = new MediaCodec.BufferInfo();

            // Trim and resume offsets are in output time, so multiplying by playbackRate maps them
            // back to source time; the seek lands on the closest sync sample.
            extractor.seekTo((long)((startOffsetUs + trimOffsetUs) * playbackRate), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            inputEnded = false;
            outputDone = false;
            splitStopped = false;

            // preload() runs only while preloading is set and ends the loop if it returns false.
            while (!outputDone && running && (!preloading || preload())) {
                while (feedInput());
                while (decodeOutput());
                // The tempo filter's tail is flushed once, after the last decoded buffer.
                if (outputDone && Math.abs(1.0f - playbackRate) > 0.001) flushTempo();
            }
            finish();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            if (outputStream != null) try { outputStream.close(); } catch (IOException ignored) { }
            extractor.release();
            segmentDone[slotIndex] = true;
            running = false;
        }
    }


}
