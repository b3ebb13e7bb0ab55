package app.media5;

import app.media.FrameRate;
import app.media.VideoQuality;

import options.FrameRateOption;

import options.ResolutionOption;

import android.media.MediaCodecInfo;
import android.util.Range;

import java.util.ArrayList;
import java.util.List;

public abstract class ResolutionOptions {

    /**
     * Creates one option per FrameRate value, supported when its fps is at most the limit;
     * Integer.MAX_VALUE marks all of them supported.
     */
    public static List buildLevelOptions(int fps){
        List list = new ArrayList();
        for (FrameRate of : FrameRate.values()) {
            FrameRateOption rateOption = new FrameRateOption(of);
            rateOption.setSupported(of.getFps() <= fps);
            list.add(rateOption);
        }
        return list;
    }

    public static Range getAchievableFrameRates(int width, int height, MediaCodecInfo.VideoCapabilities vc){
        return vc.getAchievableFrameRatesFor(width, height);
    }

    public static List buildOptionsForRatio(float aspectRatio, MediaCodecInfo.VideoCapabilities vc) {
        List options = new ArrayList();
        for (VideoQuality videoQuality : VideoQuality.values()) {
            ResolutionOption resolutionOption = new ResolutionOption(videoQuality);
            options.add(resolutionOption);
            // These defaults apply before the checks, so a size skipped by continue, or one that
            // throws, stays in the list as unsupported with every frame rate marked supported.
            resolutionOption.setSupported(false);
            resolutionOption.setFrameRates(buildLevelOptions(Integer.MAX_VALUE));
            try {
                if (aspectRatio >= 1f) {
                    // Landscape or square: the width is rounded down to the codec's width
                    // alignment, and the height is derived from the ratio and rounded down as
                    // well. For example, width 1920, ratio 16/9 and alignment 2 give 1920x1080.
                    int fitWidth = videoQuality.getWidth() - videoQuality.getWidth() % vc.getWidthAlignment();
                    int heightMax = (int) vc.getSupportedHeightsFor(fitWidth).getUpper();
                    int rawFitHeight = Math.round(fitWidth / aspectRatio);
                    int fitHeight = rawFitHeight - rawFitHeight % vc.getHeightAlignment();
                    if (fitHeight > heightMax) continue;

                    Range frameRatesRange = getAchievableFrameRates(fitWidth, fitHeight, vc);
                    // The achievable upper rate is truncated to an int (59.94 becomes 59) and also
                    // caps the frame-rate list.
                    resolutionOption.setSupported(((Double) frameRatesRange.getUpper()).intValue() >= FrameRate.FPS_24.getFps());
                    resolutionOption.setFrameRates(buildLevelOptions(((Double) frameRatesRange.getUpper()).intValue()));
                } else {
                    // Portrait: the quality's width is used as the height, so 1920 with ratio
                    // 0.5625 gives 1920 tall by 1080 wide.
                    int fitHeight = videoQuality.getWidth() - videoQuality.getWidth() % vc.getHeightAlignment();
                    int widthMax = (int) vc.getSupportedWidthsFor(fitHeight).getUpper();
                    int rawFitWidth = Math.round(fitHeight * aspectRatio);
                    int fitWidth = rawFitWidth - rawFitWidth % vc.getWidthAlignment();
                    if (fitWidth > widthMax) continue;

                    Range frameRatesRange = getAchievableFrameRates(fitWidth, fitHeight, vc);
                    resolutionOption.setSupported(((Double) frameRatesRange.getUpper()).intValue() >= FrameRate.FPS_24.getFps());
                    resolutionOption.setFrameRates(buildLevelOptions(((Double) frameRatesRange.getUpper()).intValue()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return options;
    }
}
