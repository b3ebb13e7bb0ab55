package app.media5;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

public abstract class CodecUtils {

    public static List findCodecCapabilities(boolean decoder, String prefix) {
        List out = new ArrayList();
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] infos = codecList.getCodecInfos();
        for (MediaCodecInfo info : infos) {
            // Together the two checks keep only decoders when decoder is true and only encoders
            // when it is false.
            if (info.isEncoder() && decoder) continue;
            else if (!info.isEncoder() && !decoder) continue;
            String[] types = info.getSupportedTypes();
            for (String type : types) {
                if (type.startsWith(prefix)) {
                    MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type);
                    out.add(capabilities);
                    // Stopping at the first matching type means a codec that lists several
                    // matching types still adds just one entry.
                    break;
                }
            }
        }
        return out;

    }

    public static MediaCodecInfo.CodecCapabilities findAvcCodec(boolean decoder) {
        List res = findCodecCapabilities(decoder, "video/avc");
        if (res == null || res.size() == 0) {
            throw new RuntimeException("No avc codec found");
        }
        MediaCodecInfo.CodecCapabilities capabilities = (MediaCodecInfo.CodecCapabilities) res.get(0);
        return capabilities;
    }
}
