/*
 * Checks MediaSupportChecker's verdict on a video from its metadata. It accepts mp4 and 3gpp
 * videos, whatever the mime's letter case, lasting at least 5 s and up to 2560x1440. Larger videos
 * need transcoding. Short clips, unknown types and zero-sized frames are refused. check()
 * registers mime, duration, width and height for a fresh content Uri with Robolectric's metadata
 * retriever, then runs the checker on that Uri.
 */
package transcode;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaSupportCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private int files;

    private MediaSupportChecker.Result check(String mime, String duration, String width, String height) {
        // The counter gives each check its own Uri, so no metadata from an earlier check is
        // registered under it.
        Uri uri = Uri.parse("content://media/external/video/media/" + (++files));
        DataSource source = DataSource.toDataSource(context, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_MIMETYPE, mime);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DURATION, duration);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_HEIGHT, height);
        return new MediaSupportChecker(context, uri).checkSupport();
    }

    private static MediaSupportChecker.Status status(MediaSupportChecker.Result result) {
        // A Success result fails this cast, so a test expecting a Failure status fails there.
        return ((MediaSupportChecker.Result.Failure) result).getStatus();
    }

    @Test
    public void acceptsSupportedVideosOfFiveSecondsUpTo2560x1440() {
        // 5000 ms is the lowest accepted duration, since 4999 is refused below. 2560x1440 is the
        // largest size accepted as is.
        assertSame(MediaSupportChecker.Result.Success.INSTANCE, check("video/mp4", "5000", "2560", "1440"));
        assertSame(MediaSupportChecker.Result.Success.INSTANCE, check("VIDEO/3GPP", "60000", "640", "480"));
        // 3840x2160 exceeds 2560x1440, so the verdict is NEED_TRANSCODING rather than acceptance.
        assertEquals(MediaSupportChecker.Status.NEED_TRANSCODING, status(check("video/mp4", "60000", "3840", "2160")));
    }

    @Test
    public void refusesShortClipsUnknownTypesAndUnreadableFiles() {
        assertEquals(MediaSupportChecker.Status.MIN_DURATION, status(check("video/mp4", "4999", "1280", "720")));
        assertEquals(MediaSupportChecker.Status.MIME_NOT_SUPPORTED, status(check("video/x-msvideo", "60000", "1280", "720")));
        // A width and height of 0 give the same status as an unknown mime type.
        assertEquals(MediaSupportChecker.Status.MIME_NOT_SUPPORTED, status(check("video/mp4", "60000", "0", "0")));
    }
}
