/*
 * Checks VideoEditSession's metadata loading and edit state against values registered with
 * Robolectric's metadata retriever. The session is a singleton, so each test takes it through
 * getInstance and the After method clears it.
 */
package app.media5;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoEditSessionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clear() {
        VideoEditSession.clearInstance();
    }

    /**
     * Registers width, height, duration and rotation as the strings the retriever returns for this
     * Uri; loadMetadata reads them back from there.
     */
    private Uri register(String id, String width, String height, String duration, String rotation) {
        Uri uri = Uri.parse("content://media/external/video/media/" + id);
        DataSource source = DataSource.toDataSource(context, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_HEIGHT, height);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DURATION, duration);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_ROTATION, rotation);
        return uri;
    }

    @Test
    public void rotatedClipIsMeasuredUprightAndResetPutsEveryEditBack() {
        VideoEditSession session = VideoEditSession.getInstance();
        session.setSourceUri(register("7", "1920", "1080", "10000", "90"));
        session.loadMetadata(context);
        // A rotation of 90 swaps the stored 1920×1080, giving a frame 1080 wide and 1920 tall.
        assertEquals(1080, session.getVideoWidth());
        assertEquals(1920, session.getVideoHeight());

        session.setRotation(270);
        session.setFlippedHorizontally(true);
        session.setFlippedVertically(true);
        session.setCropX(40);
        session.setCropWidth(500);
        session.setStartTime(2000);
        session.setEndTime(9000);
        session.setTrimmed(true);
        // Trimming keeps 2000 to 9000 ms, a duration of 7000.
        assertEquals(7000, session.getDuration());
        session.setTrimmed(false);
        session.setCut(true);
        // Cutting removes 2000 to 9000 ms from the 10 000 ms clip: 10 000 − 7000 = 3000.
        assertEquals(3000, session.getDuration());
        session.setFilter(new com.galdafen.cropvideos.pojo.Filter());

        // reset returns the session to the loaded state. The crop width goes back to the upright
        // 1080, end time and duration go back to the full 10 000 ms, and the filter is cleared.
        session.reset();
        assertEquals(0, session.getRotation(), 0);
        assertFalse(session.isFlippedHorizontally() || session.isFlippedVertically() || session.isCut());
        assertEquals(0, session.getCropX(), 0);
        assertEquals(1080, session.getCropWidth(), 0);
        assertEquals(10000, session.getDuration());
        assertEquals(10000, session.getEndTime());
        assertNull(session.getFilter());
    }

    @Test
    public void clipWithoutDurationIsRefused() {
        VideoEditSession session = VideoEditSession.getInstance();
        session.setSourceUri(register("8", "640", "480", "0", "0"));
        // A registered duration of "0" makes loadMetadata throw a RuntimeException.
        assertThrows(RuntimeException.class, () -> session.loadMetadata(context));
    }
}
