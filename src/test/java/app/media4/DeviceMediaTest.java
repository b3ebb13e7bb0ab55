/*
 * Checks MediaStoreHelper and VideoUtils against the sample media PhoneMedia installs before each
 * test. It covers path and metadata lookup for a content Uri, the minimum duration after a failed
 * read, and inserting an audio entry and then publishing it.
 */
package app.media4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media5.VideoEditSession;
import app.media5.VideoUtils;
import device.PhoneMedia;

/** The app reads the phone's media through MediaStore and MediaMetadataRetriever (device: PhoneMedia). */
@RunWith(RobolectricTestRunner.class)
public class DeviceMediaTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void phone() {
        PhoneMedia.installSample();
    }

    @Test
    public void readsAVideosFileAndMetadataFromItsContentUri() {
        Uri video = PhoneMedia.uriOf("portrait_talk.mp4");
        assertTrue(MediaStoreHelper.getFilePath(context, video).endsWith("/Movies/portrait_talk.mp4"));
        // These are the sample's values for portrait_talk.mp4: a 15 000 ms duration and a 90°
        // rotation.
        assertEquals(15000, VideoUtils.extractLongMetadataFromUri(context, video, MediaMetadataRetriever.METADATA_KEY_DURATION));
        assertEquals(90, VideoUtils.extractLongMetadataFromUri(context, video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
    }

    @Test
    public void aFailedDurationReadLeavesTheShortestClipSeen() {
        // Uri 999 is not among the installed media, so this duration read fails. Its result is
        // ignored, and only the state it leaves behind matters.
        VideoEditSession.getInstance().setSourceUri(Uri.parse("content://media/external/video/media/999"));
        VideoUtils.getMinDurationSec(context);
        VideoEditSession.getInstance().setSourceUri(PhoneMedia.uriOf("portrait_talk.mp4"));
        // After the failure, a real 15-second clip must still give 15.
        assertEquals(15, VideoUtils.getMinDurationSec(context));
        // The session is a singleton, so clearing it keeps this source Uri out of other tests.
        VideoEditSession.clearInstance();
    }

    @Test
    public void savesAPendingAudioEntryThenPublishesIt() throws Exception {
        // The entry is inserted as pending; publishMedia below makes it the published file.
        Uri audio = MediaStoreHelper.insertMedia(context, "VC", "voice", "aac", 2, false);
        try (OutputStream out = context.getContentResolver().openOutputStream(audio)) {
            out.write(new byte[]{1, 2, 3});
        }
        MediaStoreHelper.publishMedia(context, audio);
        File saved = new File(MediaStoreHelper.getFilePath(context, audio));
        // Folder VC, name voice and extension aac give Music/VC/voice.aac, and the three bytes
        // written through the resolver land in that file.
        assertTrue(saved.getPath().endsWith("/Music/VC/voice.aac"));
        assertEquals(3, Files.size(saved.toPath()));
    }
}
