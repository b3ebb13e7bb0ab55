package options;

import java.util.List;

import app.media.VideoQuality;

/**
 * A resolution offered by the export dialog, whether the device's encoder can write it, and the
 * frame rates (FrameRateOption) it reaches at that size.
 */
public class ResolutionOption {
    private final VideoQuality quality;
    private boolean supported;
    private List<FrameRateOption> frameRates;

    public ResolutionOption(VideoQuality quality) {
        this.quality = quality;
    }

    public VideoQuality getQuality() {
        return quality;
    }

    public boolean isSupported() {
        return supported;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    public List<FrameRateOption> getFrameRates() {
        return frameRates;
    }

    public void setFrameRates(List<FrameRateOption> frameRates) {
        this.frameRates = frameRates;
    }
}
