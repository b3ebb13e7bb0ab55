package app.audio.trim;

/**
 * Stretches 44.1 kHz stereo 16-bit PCM in time and resamples it, by pitch-synchronous overlap-add:
 * a pitch period is found by the smallest mean difference between neighbouring periods, and
 * periods are skipped or repeated with a cross-fade. rate changes the tempo without changing the
 * pitch, speed resamples (speed 2 keeps every second frame), pitch shifts both against each other.
 * All counts are frames; buffers hold channelCount shorts a frame. SegmentDecoder reads and resets
 * the fields directly.
 */
public final class TimeStretcher {
    private static final int SAMPLE_RATE = 44100;
    private static final int MIN_PITCH_HZ = 65;
    private static final int MAX_PITCH_HZ = 400;

    public float rate = 1.0f;
    public float pitch = 1.0f;
    public float speed = 1.0f;
    public int channelCount = 2;
    /**
     * Input not yet processed: outputCount frames of bufferCapacity.
     */
    public short[] buffer;
    public int bufferCapacity;
    public int outputCount;
    /**
     * Processed frames ready to be taken: pending of them.
     */
    public short[] outputBuffer;
    public int pending;
    /**
     * Frames waiting for the resampler: inputSampleCount of them in resampleBuffer.
     */
    public int inputSampleCount;
    /**
     * Frames needed to find a pitch period: two of the longest periods.
     */
    public int overlapLength;
    /**
     * Frames still to be copied unchanged after a period was skipped or repeated.
     */
    public int overlapCounter;
    /**
     * The resampler's positions in the input and the output within one cycle of the two rates.
     */
    public int inputSkip;
    public int outputSkip;

    private final int minPeriod;
    private final int maxPeriod;
    private int outputCapacity;
    private short[] resampleBuffer;
    private int resampleCapacity;
    private final short[] monoBuffer;

    public TimeStretcher() {
        minPeriod = SAMPLE_RATE / MAX_PITCH_HZ;
        maxPeriod = SAMPLE_RATE / MIN_PITCH_HZ;
        overlapLength = 2 * maxPeriod;
        bufferCapacity = overlapLength;
        buffer = new short[bufferCapacity * channelCount];
        outputCapacity = overlapLength;
        outputBuffer = new short[outputCapacity * channelCount];
        resampleCapacity = overlapLength;
        resampleBuffer = new short[resampleCapacity * channelCount];
        monoBuffer = new short[overlapLength];
    }

    /**
     * Adds numFrames frames of input (none for a null array) and processes what can be.
     */
    public void putSamples(short[] samples, int numFrames) {
        if (samples != null && numFrames > 0) {
            growInput(numFrames);
            receiveSamples(buffer, outputCount, samples, 0, numFrames);
            outputCount += numFrames;
        }
        int firstNewFrame = pending;
        float tempo = rate / pitch;
        if (tempo > 1.00001f || tempo < 0.99999f) {
            changeTempo(tempo);
        } else {
            copyToOutput(buffer, 0, outputCount);
            outputCount = 0;
        }
        float resampleRate = speed * pitch;
        if (resampleRate != 1.0f) resample(resampleRate, firstNewFrame);
    }

    /**
     * Copies numFrames frames from src at srcPos to dest at destPos.
     */
    public void receiveSamples(short[] dest, int destPos, short[] src, int srcPos, int numFrames) {
        System.arraycopy(src, srcPos * channelCount, dest, destPos * channelCount, numFrames * channelCount);
    }

    private void growInput(int numFrames) {
        if (outputCount + numFrames > bufferCapacity) {
            bufferCapacity += (bufferCapacity >> 1) + numFrames;
            buffer = resize(buffer, bufferCapacity);
        }
    }

    private void growOutput(int numFrames) {
        if (pending + numFrames > outputCapacity) {
            outputCapacity += (outputCapacity >> 1) + numFrames;
            outputBuffer = resize(outputBuffer, outputCapacity);
        }
    }

    private short[] resize(short[] old, int frames) {
        short[] grown = new short[frames * channelCount];
        System.arraycopy(old, 0, grown, 0, Math.min(old.length, grown.length));
        return grown;
    }

    private void copyToOutput(short[] src, int position, int numFrames) {
        growOutput(numFrames);
        receiveSamples(outputBuffer, pending, src, position, numFrames);
        pending += numFrames;
    }

    private void changeTempo(float tempo) {
        if (outputCount < overlapLength) return;
        int position = 0;
        do {
            if (overlapCounter > 0) {
                int frames = Math.min(overlapCounter, overlapLength);
                copyToOutput(buffer, position, frames);
                overlapCounter -= frames;
                position += frames;
            } else {
                int period = findPitchPeriod(buffer, position);
                if (tempo > 1.0f) {
                    position += period + skipPeriod(position, tempo, period);
                } else {
                    position += repeatPeriod(position, tempo, period);
                }
            }
        } while (position + overlapLength <= outputCount);
        receiveSamples(buffer, 0, buffer, position, outputCount - position);
        outputCount -= position;
    }

    /**
     * Faster: the period at position and the next one are cross-faded into one.
     */
    private int skipPeriod(int position, float tempo, int period) {
        int frames;
        if (tempo >= 2.0f) {
            frames = (int) (period / (tempo - 1.0f));
        } else {
            frames = period;
            overlapCounter = (int) (period * (2.0f - tempo) / (tempo - 1.0f));
        }
        growOutput(frames);
        overlapAdd(frames, outputBuffer, pending, buffer, position, buffer, position + period);
        pending += frames;
        return frames;
    }

    /**
     * Slower: the period at position is written, then a cross-fade of the next period into it.
     */
    private int repeatPeriod(int position, float tempo, int period) {
        int frames;
        if (tempo < 0.5f) {
            frames = (int) (period * tempo / (1.0f - tempo));
        } else {
            frames = period;
            overlapCounter = (int) (period * (2.0f * tempo - 1.0f) / (1.0f - tempo));
        }
        growOutput(period + frames);
        receiveSamples(outputBuffer, pending, buffer, position, period);
        overlapAdd(frames, outputBuffer, pending + period, buffer, position + period, buffer, position);
        pending += period + frames;
        return frames;
    }

    private void overlapAdd(int frames, short[] out, int outPos, short[] down, int downPos, short[] up, int upPos) {
        for (int c = 0; c < channelCount; c++) {
            int o = outPos * channelCount + c;
            int d = downPos * channelCount + c;
            int u = upPos * channelCount + c;
            for (int t = 0; t < frames; t++) {
                out[o] = (short) ((down[d] * (frames - t) + up[u] * t) / frames);
                o += channelCount;
                d += channelCount;
                u += channelCount;
            }
        }
    }

    /**
     * The period, between the longest and the shortest, whose frames differ least from the frames
     * one period later, on the channels' mean.
     */
    private int findPitchPeriod(short[] samples, int position) {
        for (int i = 0; i < overlapLength; i++) {
            int sum = 0;
            for (int c = 0; c < channelCount; c++) sum += samples[(position + i) * channelCount + c];
            monoBuffer[i] = (short) (sum / channelCount);
        }
        int bestPeriod = maxPeriod;
        long bestDiff = Long.MAX_VALUE;
        for (int period = minPeriod; period <= maxPeriod; period++) {
            long diff = 0;
            for (int i = 0; i < period; i++) diff += Math.abs(monoBuffer[i] - monoBuffer[i + period]);
            // compares diff / period without dividing
            if (bestDiff == Long.MAX_VALUE || diff * bestPeriod < bestDiff * period) {
                bestDiff = diff;
                bestPeriod = period;
            }
        }
        return bestPeriod;
    }

    /**
     * Resamples the frames written since firstNewFrame by linear interpolation: factor 2 gives half
     * as many frames. The last frame stays behind for the next call.
     */
    private void resample(float factor, int firstNewFrame) {
        int newRate = (int) (SAMPLE_RATE / factor);
        int oldRate = SAMPLE_RATE;
        while (newRate > (1 << 14) || oldRate > (1 << 14)) {
            newRate >>= 1;
            oldRate >>= 1;
        }
        if (pending == firstNewFrame) return;
        int frames = pending - firstNewFrame;
        if (inputSampleCount + frames > resampleCapacity) {
            resampleCapacity += (resampleCapacity >> 1) + frames;
            resampleBuffer = resize(resampleBuffer, resampleCapacity);
        }
        receiveSamples(resampleBuffer, inputSampleCount, outputBuffer, firstNewFrame, frames);
        pending = firstNewFrame;
        inputSampleCount += frames;
        int position;
        for (position = 0; position < inputSampleCount - 1; position++) {
            while ((inputSkip + 1) * newRate > outputSkip * oldRate) {
                growOutput(1);
                int at = (outputSkip * oldRate);
                int left = inputSkip * newRate;
                int right = (inputSkip + 1) * newRate;
                for (int c = 0; c < channelCount; c++) {
                    int l = resampleBuffer[position * channelCount + c];
                    int r = resampleBuffer[(position + 1) * channelCount + c];
                    outputBuffer[pending * channelCount + c] = (short) (((right - at) * l + (at - left) * r) / (right - left));
                }
                outputSkip++;
                pending++;
            }
            inputSkip++;
            if (inputSkip == oldRate) {
                inputSkip = 0;
                outputSkip = 0;
            }
        }
        receiveSamples(resampleBuffer, 0, resampleBuffer, position, inputSampleCount - position);
        inputSampleCount -= position;
    }
}
