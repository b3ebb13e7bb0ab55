/*
 * Decides whether a media file at a content URI fits the device's decoders, returning one of the
 * result strings below or "compressing". loadCodecs scans the decoder list into static lists of
 * per-type limits and records the size of the widest hardware AVC decoder. checkCompatibility
 * opens the file with MediaExtractor, finds the first track of the requested kind and hands its
 * format to findVideoCodec or findAudioCodec. All state is static and shared across calls.
 */
package app.media2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Range;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class MediaValidator {
    public static CamcorderProfile camcorderProfile = CamcorderProfile.get(1);
    private static MediaCodecList codecList = null;
    /**
     * Result strings that checkCompatibility returns; apart from these it can only return
     * "compressing".
     */
    public static String invalidAudioResult = "invalid_audio";
    public static String invalidContentResult = "invalid_content";
    public static String invalidVideoResult = "invalid_video";
    /**
     * Size of the widest hardware AVC decoder seen. Both are 0 until one is found, and loadCodecs
     * never resets them, so they keep the largest width across reloads.
     */
    private static long maxVideoHeight = 0;
    private static long maxVideoWidth = 0;
    /**
     * Raw lists of AudioCodecInfo and VideoCodecInfo entries; null until loadCodecs first runs.
     */
    public static ArrayList audioCodecs = null;
    public static ArrayList videoCodecs = null;
    public static String validAudioResult = "valid_audio";
    public static String validVideoResult = "valid_video";

    /**
     * Returns the verdict for the file at uri, judged against the top-level type of mimeType,
     * which must not be null.
     */
    @SuppressLint("NewApi")
    public static String checkCompatibility(String mimeType, Context context, Uri uri) {
        int hasVideoTrack = 0;
        int hasOtherTrack = 0;
        String result = "compressing";

        // A width or height of 0 means no hardware AVC decoder has been recorded yet, so the
        // codecs are loaded; on a device without one, this reloads on every call.
        if (maxVideoWidth == 0 || maxVideoHeight == 0) {
            loadCodecs();
        }

        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            try {
                mediaExtractor.setDataSource(context, uri, (Map<String, String>) null);
                for (int trackIndex = 0; trackIndex < mediaExtractor.getTrackCount(); trackIndex++) {
                    MediaFormat trackFormat = mediaExtractor.getTrackFormat(trackIndex);
                    String formatMime = trackFormat.getString("mime");
                    if (formatMime != null) {
                        // These flags only record the tracks seen before the deciding one, and
                        // they feed the fallback verdict after the loop.
                        if (formatMime.startsWith("video/")) {
                            hasVideoTrack = 1;
                        } else {
                            hasOtherTrack = 1;
                        }
                        // The first track whose top-level type matches the requested one decides
                        // the result, and later tracks are not read.
                        if (mimeType.startsWith("video/") && formatMime.startsWith("video/")) {
                            String videoResult = findVideoCodec(trackFormat);
                            if (videoResult == null) {
                                return invalidContentResult;
                            }
                            // A "compressing" answer from findVideoCodec is passed on as the local
                            // result string; any other non-null answer becomes valid_video.
                            return videoResult.startsWith("compressing") ? result : validVideoResult;
                        } else if (mimeType.startsWith("audio/") && formatMime.startsWith("audio/")) {
                            return findAudioCodec(trackFormat) == null ? invalidContentResult : validAudioResult;
                        }
                    }
                }
            } catch (IOException iOException) {
                // A file that cannot be opened falls through to the fallback with both flags 0,
                // which gives invalid_content.
                iOException.printStackTrace();
            }
            // Reached when no track matched. Video requested with only non-video tracks gives
            // invalid_video, and audio requested with only video tracks gives invalid_audio. Every
            // other case, including a file with no tracks, gives invalid_content.
            return mimeType.startsWith("video/") && hasVideoTrack == 0 && hasOtherTrack != 0 ? invalidVideoResult : (!mimeType.startsWith("audio/") || hasVideoTrack == 0 || hasOtherTrack != 0) ? invalidContentResult : invalidAudioResult;
        } finally {
            // Runs on every path, including the early returns inside the loop.
            mediaExtractor.release();
        }
    }

    /**
     * Returns valid_audio if any loaded audio codec of the same MIME type covers the track's
     * sample rate, channel count and bitrate, and null otherwise. Tracks with 6 or more channels
     * are always rejected. A missing bitrate counts as 0, which skips the bitrate test. Example: a
     * 44100 Hz stereo track at 128000 bps matches a codec limited to 48000 Hz, 8 channels and
     * 320000 bps.
     */
    @SuppressLint("NewApi")
    private static String findAudioCodec(MediaFormat mediaFormat) {
        String mime = mediaFormat.getString("mime");
        int channelCount = mediaFormat.getInteger("channel-count");
        int sampleRate = mediaFormat.getInteger("sample-rate");
        int bitrate = mediaFormat.containsKey("bitrate") ? mediaFormat.getInteger("bitrate") : 0;
        for (AudioCodecInfo audioCodecInfo : (List<AudioCodecInfo>) getAudioCodecs()) {
            if (mime.equals(audioCodecInfo.getMimeType()) && sampleRate <= audioCodecInfo.getMaxSampleRate() && channelCount <= audioCodecInfo.getMaxChannels() && channelCount < 6 && (bitrate == 0 || bitrate <= audioCodecInfo.getMaxBitrate())) {
                return validAudioResult;
            }
        }
        return null;
    }

    /**
     * Checks a video track against the hardware AVC size and against the first loaded codec of the
     * same MIME type. It returns null if the size gate fails or no codec has that type. It returns
     * "compressing" if the size sum is within 720 of the maximum but the frame rate is over that
     * codec's limit, and valid_video otherwise. A missing frame rate counts as 0.
     */
    @SuppressLint("NewApi")
    private static String findVideoCodec(MediaFormat mediaFormat) {
        String mime = mediaFormat.getString("mime");
        int height = mediaFormat.getInteger("height");
        int width = mediaFormat.getInteger("width");
        int frameRate = mediaFormat.containsKey("frame-rate") ? mediaFormat.getInteger("frame-rate") : 0;
        long maxHeight = maxVideoHeight;
        long maxWidth = maxVideoWidth;
        long maxDimensionSum = maxHeight + maxWidth;
        long dimensionSum = width + height;
        // Rejects frames larger in area than the largest hardware AVC decoder, unless their size is close to it
        if (isWithinTolerance(maxWidth + maxHeight, dimensionSum) || !isAreaLarger(width, height, maxVideoWidth, maxVideoHeight)) {
            for (VideoCodecInfo videoCodecInfo : (List<VideoCodecInfo>) getVideoCodecs()) {
                if (mime.equals(videoCodecInfo.getMimeType())) {
                    // minFrameRate is always 0 in VideoCodecInfo, so this equals the track's own
                    // frame rate.
                    int requiredFrameRate = videoCodecInfo.getMinFrameRate() + frameRate;
                    // Tracks clearly smaller than the maximum pass with no frame-rate check.
                    // Example: with a 1920x1080 maximum (sum 3000), a 1280x720 track (sum 2000)
                    // differs by 1000 and is valid at any rate. A 1920x1088 track differs by only
                    // 8, so it is checked: at 60 fps against a codec limit of 30 it gets
                    // "compressing".
                    if (!isWithinTolerance(maxDimensionSum, dimensionSum)) {
                        return validVideoResult;
                    }
                    // Only the first codec entry with this MIME type is consulted, and its
                    // frame-rate limit is the one reported at that codec's own largest size.
                    return requiredFrameRate > videoCodecInfo.getMaxFrameRate() ? "compressing" : validVideoResult;
                }
            }
            return null;
        }
        // Reached when the size gate fails. Example: 3840x2160 against 1920x1080 has sums that
        // differ by 3000 and a larger area.
        return null;
    }

    /**
     * Loads lazily; loadCodecs rebuilds both lists, so a first call here also replaces the video
     * list.
     */
    public static List getAudioCodecs() {
        if (audioCodecs == null) {
            loadCodecs();
        }
        return audioCodecs;
    }

    /**
     * Rebuilds both lists from every decoder, skipping encoders, with one entry per supported
     * type. A type offered by several decoders therefore appears several times, in list order.
     */
    @SuppressLint("NewApi")
    private static void loadCodecs() {
        videoCodecs = new ArrayList();
        audioCodecs = new ArrayList();
        MediaCodecList mediaCodecList = new MediaCodecList(1);
        codecList = mediaCodecList;
        for (MediaCodecInfo mediaCodecInfo : mediaCodecList.getCodecInfos()) {
            if (!mediaCodecInfo.isEncoder()) {
                for (String type : mediaCodecInfo.getSupportedTypes()) {
                    // From API 29 the platform flag is used; on older versions the name test in
                    // isHardwareCodec decides.
                    boolean isHardwareAccelerated = Build.VERSION.SDK_INT >= 29 ? mediaCodecInfo.isHardwareAccelerated() : isHardwareCodec(mediaCodecInfo.getName());
                    if (type.startsWith("video/")) {
                        MediaCodecInfo.VideoCapabilities videoCapabilities = mediaCodecInfo.getCapabilitiesForType(type).getVideoCapabilities();
                        // Limits are taken at the widest supported width: the tallest height for
                        // that width, then the top frame rate for that exact size.
                        int maxWidth = videoCapabilities.getSupportedWidths().getUpper().intValue();
                        int maxHeight = videoCapabilities.getSupportedHeightsFor(maxWidth).getUpper().intValue();
                        int maxFrameRate = videoCapabilities.getSupportedFrameRatesFor(maxWidth, maxHeight).getUpper().intValue();
                        // The strict comparison keeps the first decoder when widths tie, and the
                        // height is copied along with the width rather than compared on its own.
                        if (type.equals(MediaFormat.MIMETYPE_VIDEO_AVC) && isHardwareAccelerated && maxVideoWidth < maxWidth) {
                            maxVideoWidth = maxWidth;
                            maxVideoHeight = maxHeight;
                        }
                        VideoCodecInfo videoCodecInfo = new VideoCodecInfo();
                        videoCodecInfo.setMimeType(type);
                        videoCodecInfo.setMaxWidth(maxWidth);
                        videoCodecInfo.setMaxHeight(maxHeight);
                        videoCodecInfo.setMaxFrameRate(maxFrameRate);
                        videoCodecs.add(videoCodecInfo);
                    }
                    if (type.startsWith("audio/")) {
                        AudioCodecInfo audioCodecInfo = new AudioCodecInfo();
                        MediaCodecInfo.AudioCapabilities audioCapabilities = mediaCodecInfo.getCapabilitiesForType(type).getAudioCapabilities();
                        Range<Integer> bitrateRange = audioCapabilities.getBitrateRange();
                        Range<Integer>[] supportedSampleRateRanges = audioCapabilities.getSupportedSampleRateRanges();
                        int maxInputChannelCount = audioCapabilities.getMaxInputChannelCount();
                        audioCodecInfo.setMimeType(type);
                        audioCodecInfo.setMaxChannels(maxInputChannelCount);
                        audioCodecInfo.setMaxBitrate(bitrateRange.getUpper().intValue());
                        // Uses the upper bound of the last sample-rate range as the maximum.
                        audioCodecInfo.setMaxSampleRate(supportedSampleRateRanges[supportedSampleRateRanges.length - 1].getUpper().intValue());
                        audioCodecs.add(audioCodecInfo);
                    }
                }
            }
        }
    }

    public static List getVideoCodecs() {
        if (videoCodecs == null) {
            loadCodecs();
        }
        return videoCodecs;
    }

    /**
     * Names that start with either of the platform's software prefixes count as software; any
     * other name counts as hardware.
     */
    private static boolean isHardwareCodec(String codecName) {
        return (codecName.startsWith("c2.android.") || codecName.startsWith("OMX.google.")) ? false : true;
    }

    /**
     * Multiplies in long so large dimensions cannot overflow int; for example, 1920x1080 gives
     * 2073600.
     */
    private static boolean isAreaLarger(int width, int height, long maxWidth, long maxHeight) {
        return ((long) width) * ((long) height) > maxWidth * maxHeight;
    }

    /**
     * True only when the values differ by strictly less than 720: 3000 and 2280 differ by exactly
     * 720, so they are not within tolerance.
     */
    private static boolean isWithinTolerance(long first, long second) {
        return Math.abs(first - second) < ((long) 720);
    }
}
