/*
 * Holds the upper limits one audio codec type reports, maximum bitrate, channel count and sample
 * rate, next to the MIME type inherited from MimeTypeBase. Each field starts at 0 until
 * MediaValidator.loadCodecs sets it.
 */
package app.media2;

public class AudioCodecInfo extends MimeTypeBase {
    private int maxBitrate;
    private int maxChannels;
    private int maxSampleRate;

    public int getMaxBitrate() {
        return this.maxBitrate;
    }

    public int getMaxChannels() {
        return this.maxChannels;
    }

    public int getMaxSampleRate() {
        return this.maxSampleRate;
    }

    public void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    public void setMaxChannels(int maxChannels) {
        this.maxChannels = maxChannels;
    }

    public void setMaxSampleRate(int maxSampleRate) {
        this.maxSampleRate = maxSampleRate;
    }
}
