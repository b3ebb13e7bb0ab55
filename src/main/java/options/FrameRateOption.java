package options;

import app.media.FrameRate;

/**
 * A frame rate offered by the export dialog, and whether the device's encoder reaches it.
 */
public class FrameRateOption {
    private final FrameRate frameRate;
    private boolean supported;

    public FrameRateOption(FrameRate frameRate) {
        this.frameRate = frameRate;
    }

    public FrameRate getFrameRate() {
        return frameRate;
    }

    public boolean isSupported() {
        return supported;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }
}
