package app.audio.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;

/**
 * PCM helpers of the mixer, whose mix format is 44.1 kHz stereo 16-bit little-endian. Downmixes
 * interleaved 16-bit little-endian PCM to stereo. A frame holds one sample per channel, so the
 * frame stride is 2 * channels bytes.
 */
public abstract class AudioMath
{
    /**
     * How far ahead of its start a track's decoder is started, so its samples are ready in time.
     */
    public static final long LEAD_TIME_US = 500_000L;
    /**
     * Slack added to a length before it is cut into whole minutes of segment files.
     */
    public static final long marginUs = 100_000L;
    /**
     * Bytes per second of the mix format: 44100 frames of 2 channels of 2 bytes.
     */
    private static final long BYTES_PER_SECOND = 44100L * 2 * 2;

    public static long bytesToUs(long bytes) {
        return bytes * 1_000_000L / BYTES_PER_SECOND;
    }

    public static long bytesToNanos(long bytes) {
        return bytes * 1_000_000_000L / BYTES_PER_SECOND;
    }

    /**
     * Adds a sample to the running mix, held inside the 16-bit range.
     */
    public static float mixSample(float mix, float sample) {
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix + sample));
    }

    /**
     * An audio track the mixer can decode and downmix: a sample rate and 1 to 6 channels.
     */
    public static boolean isSupportedFormat(MediaFormat format) {
        if (format == null || !format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) return false;
        if (!format.containsKey(MediaFormat.KEY_SAMPLE_RATE) || !format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) return false;
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        return channels >= 1 && channels <= 6;
    }

    public static AudioTrack createAudioTrack() {
        int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        return new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 512), AudioTrack.MODE_STREAM);
    }

    /**
     * Without a track the bytes are dropped.
     */
    public static void writeAudio(byte[] pcm, AudioTrack track) {
        if (track != null) track.write(pcm, 0, pcm.length);
    }

    /**
     * These planes are shared by all calls to convertChannels. Each branch refills the planes it uses
     * before reading them.
     */
    private static int[] firstPlane;
    private static int[] secondPlane;
    private static int[] middlePlane;
    private static int[] thirdPlane;
    private static int[] fourthPlane;

    /**
     * Reads one 16-bit sample per frame. channelTotal is the byte offset inside a frame and
     * skipAmount is the frame stride, so with three channels, sample i of the second channel
     * starts at byte 6 * i + 2.
     */
    private static int[] readSamples(byte[] audioData, int channelTotal, int skipAmount, int sampleTotal) {
        final int[] array = new int[sampleTotal];
        for (int i = 0; i < sampleTotal; ++i) {
            int n = skipAmount * i + channelTotal;
            // The low byte is masked to unsigned while the high byte keeps its sign, giving a
            // signed value in -32768..32767.
            array[i] = (0xFF & audioData[n]) + (audioData[n + 1] << 8);
        }
        return array;
    }

    /**
     * Converts interleaved 16-bit little-endian PCM with the given channel count to stereo.
     */
    public static byte[] convertChannels(byte[] input, int channels) {
        if (input == null)
            return null;

        byte[] output;
        int i;

        // Each 2-byte sample is written twice, once to left and once to right, so 4 input bytes
        // become 8 output bytes. The input length must be even.
        if (channels == 1) {
            output = new byte[input.length * 2];
            for (i = 0; i < input.length; i += 2) {
                output[i * 2] = input[i];
                output[i * 2 + 1] = input[i + 1];
                output[i * 2 + 2] = input[i];
                output[i * 2 + 3] = input[i + 1];
            }
        } else if (channels == 2)
            output = input.clone();
        else {
            // Only whole frames are kept, at 4 output bytes each, and a trailing partial frame is
            // dropped. Six channels and 1000 input bytes give 83 frames and 332 bytes. Above six
            // channels nothing is written and the output stays all zero.
            output = new byte[input.length / (channels * 2) * 4];
            switch (channels) {
                case 3:
                    firstPlane = readSamples(input, 0, 2 * channels, output.length/4);
                    secondPlane = readSamples(input, 2, 2 * channels, output.length/4);
                    middlePlane = readSamples(input, 4, 2 * channels, output.length/4);
                    break;
                case 4:
                    firstPlane = readSamples(input, 0, 2 * channels, output.length/4);
                    secondPlane = readSamples(input, 2, 2 * channels, output.length/4);
                    thirdPlane = readSamples(input, 4, 2 * channels, output.length/4);
                    fourthPlane = readSamples(input, 6, 2 * channels, output.length/4);
                    break;
                case 5:
                    firstPlane = readSamples(input, 0, 2 * channels, output.length/4);
                    secondPlane = readSamples(input, 2, 2 * channels, output.length/4);
                    middlePlane = readSamples(input, 4, 2 * channels, output.length/4);
                    thirdPlane = readSamples(input, 6, 2 * channels, output.length/4);
                    fourthPlane = readSamples(input, 8, 2 * channels, output.length/4);
                    break;
                // The fourth channel (low frequencies) is skipped; the two surround channels follow it.
                case 6:
                    firstPlane = readSamples(input, 0, 2 * channels, output.length/4);
                    secondPlane = readSamples(input, 2, 2 * channels, output.length/4);
                    middlePlane = readSamples(input, 4, 2 * channels, output.length/4);
                    thirdPlane = readSamples(input, 8, 2 * channels, output.length/4);
                    fourthPlane = readSamples(input, 10, 2 * channels, output.length/4);
                    break;
            }
            switch (channels) {
                case 3: {
                    for (int i2 = 0; i2 < output.length / 4; ++i2) {
                        // The middle channel is added to both sides at 0.7071, about 1/√2. A first
                        // sample of 1000 and a middle sample of 2000 give 2414.
                        final int left = (int)mixSample(firstPlane[i2], 0.7071f * middlePlane[i2]);
                        final int right = (int)mixSample(secondPlane[i2], 0.7071f * middlePlane[i2]);
                        output[i2 * 4] = (byte)(left & 0xFF);
                        // Masking with 0xFF00 and shifting keeps the high byte, so negative values
                        // are stored as correct two's complement in little-endian order.
                        output[i2 * 4 + 1] = (byte)((left & 0xFF00) >> 8);
                        output[i2 * 4 + 2] = (byte)(right & 0xFF);
                        output[i2 * 4 + 3] = (byte)((right & 0xFF00) >> 8);
                    }
                    break;
                }
                case 4: {
                    for (int i2 = 0; i2 < output.length / 4; ++i2) {
                        // Left is the mean of the first and third channels, and right is the mean
                        // of the second and fourth. Values of 1000 and 3000 give 2000, and the
                        // cast truncates toward zero.
                        final int left = (int)((firstPlane[i2] + thirdPlane[i2]) * 0.5f);
                        final int right = (int)((secondPlane[i2] + fourthPlane[i2]) * 0.5f);
                        output[i2 * 4] = (byte)(left & 0xFF);
                        output[i2 * 4 + 1] = (byte)((left & 0xFF00) >> 8);
                        output[i2 * 4 + 2] = (byte)(right & 0xFF);
                        output[i2 * 4 + 3] = (byte)((right & 0xFF00) >> 8);
                    }
                    break;
                }
                case 5:
                case 6: {
                    for (int i2 = 0; i2 < output.length / 4; ++i2) {
                        // Left is the first channel plus 0.7071 times the sum of the middle and
                        // third channels. With 1000, 2000 and 0 this gives 2414.
                        final int left = (int)mixSample(firstPlane[i2], 0.7071f * (middlePlane[i2] + thirdPlane[i2]));
                        final int right = (int)mixSample(secondPlane[i2], 0.7071f * (middlePlane[i2] + fourthPlane[i2]));
                        output[i2 * 4] = (byte)(left & 0xFF);
                        output[i2 * 4 + 1] = (byte)((left & 0xFF00) >> 8);
                        output[i2 * 4 + 2] = (byte)(right & 0xFF);
                        output[i2 * 4 + 3] = (byte)((right & 0xFF00) >> 8);
                    }
                    break;
                }
            }
        }
        return output;
    }
}
