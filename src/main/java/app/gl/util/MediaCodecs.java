/*
 * Creates MediaCodec instances and picks encoder-friendly frame sizes. createCodec and
 * createCodecFromFormat both read the format's mime and throw IllegalStateException when it is
 * absent. The first asks the platform for any codec of that type. The second scans the regular
 * codec list for one that accepts the whole format and falls back to the first approach. The
 * boolean argument means encoder when true and decoder when false.
 */
package app.gl.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Size;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class MediaCodecs
{
    /**
     * Keyed by the AVC and HEVC mime strings. The static block below fills it once at class load,
     * with longer arrays on newer SDK levels.
     */
    private static Map flagsByMime;

    static {
        MediaCodecs.flagsByMime = new HashMap();
        int[] array;
        if (Build.VERSION.SDK_INT >= 27) {
            array = new int[] { 65536, 1, 4, 2, 524288, 8, 16, 32, 64 };
        }
        else {
            array = new int[] { 1, 4, 2, 8, 16, 32, 64 };
        }
        MediaCodecs.flagsByMime.put(common.CodecType.AVC.getMimeType(), array);
        int[] array2;
        if (Build.VERSION.SDK_INT >= 29) {
            array2 = new int[] { 1, 2, 4096, 8192 };
        }
        else {
            array2 = new int[] { 1, 2, 4096 };
        }
        MediaCodecs.flagsByMime.put(common.CodecType.HEVC.getMimeType(), array2);
    }

    public static MediaCodec createCodec(final MediaFormat mediaFormat, final boolean b) throws IOException {
        final String string = mediaFormat.getString("mime");
        if (string != null) {
            return createCodecByType(string, b);
        }
        throw new IllegalStateException("Key is not defined in format.");
    }

    public static MediaCodec createCodecFromFormat(final MediaFormat mediaFormat, final boolean b) throws IOException {
        final String string = mediaFormat.getString("mime");
        final int integer = mediaFormat.getInteger("width");
        final int integer2 = mediaFormat.getInteger("height");
        if (string != null) {
            return createMatchingCodec(string, mediaFormat, b);
        }
        throw new IllegalStateException("Key is not defined in format.");
    }

    public static Size findClosestSize(final String s, final Size size) {
        // Only encoders that declare the mime type are tried, in codec-list order. The first whose
        // capabilities accept the aligned size wins; if none do, the input size is returned
        // unchanged.
        for (final MediaCodecInfo mediaCodecInfo : new MediaCodecList(0).getCodecInfos()) {
            if (mediaCodecInfo.isEncoder() && supportsType(mediaCodecInfo, s)) {
                final MediaCodecInfo.VideoCapabilities videoCapabilities = mediaCodecInfo.getCapabilitiesForType(s).getVideoCapabilities();
                final float n = size.getWidth() * 1.0f / size.getHeight();
                int width;
                int height;
                // Portrait keeps the height, rounded down to the height alignment, and derives the
                // width from the ratio; landscape or square keeps the width instead. For example,
                // 1080x1920 with alignment 16 gives ratio 0.5625, height 1920, and width 1080
                // rounded down to 1072.
                if (n < 1.0f) {
                    height = size.getHeight() - size.getHeight() % videoCapabilities.getHeightAlignment();
                    width = (int)(n * size.getHeight());
                    width -= width % videoCapabilities.getWidthAlignment();
                }
                else {
                    width = size.getWidth() - size.getWidth() % videoCapabilities.getWidthAlignment();
                    height = (int)(size.getWidth() / n);
                    height -= height % videoCapabilities.getHeightAlignment();
                }
                if (videoCapabilities.isSizeSupported(width, height)) {
                    return new Size(width, height);
                }
            }
        }
        return size;
    }

    private static MediaCodec createCodecByType(final String s, final boolean b) throws IOException {
        if (b) {
            return MediaCodec.createEncoderByType(s);
        }
        return MediaCodec.createDecoderByType(s);
    }

    private static MediaCodec createMatchingCodec(final String s, final MediaFormat formatCapabilities, final boolean b) throws IOException {
        // Regular codec list. The first codec whose role matches and whose capabilities accept the
        // format is created by name, so list order decides between candidates.
        final MediaCodecInfo[] codecInfos = new MediaCodecList(0).getCodecInfos();
        MediaCodec byCodecName = null;
        for (int length = codecInfos.length, i = 0; i < length; ++i) {
            final MediaCodecInfo mediaCodecInfo = codecInfos[i];
            if (mediaCodecInfo.isEncoder() == b) {
                try {
                    final MediaCodecInfo.CodecCapabilities capabilitiesForType = mediaCodecInfo.getCapabilitiesForType(s);
                    // A null format accepts any codec that handles the type.
                    if (capabilitiesForType != null && (formatCapabilities == null || capabilitiesForType.isFormatSupported(formatCapabilities))) {
                        byCodecName = MediaCodec.createByCodecName(mediaCodecInfo.getName());
                        break;
                    }
                }
                catch (IllegalArgumentException ex) {
                    // this codec does not handle the type; try the next one
                }
            }
        }
        // No listed codec matched, so the platform chooses one for the mime type; that call can
        // throw IOException.
        if (byCodecName == null) {
            byCodecName = createCodecByType(s, b);
        }
        return byCodecName;
    }

    private static boolean supportsType(final MediaCodecInfo mediaCodecInfo, final String s) {
        // Exact, case-sensitive comparison against each type the codec declares.
        for (final String anotherString : mediaCodecInfo.getSupportedTypes()) {
            if (TextUtils.equals(s, anotherString)) {
                return true;
            }
        }
        return false;
    }
}
