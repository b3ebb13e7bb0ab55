/*
 * Shows the dialog over a fresh activity, with the session singleton preset to a 30 s track whose
 * range is 2000 to 9000 ms, half volume, fade in on and fade out off. The tests then drive its
 * views by clicks and synthetic drags. Drags become session times through the scrub bar's handle
 * geometry, so the tests recompute the expected milliseconds from the same widths. The reset
 * listener only counts calls, so reset is checked without any confirmation. The player holder and
 * the session are released after each test.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.view.scrubber.AudioScrubBarSimple;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.media5.PlayerHolder;
import app.media5.SingleClickListener;
import app.media5.VideoEditSession;
import app.media5.VideoUtils;

/**
 * Edit music (EditAudioDialog) as the track row opens it: the range handles, Done, cancel, play,
 * fades, volume and reset, on the session's music values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class EditAudioDialogTest {

    private final VideoEditSession session = VideoEditSession.getInstance();
    private EditAudioDialog dialog;
    private int resets;

    @Before
    public void open() {
        // The click lock is static, so a lock left by an earlier test would swallow these clicks.
        SingleClickListener.clickLocked = false;
        Uri track = Uri.parse("content://media/external/audio/media/5");
        session.setAudioUri(track);
        session.setAudioDuration(30000);
        session.setAudioStart(2000);
        session.setAudioEnd(9000);
        session.setAudioVolume(0.5f);
        session.setFadeIn(true);
        session.setFadeOut(false);
        // The shared player gets the track up front so play and stop have a media item to act on;
        // this activity is not the one that hosts the dialog.
        PlayerHolder.getPlayer(Robolectric.setupActivity(AppCompatActivity.class)).setMediaItem(MediaItem.fromUri(track));
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        dialog = EditAudioDialog.newInstance();
        dialog.setStyle(0, R.style.FullScreenDialog);
        dialog.setCancelable(false);
        dialog.show(activity.getSupportFragmentManager(), "fragment_add_music");
        dialog.setListener(() -> resets++);
        // Runs the pending fragment transaction so the dialog's view exists and is laid out before
        // any test reads sizes.
        idle();
    }

    @After
    public void close() {
        PlayerHolder.releasePlayer();
        VideoEditSession.clearInstance();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <V extends View> V view(int id) {
        return dialog.requireView().findViewById(id);
    }

    /**
     * A press, a move and a release share one down time, ten milliseconds apart, at a fixed height
     * inside the bar.
     */
    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 10, 0));
        idle();
    }

    @Test
    public void theStartHandleSetsTheRangeAndDoneKeepsIt() {
        AudioScrubBarSimple bar = view(R.id.edit_audio_scrub_bar);
        // The span the start handle's x can travel, over which the track's 30000 ms are spread.
        int track = bar.getWidth() - 2 * bar.startHandle.getWidth();
        // Pressing eight pixels inside the handle makes the bar pick it up.
        float from = bar.startHandle.getX() + 8;
        drag(bar, from, from + track / 6f);

        // Maps the handle's new x back to time: with a 600 px track and the handle at 150 px,
        // floor(150 * 30000 / 600) = 7500 ms.
        long start = (long) Math.floor(bar.startHandle.getX() * 30000 / track);
        assertEquals(start, session.getAudioStart());
        assertTrue(start > 2000);
        assertEquals(VideoUtils.formatDuration(start), ((TextView) view(R.id.edit_audio_start_time)).getText().toString());

        view(R.id.edit_audio_done).performClick();
        idle();
        assertNull(dialog.getDialog());
        assertEquals(start, session.getAudioStart());
    }

    @Test
    public void doneNeedsAtLeastOneSecond() {
        // With the start at 2000 the range is only 999 ms, under the one second Done requires.
        session.setAudioEnd(2999);
        view(R.id.edit_audio_done).performClick();
        idle();
        assertEquals("Select more than 1s audio", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void cancelPutsBackWhatWasThereWhenItOpened() {
        ((SeekBar) view(R.id.edit_audio_volume)).setProgress(20);
        view(R.id.edit_audio_fade_in).performClick();
        view(R.id.edit_audio_fade_out).performClick();
        session.setAudioStart(4000);
        assertEquals(0.2f, session.getAudioVolume(), 0.001f);
        assertFalse(session.isFadeIn());
        assertTrue(session.isFadeOut());

        // Cancel restores the values the session held when the dialog opened, including the start
        // that was set behind the dialog's back.
        view(R.id.edit_audio_cancel).performClick();
        idle();
        assertNull(dialog.getDialog());
        assertEquals(0.5f, session.getAudioVolume(), 0.001f);
        assertTrue(session.isFadeIn());
        assertFalse(session.isFadeOut());
        assertEquals(2000, session.getAudioStart());
        assertEquals(9000, session.getAudioEnd());
    }

    @Test
    public void playPlaysTheRangeAndStopRewindsToItsStart() {
        View play = view(R.id.edit_audio_play);
        play.performClick();
        // The play button's tag is 1 while playing and 0 when stopped; the position bar's maximum
        // is the range's length, 9000 - 2000.
        assertEquals("1", play.getTag());
        assertTrue(PlayerHolder.getPlayer(dialog.requireContext()).getPlayWhenReady());
        assertEquals(7000, ((SeekBar) view(R.id.edit_audio_position)).getMax());

        PlayerHolder.getPlayer(dialog.requireContext()).seekTo(5000);
        play.performClick();
        assertEquals("0", play.getTag());
        assertFalse(PlayerHolder.getPlayer(dialog.requireContext()).getPlayWhenReady());
        // Stopping from 5000 seeks back to the range's start, 2000.
        assertEquals(2000, PlayerHolder.getPlayer(dialog.requireContext()).getCurrentPosition());
    }

    @Test
    public void resetAsksToRemoveTheTrackAndPutsFadesAndVolumeBack() {
        ((SeekBar) view(R.id.edit_audio_volume)).setProgress(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        view(R.id.edit_audio_reset).performClick();
        // The listener fires once, and the fades and the volume return to both on and full.
        assertEquals(1, resets);
        assertTrue(session.isFadeIn());
        assertTrue(session.isFadeOut());
        assertEquals(1f, session.getAudioVolume(), 0.001f);
        assertEquals(100, ((SeekBar) view(R.id.edit_audio_volume)).getProgress());
    }

    @Test
    public void theEndHandleDroppedOnTheStartStaysWithinTheTrack() {
        AudioScrubBarSimple bar = view(R.id.edit_audio_scrub_bar);
        int track = bar.getWidth() - 2 * bar.startHandle.getWidth();
        // end to the right edge (the track's 30 s), start to 29.5 s, then the end dropped onto the start
        drag(bar, bar.endHandle.getX() + 8, bar.getWidth());
        assertEquals(30000, session.getAudioEnd());
        // 29500 is 30000 * 59 / 60: the start handle is dropped 59/60 of the way along the track.
        drag(bar, bar.startHandle.getX() + 8, track * 59 / 60f + 8);
        assertEquals(29500, session.getAudioStart(), 50);
        drag(bar, bar.endHandle.getX() + 8, bar.startHandle.getX() + 8);
        // The end is expected to stay at or below the track's 30000 ms.
        assertTrue(session.getAudioEnd() + " ms", session.getAudioEnd() <= 30000);
    }

    @Test
    public void theEndHandleDroppedOnTheStartTheDialogOpenedWithKeepsASecond() {
        AudioScrubBarSimple bar = view(R.id.edit_audio_scrub_bar);
        drag(bar, bar.endHandle.getX() + 8, bar.startHandle.getX() + 8);
        // With the opened range's start at 2000, the end is expected to stay at 3000 or later.
        assertTrue(session.getAudioEnd() + " ms", session.getAudioEnd() >= session.getAudioStart() + 1000);
    }
}
