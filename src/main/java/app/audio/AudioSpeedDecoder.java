/*
 * Turns decoded audio into encoder input while changing its playback speed and, when needed, its
 * sample rate. Each decoder output buffer goes through processOutput. Its bytes are mixed by
 * ChannelMixer, resampled when the source rate differs from the stretcher's rate, stretched by
 * speedProcessor at the speed of the FrameRange covering its timestamp, and pushed into pcmSink.
 * feedEncoder later takes chunks of at most maxChunkSamples from pcmSink and stamps them from the
 * running sampleCount. It ends with an end-of-stream buffer once input has ended and pcmSink is
 * empty. setup must run before onFormatChanged, which reads inputSampleRate.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import mix.ChannelMixer;

import pcm.SampleQueue;

import speed.FrameRange;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

class AudioSpeedDecoder extends BaseAudioProcessor {
    /**
     * Pending speed ranges in order; applySpeedChanges removes the front entry once the decoder
     * timestamp has passed its end.
     */
    private ArrayList speedChanges;
    /**
     * Set when the decoder reports no more output; only then may a partial chunk or the
     * end-of-stream buffer be queued.
     */
    boolean inputEnded;
    /**
     * Shorts already queued to the encoder, counted over all channels; the next chunk's timestamp
     * is derived from it.
     */
    private long sampleCount;
    private TimeStretcher speedProcessor;
    /**
     * Exists only when the source and stretcher rates differ, and is dropped at end of input.
     */
    private TimeStretcher resampler;
    private int inputSampleRate;
    private int maxChunkSamples;
    private SampleQueue pcmSink;
    private float playbackRate;
    /**
     * Cleared once the end-of-stream buffer is queued, after which feedEncoder queues nothing
     * more.
     */
    private boolean acceptingInput;
    private ByteBuffer outputBuffer;
    /**
     * Source sample rate over the stretcher's rate; exactly 1.0 means no resampling.
     */
    private float rateRatio;
    /**
     * True while the next in-range FrameRange still has to push its speed to speedProcessor; it
     * starts true so the first range is applied.
     */
    private boolean speedChanged;
    private boolean tempoAdjust;

    AudioSpeedDecoder(MediaCodec mediaCodec,
                      MediaCodec muxer,
                      MediaFormat muxVideoFormat,
                      boolean tempoAdjust) {
        super(mediaCodec, muxer, muxVideoFormat);
        this.speedProcessor = null;
        this.playbackRate = 1.0f;
        this.inputEnded = false;
        this.maxChunkSamples = 2048;
        this.sampleCount = 0;

        this.outputBuffer = null;
        this.acceptingInput = true;

        this.speedChanges = null;
        this.speedChanged = true;

        this.rateRatio = 1.0f;
        this.tempoAdjust = tempoAdjust;
    }


    AudioSpeedDecoder(MediaCodec mediaCodec,
                      MediaCodec muxer,
                      MediaFormat muxVideoFormat,
                      ArrayList changes,
                      boolean tempoAdjust,
                      boolean noAudio,
                      boolean noVideo,
                      long encodedHash) {

        this(mediaCodec, muxer, muxVideoFormat, tempoAdjust);

        // The copy is needed because applySpeedChanges removes entries, and changes must not be
        // null; ArrayList.clone is shallow, so the FrameRange objects are shared with the caller.
        this.speedChanges = (ArrayList) changes.clone();
        this.noAudio = noAudio;
        this.noVideo = noVideo;
        this.encodedHash = encodedHash;
    }

    @Override
    public void onFormatChanged(MediaFormat newFormat) {
        super.onFormatChanged(newFormat);
        if (this.inputChannelCount > 6) {
            throw new UnsupportedOperationException("Input channel count (" + this.inputChannelCount + ") not supported.");
        } else {
            this.inputEnded = false;
            this.acceptingInput = true;
            // 2048 * 16 gives a 32768-byte direct buffer, and every chunk from ChannelMixer.mix
            // must fit in it.
            this.outputBuffer = ByteBuffer.allocateDirect(this.maxChunkSamples * 16).order(ByteOrder.nativeOrder());
            // Example: a 48000 Hz source with a 44100 Hz stretcher gives about 1.088, so a
            // resampler is created; equal rates give exactly 1.0 and no resampler.
            this.rateRatio = (float) this.sourceSampleRate * 1.0f / inputSampleRate;
            if (Float.compare(rateRatio, 1.0F) != 0) {
                this.resampler = new TimeStretcher(this.sourceSampleRate, channelCount);
                this.resampler.setSpeed(rateRatio);
            }
        }
    }

    /**
     * Handles one decoder output; an index of -1 or a null buffer means the decoder is finished
     * and triggers the final drain.
     */
    public void processOutput(int outputIndex, long decoderTimeAvailable) {
        if (sourceFormat == null) {
            throw new RuntimeException("Buffer received before format!");
        } else {
            ByteBuffer outputBuffer = outputIndex == -1 ? null : decoder.getOutputBuffer(outputIndex);
            if (outputBuffer == null) {
                // The flush pushes out samples still held in the stretcher; the array is sized
                // samplesAvailable times channelCount, as in the normal path.
                this.speedProcessor.flush();
                short[] flushed = new short[this.speedProcessor.samplesAvailable() * this.channelCount];
                this.speedProcessor.readSamples(flushed, this.speedProcessor.samplesAvailable());
                this.pcmSink.add(flushed);
                this.inputEnded = true;
                if (this.resampler != null) {
                    this.resampler = null;
                }
            } else {
                // Bytes are copied out before the buffer is released, because a released buffer
                // goes back to the codec.
                byte[] outData = new byte[outputBuffer.remaining()];
                outputBuffer.get(outData);
                decoder.releaseOutputBuffer(outputIndex, false);
                ByteBuffer inputBuffer = this.processBytes(outData);
                // Speed is updated before this chunk enters the stretcher, so the chunk is
                // stretched at the speed for its own timestamp.
                applySpeedChanges(decoderTimeAvailable);

                processBuffer(inputBuffer, decoderTimeAvailable);

                short[] samples = new short[this.speedProcessor.samplesAvailable() * this.channelCount];     // Multiply by number of channels
                this.speedProcessor.readSamples(samples, this.speedProcessor.samplesAvailable());

                this.pcmSink.add(samples);
            }
        }
    }

    private boolean queueInputFrame(int inputBufferIndex, int numSamplesAvailable) {
        if (numSamplesAvailable >= this.maxChunkSamples) {
            return this.queueFrames(this.maxChunkSamples, inputBufferIndex);
        } else if (numSamplesAvailable > 0 && numSamplesAvailable < this.maxChunkSamples) {
            return this.queueFrames(numSamplesAvailable, inputBufferIndex);
        } else {
            // With pcmSink empty, end-of-stream is queued only after inputEnded; otherwise false
            // is returned and nothing is queued.
            return this.inputEnded && numSamplesAvailable == 0 ? this.queueEndOfStream(inputBufferIndex) : false;
        }
    }

    /**
     * Converts the decoded bytes and copies them into the reused output buffer.
     */
    private ByteBuffer processBytes(byte[] byteInputArray) {
        byte[] processedAudio = ChannelMixer.mix(byteInputArray, inputChannelCount);
        outputBuffer.clear();
        outputBuffer.limit(processedAudio.length);
        outputBuffer.put(processedAudio);
        // rewind sets position 0 and keeps the limit, so the returned buffer exposes exactly the
        // mixed bytes.
        outputBuffer.rewind();
        return outputBuffer;
    }

    private boolean queueEndOfStream(int inputBufferIndex) {
        this.acceptingInput = false;
        return this.queueSamples(null, inputBufferIndex);
    }

    private boolean queueSamples(short[] array, int inputBufferIndex) {
        if (array == null) {
            // Flag 4 is MediaCodec.BUFFER_FLAG_END_OF_STREAM; the empty buffer carries only that
            // flag.
            this.encoder.queueInputBuffer(inputBufferIndex, 0, 0, 0L, 4);
            return false;
        } else {
            ShortBuffer audioBuffer = this.encoder.getInputBuffer(inputBufferIndex).asShortBuffer();
            audioBuffer.clear();
            audioBuffer.put(array);
            // The count is in shorts across all channels. The timestamp is taken before this chunk
            // is counted, so it marks the chunk's start. The byte size is the short count times 2.
            long presentationTimeUs = sampleCountToTimeUs(this.sampleCount, this.speedProcessor.getSampleRate(), channelCount);
            this.sampleCount += array.length;
            this.encoder.queueInputBuffer(inputBufferIndex, 0, array.length * 2, presentationTimeUs, 0);
            return true;
        }
    }

    /**
     * The buffer is rewritten in place. Its shorts go through resampler and the output replaces
     * them, with the limit reset to the new byte length. Dividing by channelCount turns shorts
     * into frames: 4096 stereo shorts are 2048 frames.
     */
    private void resampleBuffer(ByteBuffer buffer) {
        int inputSize = buffer.limit() / 2;
        short[] pcmInput = new short[inputSize];
        buffer.asShortBuffer().get(pcmInput);
        this.resampler.writeSamples(pcmInput, inputSize / channelCount);
        int samplesToRetrieve = this.resampler.samplesAvailable() * channelCount;
        short[] resampled = new short[samplesToRetrieve];
        this.resampler.readSamples(resampled, resampler.samplesAvailable());
        buffer.clear();
        buffer.limit(resampled.length * 2);
        buffer.position(0);
        buffer.asShortBuffer().put(resampled);
        buffer.rewind();
    }

    private boolean queueFrames(int numFrames, int inputBufferIndex) {
        short[] pcm = this.pcmSink.take(numFrames);
        return this.queueSamples(pcm, inputBufferIndex);
    }

    private boolean queueWithSpeed(int inputBufferIndex, int numSamplesAvailable) {
        if (numSamplesAvailable >= this.maxChunkSamples) {
            return this.queueFrames(this.maxChunkSamples, inputBufferIndex);
        } else if (this.inputEnded && numSamplesAvailable > 0 && numSamplesAvailable < this.maxChunkSamples) {
            return this.queueFrames(numSamplesAvailable, inputBufferIndex);
        } else {
            return this.inputEnded && numSamplesAvailable == 0 ? this.queueEndOfStream(inputBufferIndex) : false;
        }
    }

    /**
     * Walks the ranges from the front. Each range ending before the timestamp marks a change, and
     * the first range still open supplies the speed. Example: ranges 0–1 s at 2.0 and 1–3 s at 0.5
     * with a timestamp of 1.2 s skip the first, apply 0.5 and remove the first. A later call at
     * 1.5 s finds speedChanged false and changes nothing. Only one entry is removed per call.
     */
    private void applySpeedChanges(long decoderTimeAvailable) {
        if (speedChanges != null) {
            boolean removeFirstChange = false;
            for (int i = 0; i < speedChanges.size(); i++) {
                FrameRange change = (FrameRange) speedChanges.get(i);
                if (decoderTimeAvailable > change.range.endUs) {
                    removeFirstChange = true;
                    speedChanged = true;
                    continue;
                }

                if (speedChanged) {
                    playbackRate = change.speed;
                    speedChanged = false;
                    if (tempoAdjust) {    // only change tempo if setting is enabled
                        speedProcessor.setSpeed(playbackRate);
                    } else {
                        speedProcessor.setRate(playbackRate);
                    }
                }

                break;
            }
            if (removeFirstChange) {
                speedChanges.remove(0);
            }
        }
    }

    private void processBuffer(ByteBuffer buffer, long timeAvailable) {
        if (Float.compare(rateRatio, 1.0F) != 0) {
            resampleBuffer(buffer);
        }
        // add the buffer to speedProcessor
        int inputSize = buffer.limit() / 2;
        short[] pcmInput = new short[inputSize];
        buffer.asShortBuffer().get(pcmInput);
        buffer.rewind();
        // With noAudio or noVideo set, the same shorts also go to recordSamples with the decoder
        // timestamp.
        if (noAudio || noVideo) {
            recordSamples(pcmInput, timeAvailable);
        }
        this.speedProcessor.writeSamples(pcmInput, inputSize / channelCount);
    }

    /**
     * Moves at most one chunk from pcmSink into one encoder input buffer per call and returns true
     * only when audio was queued. While input is open it holds back until maxChunkSamples are
     * queued, so the encoder gets full chunks until the end.
     */
    public boolean feedEncoder(long timeoutUs) {
        boolean decoded = false;
        int inputIndex = this.pcmSink.size();
        if (this.speedProcessor != null && this.acceptingInput && (this.inputEnded || inputIndex != 0)) {
            // Example: with input open and 1000 queued, no encoder buffer is dequeued; at 2048 or
            // more a full chunk goes out.
            if (!this.inputEnded && inputIndex > 0 && inputIndex < this.maxChunkSamples) {
                return false;
            }
            // A negative result means no encoder input buffer came free within timeoutUs.
            int index = this.encoder.dequeueInputBuffer(timeoutUs);
            if (index < 0) {
                return false;
            }
            // Below speed 1.0 queueWithSpeed is used, otherwise queueInputFrame; after the checks
            // above, each takes a full chunk, the remainder, or end-of-stream.
            decoded = Float.compare(this.playbackRate, 1.0F) < 0 ? this.queueWithSpeed(index, inputIndex) : this.queueInputFrame(index, inputIndex);
        }

        return decoded;
    }

    public long getSampleCount() {
        return sampleCount;
    }

    /**
     * Replacing the count shifts every timestamp queueSamples computes afterwards.
     */
    public void setSampleCount(long encodedSize) {
        sampleCount = encodedSize;
    }

    /**
     * Must run before onFormatChanged, which divides by the inputSampleRate taken here.
     */
    void setup(TimeStretcher processor, SampleQueue sink) {
        speedProcessor = processor;
        inputSampleRate = speedProcessor.getSampleRate();
        pcmSink = sink;
    }
}
