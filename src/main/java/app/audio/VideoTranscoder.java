/*
 * Decodes a sequence of video clips one after another, each through its own extractor, decoder and
 * DecoderSurface, and draws the filtered frames into the encoder's input surface on a fixed output
 * frame clock before writing the encoded samples to the muxer. setup must run first: it starts the
 * encoder, selects every extractor's track and opens clip 0 through advanceTrack. Each doWork pass
 * then switches clip if one was requested, drains the encoder, takes at most one decoded frame,
 * draws a pending frame and feeds compressed samples to the current decoder. currentTrackIndex
 * selects the entry used in every per-clip array, while frameTimeUs keeps running across clips as
 * the output time.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.util.Size;

import app.filter.GlFilter;
import listener.ProgressListener;
import muxer.SampleType;
import timing.FrameRange;
import track.VideoTrack;
import app.gl.util.MediaCodecs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Transcodes the video frames of multiple video clips, one after another, through their filters.
 */
class VideoTranscoder extends Transcoder {
    /**
     * Shared with the segment composer: advanceTrack waits on its readyForNext flag, and
     * segmentIndex and seeking are written here.
     */
    private SegmentComposer.State progressListener = null;
    /**
     * Presentation time of the latest decoded frame minus firstPtsUs, so it counts from the clip's
     * first rendered frame; isNearFrameTime compares it with the requested time.
     */
    private long relativeTimeUs;
    private long firstPtsUs = -1L;
    /**
     * Output clock in microseconds; it starts at 0 in setup, grows by frameIntervalUs per drawn
     * frame and is not reset between clips.
     */
    private long frameTimeUs;
    /**
     * Output time at which the current clip began, as passed to requestSeek; subtracting it from
     * frameTimeUs gives the time requested within the clip.
     */
    private long seekTimeUs;
    private long lastFrameTimeUs;
    private long totalFrameTimeUs;
    private long frameDurationUs;
    private long frameCount;
    private boolean frameRateKnown;
    private long decodedFrames;
    /**
     * When true, the next decoded buffer is released without rendering (a frame is skipped);
     * drainVideoDecoder clears it after each buffer.
     */
    private boolean shouldRender;
    private long frameIntervalUs;
    private long writtenFrames;
    /**
     * Cap on rendered frames for the clip: durationUs divided by frameIntervalUs.
     */
    private long expectedFrames;
    private long durationUs;
    private VideoTrack currentTrack;
    private MediaCodec[] decoders;
    private DecoderSurface[] pipelines;
    private MediaExtractor[] extractors;
    private Size outputSize;
    private List tracks;
    private List trackIndices;
    private long[] trackStartUs;
    private long[] trackEndUs;
    private int currentTrackIndex = 0;
    private int lastTrackIndex = 0;
    /**
     * One list of FrameRange entries per clip; each clip gets a clone in pendingTimestamps, which
     * adjustTimestamp shrinks.
     */
    private ArrayList keyTimestamps;
    private ArrayList pendingTimestamps = null;
    private boolean seekRequested = false;
    private boolean framePending;
    /**
     * Reused by both the decoder and encoder drains, so each dequeue overwrites it; advanceTrack
     * replaces it for every clip.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private VideoTranscoder(MediaExtractor extractor, int trackIndex, MediaFormat outputFormat,
                            FilterEngine filterEngine, float audioVideoDurationRatio,
                            long inTime, long outTime, ProgressListener listener) {
        super(extractor, trackIndex, outputFormat, filterEngine, audioVideoDurationRatio,
                inTime, outTime, listener);
    }

    VideoTranscoder(MediaExtractor[] extractors, List trackIndices,
                    MediaFormat outputFormat, FilterEngine filterEngine,
                    float audioVideoDurationRatio, ArrayList keyTime,
                    long[] inTime, long[] outTime, ProgressListener listener) {
        // Only clip 0's extractor, track and in/out times reach the superclass; trackIndices holds
        // Integer values.
        this(extractors[0], (Integer) trackIndices.get(0), outputFormat, filterEngine,
                audioVideoDurationRatio, inTime[0], outTime[0], listener);

        // initialize the arrays which can find info about each individual track.
        this.extractors = extractors;
        this.trackIndices = trackIndices;
        keyTimestamps = keyTime;
        // Must follow the extractors assignment, since the range arrays are sized by
        // extractors.length.
        initTrackRanges(inTime, outTime);
    }

    void setProgressListener(SegmentComposer.State progressListener) {
        this.progressListener = progressListener;
    }

    private void onFormatChanged(MediaFormat actualFormat) {
        // Gives the muxer the format the encoder actually produced, so the video track can be
        // added before any sample is written.
        muxer.setOutputFormat(SampleType.VIDEO, actualFormat);
        muxer.onSetOutputFormat();
    }

    /**
     * setFrameInterval must come before advanceTrack, which divides by frameIntervalUs to get
     * expectedFrames.
     */
    void setup(List tracks, Size outputSize, int frameRate, EGLContext refContext) {
        setupEncoder(outputFormat, refContext);
        setFrameInterval(outputFormat, frameRate);

        lastTrackIndex = extractors.length - 1;
        decoders = new MediaCodec[extractors.length];
        pipelines = new DecoderSurface[extractors.length];
        this.tracks = tracks;
        this.outputSize = outputSize;

        for (int i = 0; i < extractors.length; i++) {
            extractors[i].selectTrack((int)trackIndices.get(i));
        }

        seekRequested = false;
        // With -1 the listener gate in advanceTrack is passed, releaseTrack(-1) does nothing and
        // the index steps to clip 0.
        currentTrackIndex = -1;
        if (outputDuration == 0) {
            throw new RuntimeException("Output Duration not specified in Video Transcoder.");
        }
        frameTimeUs = 0;
        seekTimeUs = 0;
        advanceTrack();
    }

    private boolean shouldDecodeMore() {
        // The pacing check in drainVideoDecoder is used only once a frame spacing is available:
        // after one rendered frame if the format gives a frame rate, or after two if the spacing
        // must be measured.
        return !frameRateKnown && decodedFrames > 1 ||
                frameRateKnown && decodedFrames > 0;
    }

    private void syncListener() {
        if (progressListener != null) {
            progressListener.segmentIndex = currentTrackIndex;
            progressListener.seeking = false;
        }
    }

    /**
     * Keeps a running average of the spacing between decoded frames; with timestamps 0, 33000 and
     * 66000 the total reaches 66000 over 2 intervals, giving 33000 us.
     */
    private void updateFrameTiming(long presentationTime) {
        if (lastFrameTimeUs != -1) {
            totalFrameTimeUs += presentationTime - lastFrameTimeUs;
            // Update frame duration based on actual average frame rate.
            frameDurationUs = totalFrameTimeUs / frameCount;
        }
        lastFrameTimeUs = presentationTime;
        frameCount++;
    }

    @Override
    long getPresentationTime() {
        // Last encoder sample time written to the muxer, not the decoder position.
        return writtenPresentationTimeUs;
    }

    private void configureFrameRate(MediaFormat trackFormat) {
        if (trackFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            // Integer division: 30 fps gives 33333 us. The estimate fields below are reset per
            // clip.
            frameDurationUs = 1000000 / trackFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
            frameRateKnown = true;
        } else {
            frameDurationUs = 0;
            frameRateKnown = false;
        }
        decodedFrames = 0;
        frameCount = 0;
        totalFrameTimeUs = 0;
        lastFrameTimeUs = -1;
        relativeTimeUs = 0;
    }

    private void onFrame(GlFilter pipeline, long presentationTime, long totalDurationUs) {}

    private void writeOutput(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
        // When writeSynchronized is set, writes lock on the muxer object.
        if (writeSynchronized) {
            synchronized (muxer) {
                muxer.writeSampleData(SampleType.VIDEO, outputBuffer, bufferInfo);
            }
        } else {
            muxer.writeSampleData(SampleType.VIDEO, outputBuffer, bufferInfo);
        }
    }

    public void releaseTrack(int trackIndex) {
        // Only clips before the last are released here; the last clip's decoder and surface are
        // left for release().
        if (trackIndex >= 0 && trackIndex < lastTrackIndex){
            if (pipelines[trackIndex] != null) {
                pipelines[trackIndex].release();
                pipelines[trackIndex] = null;
            }
            if (decoders[trackIndex] != null) {
                if (decoderStarted) {
                    stopCodec(decoders[trackIndex]);
                }
                decoders[trackIndex].release();
                decoders[trackIndex] = null;
            }
        }
    }

    public boolean advanceTrack() {
        // Proceeds when there is no listener, on the first call from setup, or once the listener
        // reports readyForNext; otherwise it returns false and seekRequested stays set, so doWork
        // retries on every pass.
        if (progressListener == null || currentTrackIndex == -1 || progressListener.readyForNext) {
            if (currentTrackIndex < lastTrackIndex) {
                releaseTrack(currentTrackIndex);
                currentTrackIndex++;
                MediaFormat trackFormat;

                seekRequested = false;
                syncListener();
                // Configure the track.
                trackFormat = extractors[currentTrackIndex].getTrackFormat((int)trackIndices.get(currentTrackIndex));
                // Seeks to the sync frame at or before the clip start; frames decoded before
                // trackStartUs are dropped in drainVideoDecoder.
                extractors[currentTrackIndex].seekTo(trackStartUs[currentTrackIndex],
                        MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

                // The decoder gets no rotation; startTrack hands the clip's rotation to the
                // DecoderSurface instead.
                if (trackFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                    trackFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
                }
                // Cloned because adjustTimestamp removes entries while the clip plays.
                pendingTimestamps = (ArrayList)((ArrayList)keyTimestamps.get(currentTrackIndex)).clone();
                // Must run before startDecoder, which configures the decoder to output into this
                // pipeline's surface.
                startTrack(currentTrackIndex);
                durationUs = computeDuration(currentTrack.getFilter(), pendingTimestamps,
                        trackFormat.getLong(MediaFormat.KEY_DURATION));

                bufferInfo = new MediaCodec.BufferInfo();
                startDecoder(currentTrackIndex, trackFormat);
                configureFrameRate(trackFormat);
                // For example, 10,000,000 us at 33333 us per frame allows 300 frames.
                expectedFrames = durationUs / frameIntervalUs;
                writtenFrames = 0;

                // Clearing the done flags lets feedDecoder and drainVideoDecoder work on the new
                // clip.
                decoderStarted = true;
                extractorDone = false;
                decoderDone = false;
                encoderInputDone = false;
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Requests a switch to the next track, remembering the output time at which it happens.
     */
    public boolean requestSeek(long seekPos) {
        // On the last clip no switch is possible; otherwise doWork calls advanceTrack on its next
        // pass, and seekPos becomes the new clip's starting output time.
        if (currentTrackIndex == lastTrackIndex) {
            return false;
        }
        seekRequested = true;
        if (progressListener != null) {
            progressListener.seeking = true;
        }
        seekTimeUs = seekPos;
        return true;
    }

    private void checkTrackEnd() {
       // Runs once the decoder has hit end of stream: on a non-last clip it requests a switch at
       // the current output time; on the last clip it keeps a frame pending, so feedInput draws
       // again without a new decoded image until outputDuration is reached.
       if (!requestSeek(frameTimeUs) && frameTimeUs < outputDuration) {
              // Mark that a frame is pending (ready to process)
           framePending = true;
       }
    }

    /**
     * Picks which decoded frame best matches the requested time within the clip. With
     * relativeTimeUs 0 and 33333 us frames: requested 10000 keeps the current frame; requested
     * 40000 renders the next; requested 70000 skips the next and renders the one after.
     */
    private boolean isNearFrameTime() {
        long requestedTimeUs = frameTimeUs - seekTimeUs;
        long nextFrameDist = Math.abs(relativeTimeUs + frameDurationUs - requestedTimeUs);
        long nextFrameDist2 = Math.abs(relativeTimeUs + frameDurationUs * 2 - requestedTimeUs);
        long frameDist = Math.abs(relativeTimeUs - requestedTimeUs);
        return selectFrameMode(frameDist, nextFrameDist, nextFrameDist2);
    }

    /**
     * Helper method to set output render call.
     */
    private boolean selectFrameMode(long frameDist, long nextFrameDist, long nextFrameDist2) {
        // Returns false when the current image is closest, so no buffer is dequeued and that image
        // is drawn again; otherwise it returns true and shouldRender decides whether the next
        // buffer is rendered or skipped.
        if (frameDist < nextFrameDist) {
            framePending = true;
            return false;
        } else if (nextFrameDist < nextFrameDist2) {
            shouldRender = false;
        } else {
            shouldRender = true;
        }
        return true;
    }

    /**
     * Returns true only when the decoder drain or the decoder feed did something; encoder draining
     * is not counted.
     */
    @Override
    protected boolean doWork() {
        boolean working = false;
        if (seekRequested) {
            advanceTrack();
        }
        // Drains until the encoder has nothing ready, so encoded output is written before more
        // frames are drawn.
        while (drainEncoder() != 0) {
        }
        working = drainDecoder() || working;
        feedInput();
        while (feedDecoder() != 0) {
            working = true;
        }
        return working;
    }

    /**
     * Total output length of a clip: each range's length divided by its speed, plus the untouched
     * part before the first range and after the last. Ranges [1 s, 3 s] at speed 2 in a 5 s clip
     * give 1 s + 1 s + 2 s = 4 s. An empty list gives 0.
     */
    private long computeDuration(GlFilter filter, ArrayList keyTimes, long duration) {
        long totalMediaTimeUs = 0L;
        int listEndIndex = keyTimes.size() - 1;
        boolean isLastIndex;
        int endIndex = 0;
        while (endIndex <= listEndIndex) {
            isLastIndex = (endIndex == listEndIndex);
            FrameRange currentFrameRange = (FrameRange)keyTimes.get(endIndex);
            float rangeDurationUs = currentFrameRange.bounds.y - currentFrameRange.bounds.x;
            totalMediaTimeUs += (long) (rangeDurationUs / currentFrameRange.speed);
            if (endIndex == 0 && currentFrameRange.bounds.x > 0) {
                totalMediaTimeUs += currentFrameRange.bounds.x;
            }
            if (isLastIndex) {
                if (currentFrameRange.bounds.y < duration) {
                    totalMediaTimeUs += duration - currentFrameRange.bounds.y;
                }
            }
            endIndex++;
        }
        return totalMediaTimeUs;
    }

    /**
     * Converts milliseconds to microseconds; a missing start becomes 0, and a missing or zero end
     * becomes -1, meaning no end cut in feedDecoder.
     */
    private void initTrackRanges(long[] startTimes, long[] endTimes) {
        int numTracks = extractors.length;
        trackStartUs = new long[numTracks];
        trackEndUs = new long[numTracks];
        for (int i = 0; i < numTracks; i++) {
            trackStartUs[i] = i < startTimes.length ?
                    TimeUnit.MILLISECONDS.toMicros(startTimes[i]) : 0;
            trackEndUs[i] = i < endTimes.length && endTimes[i] != 0 ?
                    TimeUnit.MILLISECONDS.toMicros(endTimes[i]) : -1;
        }
    }

    /**
     * Builds the clip's DecoderSurface from its filter and the shared renderContext and copies the
     * clip's orientation, size and fill settings before completeParams.
     */
    private void startTrack(int index) {
        this.currentTrack = (VideoTrack) tracks.get(index);
        this.pipelines[index] = new DecoderSurface(this.currentTrack.getFilter(),
                this.renderContext);
        pipelines[index].setRotation(currentTrack.getRotation());
        this.pipelines[index].setOutputResolution(outputSize);
        this.pipelines[index].setInputResolution(this.currentTrack.getInputResolution());
        this.pipelines[index].setFillMode(this.currentTrack.getFillMode());
        this.pipelines[index].setFillModeItem(currentTrack.getFillModeItem());

        this.pipelines[index].setFlipHorizontal(currentTrack.isFlipHorizontal());
        this.pipelines[index].setFlipVertical(currentTrack.isFlipVertical());
        this.pipelines[currentTrackIndex].completeParams();
    }

    private void startDecoder(int index, MediaFormat trackFormat) {
        // Configure the Decoder.
        try {
            // The IOException is rethrown unchecked; the decoder renders into the pipeline surface
            // rather than into byte buffers.
            this.decoders[index] = MediaCodecs.createCodecFromFormat(trackFormat,
                    false);
        } catch (IOException ioe) {
            throw new IllegalStateException(ioe);
        }
        this.decoders[index].configure(trackFormat, this.pipelines[index].getSurface(),
                null, 0);
        this.decoders[index].start();
    }

    private void setFrameInterval(MediaFormat outputFormat, int defaultFPS) {
        int frameRate = defaultFPS;
        // A frame rate in the output format overrides the given default; a rate of 0 would throw
        // ArithmeticException.
        if (outputFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            frameRate = outputFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        }
        frameIntervalUs = 1000000 / frameRate;
    }

    private boolean drainDecoder() {
        boolean worked = false;
        int result = 0;
        // Loops only while the result is 1 (a format or buffer change), so at most one decoded
        // buffer is taken per pass.
        do {
            result = drainVideoDecoder();
            if (result != 0) {
                worked = true;
            }
        } while (result == 1);
        return worked;
    }

    private void feedInput() {
      // Once the output clock reaches outputDuration, encoder input is ended and every stage is
      // marked done.
      if (frameTimeUs >= outputDuration && !encoderInputDone) {
          encoder.signalEndOfInputStream();
          markEndOfInput();
      } else if (framePending && !encoderInputDone) {
          pipelines[currentTrackIndex].drawImage();
          // EGL presentation time is in nanoseconds, hence the factor of 1000.
          encoderSurface.setPresentationTime(frameTimeUs * 1000);
          encoderSurface.swapBuffers();
          framePending = false;
          frameTimeUs += frameIntervalUs;
          writtenFrames++;
      }
    }

    /**
     * Extract decoded structure from current track.
     * Returns 0 when nothing was done, 1 to retry at once, 2 when a buffer was consumed.
     */
    protected int drainVideoDecoder() {
        // After end of stream the clip's end handling runs on every pass instead of dequeuing.
        if (decoderDone) {
            checkTrackEnd();
            return 0;
        }
        // Skips dequeuing while the current image still best matches the requested time.
        if (shouldDecodeMore() && !shouldRender && !isNearFrameTime()) {
            return 0;
        }
        int result = decoders[currentTrackIndex].dequeueOutputBuffer(bufferInfo, 0);
        switch (result) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return 0;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                return 1;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                return 1;
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            decoderDone = true;
            bufferInfo.size = 0;
        } else {
            // A buffer is rendered only if it has data, is not being skipped, lies at or after the
            // clip start and the clip's frame cap is not yet reached; true in releaseOutputBuffer
            // sends it to the pipeline surface.
            boolean doRender = (bufferInfo.size > 0 && !shouldRender &&
                    bufferInfo.presentationTimeUs >= trackStartUs[currentTrackIndex] &&
                    writtenFrames < expectedFrames);
            decoders[currentTrackIndex].releaseOutputBuffer(result, doRender);
            if (doRender) {
                decodedFrames++;
                pipelines[currentTrackIndex].awaitNewImage();
                framePending = true;
                if (decodedFrames == 1) {
                    // The first rendered frame of the clip anchors relativeTimeUs.
                    firstPtsUs = bufferInfo.presentationTimeUs;
                }
                relativeTimeUs = bufferInfo.presentationTimeUs - firstPtsUs;
                onFrame(currentTrack.getFilter(), bufferInfo.presentationTimeUs, durationUs);
            }
            // A skipped frame still advances relativeTimeUs, so the pacing sees the true position.
            if (shouldRender) {
                relativeTimeUs = bufferInfo.presentationTimeUs - firstPtsUs;
            }
            // Without a frame rate in the format, the frame spacing is measured from every
            // non-empty buffer.
            if (!frameRateKnown && bufferInfo.size > 0) {
                updateFrameTiming(bufferInfo.presentationTimeUs);
            }
            // reset this.
            shouldRender = false;
        }
        return 2;
    }

    /**
     * Extract encoded structure from the output pipeline.
     * Returns 0 when nothing was done, 1 to retry at once, 2 when a buffer was consumed.
     */
    protected int drainEncoder() {
        // The format change must come before any data buffer; a second change, or data with no
        // format, throws.
        if (encoderDone) {
            return 0;
        }
        int result = encoder.dequeueOutputBuffer(bufferInfo, 0);
        switch (result) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return 0;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                return 1;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                if (actualOutputFormat != null) {
                    throw new RuntimeException("Video output format changed twice.");
                }
                actualOutputFormat = encoder.getOutputFormat();
                onFormatChanged(actualOutputFormat);
                return 1;
        }
        if (actualOutputFormat == null) {
            throw new RuntimeException("Could not determine actual output format.");
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            encoderDone = true;
            // The end-of-stream buffer is cleared to size 0 but still passed to the muxer with its
            // flags.
            bufferInfo.set(0, 0, 0, bufferInfo.flags);
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // Codec-config buffers are released without being written to the muxer.
            encoder.releaseOutputBuffer(result, false);
            return 1;
        }
        writeOutput(encoder.getOutputBuffer(result), bufferInfo);
        writtenPresentationTimeUs = bufferInfo.presentationTimeUs;
        encoder.releaseOutputBuffer(result, false);
        return 2;
    }

    /**
     * Releases the current track's decoder and surface, the encoder surface and the encoder.
     */
    @Override
    void release() {
        // Only the current clip's decoder and surface are freed here; earlier clips were freed by
        // releaseTrack during switches.
        if (pipelines[currentTrackIndex] != null) {
            pipelines[currentTrackIndex].release();
            pipelines[currentTrackIndex] = null;
        }
        if (encoderSurface != null) {
            encoderSurface.release();
            encoderSurface = null;
        }
        if (decoders[currentTrackIndex] != null) {
            if (decoderStarted) {
                stopCodec(decoders[currentTrackIndex]);
            }
            decoders[currentTrackIndex].release();
            decoders[currentTrackIndex] = null;
        }
        if (encoder != null) {
            if (encoderStarted) {
                stopCodec(encoder);
            }
            encoder.release();
            encoder = null;
        }
    }

    /**
     * Feed encoded structure to decoder.
     * Returns 0 when nothing was done, 2 when a sample was queued.
     */
    protected int feedDecoder() {
        // The input buffer is dequeued before the end check, so an empty end-of-stream buffer can
        // be queued into it.
        if (extractorDone) {
            return 0;
        }
        int trackIndex = extractors[currentTrackIndex].getSampleTrackIndex();
        if (trackIndex >= 0 && trackIndex != (int)trackIndices.get(currentTrackIndex)) {
            return 0;
        }
        long presentationTimeUs = extractors[currentTrackIndex].getSampleTime();
        int result = decoders[currentTrackIndex].dequeueInputBuffer(0);
        if (result < 0) {
            return 0;
        }
        // A negative track index means the extractor has no more samples; a sample past trackEndUs
        // also ends the clip, and the track is then unselected.
        if (trackIndex < 0 || (trackEndUs[currentTrackIndex] != -1 &&
                presentationTimeUs > trackEndUs[currentTrackIndex])) {
            extractorDone = true;
            decoders[currentTrackIndex].queueInputBuffer(result, 0, 0, 0,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            extractors[currentTrackIndex].unselectTrack((int) trackIndices.get(currentTrackIndex));
            return 0;
        }
        ByteBuffer buffer = decoders[currentTrackIndex].getInputBuffer(result);
        int size = extractors[currentTrackIndex].readSampleData(buffer, 0);
        // The decoder receives the remapped output time, not the source time.
        long modifiedTime = adjustTimestamp(presentationTimeUs);
        decoders[currentTrackIndex].queueInputBuffer(result, 0, size, modifiedTime, 0);
        extractors[currentTrackIndex].advance();
        return 2;
    }

    private void markEndOfInput() {
       decoderDone = true;
       extractorDone = true;
       encoderInputDone = true;
       // The track is unselected only while the extractor still reports a sample time.
       if (extractors[currentTrackIndex].getSampleTime() != -1) {
           extractors[currentTrackIndex].unselectTrack((int)trackIndices.get(currentTrackIndex));
       }
    }

    /**
     * Maps a source time through the first range that has not ended before it: (t - x) / speed +
     * outputStart. For range [1,000,000, 3,000,000] at speed 2 with outputStart 1,000,000, t =
     * 2,000,000 maps to 1,500,000. If ranges were passed over, one entry is removed from the
     * front; a time past every range maps to 0. Without a list, the time is divided by timeScale.
     */
    private long adjustTimestamp(long originalTime) {
        long modifiedTime = 0L;
        if (pendingTimestamps != null) {
            boolean poppedList = false;
            for (int i = 0; i < pendingTimestamps.size(); i++) {
                FrameRange range = (FrameRange)pendingTimestamps.get(i);
                if (originalTime > range.bounds.y) {
                    poppedList = true;
                    continue;
                }
                modifiedTime = (long)((originalTime - range.bounds.x)
                        / range.speed + range.outputStart);
                break;
            }
            if (poppedList) {
                pendingTimestamps.remove(0);
            }
        } else {
            modifiedTime = (long)(originalTime / timeScale);
        }
        return modifiedTime;
    }
}
