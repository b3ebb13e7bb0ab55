/*
 * Drives ExtractMusicSheet as a user would. It drags the start handle of the scrubber, chooses
 * whether to keep the audio, taps extract, and reads the Intent handed to the result callback.
 * Setup installs the sample media, registers a 42-second AAC track of 420 samples for one video,
 * and shows the sheet in a fresh activity. Idling the main looper moves the UI forward, and the
 * keep path also polls until the result arrives. DebouncedClickListener's static last-click time
 * is zeroed before each test because a static field keeps its value between tests.
 */
package app.extract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.addmusic.view.VideoScrubberSimple;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import app.listener.ResultCallback;
import app.media5.DebouncedClickListener;
import app.media5.VideoUtils;
import app.result.AudioResultBuilder;
import app.util.AudioData;
import device.PhoneExtractor;
import device.PhoneMedia;
import device.PhoneMuxer;
import device.PhoneRetriever;

/**
 * Extracting a video's audio (ExtractMusicSheet): the chosen range is written to Music/VC/<name>.aac
 * when kept, handed back as source and range when not, and must span at least 1 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneExtractor.class, PhoneMuxer.class, PhoneRetriever.class}, qualifiers = "w400dp-h800dp")
public class ExtractMusicSheetTest {

    private final Context context = RuntimeEnvironment.getApplication();
    // 420 samples of 4 bytes, where sample i holds i, so each part of the written file can be
    // matched to its source index.
    private final byte[][] samples = PhoneExtractor.samples(420, 4, i -> i);
    private ExtractMusicSheet sheet;
    private Intent result;

    @Before
    public void open() {
        DebouncedClickListener.lastClickTime = 0;
        PhoneMedia.installSample();
        // city_walk.mp4 lasts 42 s: its AAC audio as 420 samples of 0.1 s
        Uri video = PhoneMedia.uriOf("city_walk.mp4");
        PhoneExtractor.addTrack(video, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), 100_000, samples);
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        sheet = new ExtractMusicSheet();
        Bundle args = new Bundle();
        args.putString("videoUri", video.toString());
        args.putString("videoName", "city_walk");
        sheet.setArguments(args);
        sheet.setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Intent intent) {
                result = intent;
            }

            @Override
            public void onCanceled() {
            }
        });
        sheet.show(activity.getSupportFragmentManager(), "ExtractAudioDialog");
        // Idling lets the fragment transaction commit, so requireView works in the tests.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the start bar to x on the frame row; the chosen start in ms. */
    private long dragStartTo(float x) {
        VideoScrubberSimple scrubber = sheet.requireView().findViewById(R.id.scrubberSimple);
        // Every touch is offset by the same 8 dp for down, move and up, so the drag distance is x
        // minus the bar's current x.
        float shift = VideoUtils.dpToPx(context, 8);
        long t = SystemClock.uptimeMillis();
        scrubber.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, scrubber.startBar.getX() + shift, 10, 0));
        scrubber.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + shift, 10, 0));
        scrubber.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + shift, 10, 0));
        idle();
        // The start is x capped at the scrubber width, scaled to 42 000 ms. For example, a drag to
        // a quarter of the width gives 10 500 ms, and any drag past the end gives 42 000.
        return (long) (Math.min(x, scrubber.getScrubberWidth()) * (42000.0 / scrubber.getScrubberWidth()));
    }

    private void extract() {
        // Advances the main looper a second, then taps the extract control and idles so that
        // anything it posts is run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        sheet.requireView().findViewById(R.id.audio_trim_layout).performClick();
        idle();
    }

    @Test
    public void keptAudioIsJustTheRangeWrittenToMusicVC() throws Exception {
        VideoScrubberSimple scrubber = sheet.requireView().findViewById(R.id.scrubberSimple);
        long start = dragStartTo(scrubber.getScrubberWidth() / 4f);
        assertTrue(start > 0);

        // Choosing keep opens a name dialog; the text entered there, "my clip", becomes the output
        // file name.
        sheet.requireView().findViewById(R.id.keep_audio_radio).performClick();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.name_input)).setText("my clip");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        extract();
        // The keep path finishes asynchronously. The loop polls for up to about 2 s (200 × 10 ms),
        // idling each time so a result posted to the main looper reaches the callback.
        for (int i = 0; i < 200 && result == null; i++) {
            Thread.sleep(10);
            idle();
        }

        AudioData saved = result.getParcelableExtra("saved_extracted_music");
        assertNotNull(saved);
        // as long as the range written: from the start's sample to the end of the 42 s
        assertEquals(42000 - start / 100 * 100, saved.getDuration());
        File written = new File(Environment.getExternalStorageDirectory(), "Music/VC/my clip.aac");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The first expected sample is start / 100, the same sample the duration above starts
        // from.
        for (int i = (int) (start / 100); i < 420; i++) expected.write(samples[i]);
        assertArrayEquals(expected.toByteArray(), PhoneMuxer.mediaData(written));
        // An IS_PENDING value of 0 shows the MediaStore entry was published after its data was
        // written.
        try (android.database.Cursor c = context.getContentResolver().query(saved.getUri(), new String[]{MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
    }

    @Test
    public void notKeptTheRangeComesBackAndItMustSpanOneSecond() {
        VideoScrubberSimple scrubber = sheet.requireView().findViewById(R.id.scrubberSimple);
        // A drag to twice the width is capped at the end, so the start equals the 42 s end and the
        // range is shorter than one second. Extract then shows the too-short toast and posts no
        // result.
        dragStartTo(scrubber.getScrubberWidth() * 2);
        extract();
        assertEquals(context.getString(R.string.trim_too_short_duration_error), ShadowToast.getTextOfLatestToast());
        assertNull(result);

        // Half the width gives a 21 000 ms start. Without keep, the result carries the source Uri
        // and the range instead of a saved file.
        long start = dragStartTo(scrubber.getScrubberWidth() / 2f);
        extract();
        assertFalse(result.hasExtra("saved_extracted_music"));
        AudioResultBuilder imported = result.getParcelableExtra("imported_extracted_music");
        assertEquals(PhoneMedia.uriOf("city_walk.mp4").toString(), imported.getAudioPath());
        assertEquals(start, imported.getStartMs());
        assertEquals(42000, imported.getEndMs());
    }

    @Test
    public void pausedAfterFiveSecondsTheLabelShowsWherePlayStopped() {
        View play = sheet.requireView().findViewById(R.id.char_action);
        // Robolectric runs a started animation to its end at once: hold the frames (one a step) so the play is seen.
        ShadowChoreographer.setPaused(true);
        play.performClick();
        // Fifty-five steps of 100 ms play 5.5 s, and the label shows 0:05, so the part second is
        // dropped from the display.
        for (int i = 0; i < 55; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        play.performClick();
        idle();
        assertEquals("0:05", ((TextView) sheet.requireView().findViewById(R.id.preview_txt_video_duration)).getText().toString());
    }
}
