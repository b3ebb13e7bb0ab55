/*
 * Exercises the trim-and-cut screen against real ExoPlayer playback of test clips. Before each
 * test the media folder is installed on the shadowed phone and the shared edit session is pointed
 * at the clip, with its metadata loaded. Tests open the screen, wait for done to enable and signal
 * a first frame, then drive the Simple and Advance scrub bars by touch and by the set buttons.
 * They check the positions on both bars, the player time and what done or cancel writes to the
 * session. The session singleton is cleared after each test; runUntil and renderFirstFrame are
 * public static, so other tests can call them.
 */
package com.galdafen.cropvideos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.ExoPlayer;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.player.GPUPlayerView;
import com.galdafen.cropvideos.view.scrubber.VideoScrubBarAdvance;
import com.galdafen.cropvideos.view.scrubber.VideoScrubBarSimple;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import app.filter.TransformFilter;
import app.media5.AppPreferences;
import app.media5.PlaybackState;
import app.media5.VideoEditSession;
import device.PhoneMedia;

@RunWith(RobolectricTestRunner.class)
public class TrimCutActivityTest {

    /** Media the screen tests play: a 10 s 320x180 clip that ExoPlayer prepares, and a broken file. */
    public static final File MEDIA = new File(System.getProperty("basedir", "."), "src/test/resources/trimcrop");

    /**
     * The Robolectric application, used for metadata, preferences and intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The singleton the screen reads its source from and writes the trim into; tests assert on it
     * after done or cancel.
     */
    private VideoEditSession session;

    @Before
    public void openClip() {
        // Copies the test media into the shadowed phone so uriOf resolves clip.mp4 and broken.mp4.
        PhoneMedia.install(MEDIA);
        session = VideoEditSession.getInstance();
        session.setSourceUri(PhoneMedia.uriOf("clip.mp4"));
        session.loadMetadata(context);
    }

    @After
    public void clear() {
        VideoEditSession.clearInstance();
    }

    /** Lets the player thread and the main looper run until the condition holds. */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 300 rounds, each a 2 ms real sleep for the player thread plus a 20 ms
        // main-looper idle. That gives up to 6000 ms of looper time, and the assert fails the test
        // if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A surface shows the first frame: ExoPlayer tells its listeners (Robolectric draws none). */
    @SuppressWarnings("unchecked")
    public static void renderFirstFrame(ExoPlayer player) throws Exception {
        // Reads ExoPlayer's private listeners field by reflection and sends onRenderedFirstFrame
        // to every listener in it. The idle then lets the main looper run whatever those listeners
        // post.
        Field field = player.getClass().getDeclaredField("listeners");
        field.setAccessible(true);
        ((ListenerSet<Player.Listener>) field.get(player))
                .sendEvent(Player.EVENT_RENDERED_FIRST_FRAME, Player.Listener::onRenderedFirstFrame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen as the editor does (for result 1000) and waits for its first frame. */
    private TrimCutActivity open() throws Exception {
        // Built with a plain intent. onEnterAnimationComplete is called by hand, and the test
        // waits for done to enable before the first frame is signalled.
        TrimCutActivity activity = Robolectric.buildActivity(TrimCutActivity.class,
                new Intent(context, TrimCutActivity.class)).setup().get();
        activity.onEnterAnimationComplete();
        runUntil(() -> activity.findViewById(R.id.done).isEnabled());
        renderFirstFrame(player(activity));
        return activity;
    }

    private static ExoPlayer player(Activity activity) {
        // The player is taken from the GPUPlayerView with id playerView.
        return ((GPUPlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private static void click(Activity activity, int id) {
        // Clicks, then idles 300 ms so delayed handlers and click guards are past.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Puts a handle of the Advance tab at a player time, as the user does with the set buttons. */
    private static void setAt(Activity activity, long ms, int button) {
        // The player seek and the thumb position are both set to ms first, so the button sees the
        // same time whichever one it reads.
        player(activity).seekTo(ms);
        ((VideoScrubBarAdvance) activity.findViewById(R.id.timeLine2)).setThumbPosition(ms);
        click(activity, button);
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Builds a single-pointer event at x with y at 10 and no meta state, and recycles it once
        // it is dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void playsTheClipThroughTheSessionsTransformAndPauses() throws Exception {
        // A horizontal flip set on the session before opening must reach the GL filter. A negative
        // first entry in its transform matrix means x is mirrored.
        session.setFlippedHorizontally(true);
        TrimCutActivity activity = open();
        View play = activity.findViewById(R.id.playPause);
        // The first frame hides the loading overlay and starts playing the kept part.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_overlay).getVisibility());
        Field matrix = TransformFilter.class.getDeclaredField("transformMatrix");
        matrix.setAccessible(true);
        GPUPlayerView view = activity.findViewById(R.id.playerView);
        assertTrue(((float[]) matrix.get(view.getGlFilter()))[0] < 0);

        // (Robolectric runs the play animation through at once: its end sets NOT_PLAYING.)
        play.performClick();
        // The play button keeps its PlaybackState in its tag, so the toggle is read from the tag.
        // The second click also stops the player.
        assertEquals(PlaybackState.PLAYING, play.getTag());
        play.performClick();
        assertEquals(PlaybackState.NOT_PLAYING, play.getTag());
        assertFalse(player(activity).getPlayWhenReady());
    }

    @Test
    public void modesTabsAndHandlesDriveBothBars() throws Exception {
        TrimCutActivity activity = open();
        VideoScrubBarSimple simple = activity.findViewById(R.id.timeLine);
        VideoScrubBarAdvance advance = activity.findViewById(R.id.timeLine2);
        // The initial seeks put the handles at a quarter and three quarters of the clip.
        assertEquals(2500, simple.getStartPosition(), 100);
        assertEquals(7500, simple.getEndPosition(), 100);
        assertEquals(simple.getStartPosition(), advance.getStartPosition());

        // Cut mode switches the type of both bars to cut.
        click(activity, R.id.cutMode);
        assertEquals("cut", simple.getType());
        assertEquals("cut", advance.getType());
        // The first frame started playback, so this click toggles it off before the handles are
        // moved.
        click(activity, R.id.playPause);

        // Dragging the start handle of the Simple bar seeks there.
        float x = simple.startHandle.getX() + 8;
        touch(simple, MotionEvent.ACTION_DOWN, x);
        touch(simple, MotionEvent.ACTION_MOVE, x - simple.startHandle.getX() / 2);
        touch(simple, MotionEvent.ACTION_UP, x - simple.startHandle.getX() / 2);
        runUntil(() -> simple.getStartPosition() < 2000);
        // After the drag the player must sit exactly at the new start.
        assertEquals(simple.getStartPosition(), player(activity).getCurrentPosition());

        click(activity, R.id.advanceTextView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container2).getVisibility());
        assertEquals(View.INVISIBLE, simple.getVisibility());
        // Dragging the Advance bar scrolls the track under the cursor and seeks.
        int scroll = advance.getScrollX();
        touch(advance, MotionEvent.ACTION_DOWN, 300);
        touch(advance, MotionEvent.ACTION_MOVE, 200);
        touch(advance, MotionEvent.ACTION_UP, 200);
        assertTrue(advance.getScrollX() > scroll);
        setAt(activity, 4000, R.id.setStart);
        assertEquals(4000, advance.getStartPosition());
        assertEquals(4000, simple.getStartPosition());
        // After Set start the track is scrolled so its start limit sits at the scroll position,
        // within 2 px.
        assertEquals(advance.getScrollX(), advance.startLimit, 2);
        setAt(activity, 9000, R.id.setEnd);
        assertEquals(9000, simple.getEndPosition());

        click(activity, R.id.simpleTextView);
        assertEquals(View.VISIBLE, simple.getVisibility());
    }

    @Test
    public void doneStoresTheTrimAndRefusesLessThanOneSecond() throws Exception {
        TrimCutActivity activity = open();
        click(activity, R.id.playPause);
        click(activity, R.id.advanceTextView);
        // 2000 to 2800 ms is 800 ms, under one second. Done shows the too-small dialog, keeps the
        // screen open and leaves the session untrimmed.
        setAt(activity, 2000, R.id.setStart);
        setAt(activity, 2800, R.id.setEnd);
        click(activity, R.id.done);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_trim_small), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        assertFalse(session.isTrimmed());

        dialog.dismiss();
        // The start is set last so the player is left at 2000 ms, where the play below begins.
        setAt(activity, 7000, R.id.setEnd);
        setAt(activity, 2000, R.id.setStart);
        // Played from the start (frames held, so the play takes its time), the cursor's time shows
        // and Set end, enabled past the start, ends the trim there. Robolectric draws no frame:
        // the window is drawn here, as on each frame of a phone.
        ShadowChoreographer.setPaused(true);
        click(activity, R.id.playPause);
        TextView time = activity.findViewById(R.id.currentTime);
        View window = activity.getWindow().getDecorView();
        // A bitmap the size of the window gives draw a target. A label of 00:03 means the playhead
        // is between 3000 and 3999 ms, which bounds the end asserted below.
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        runUntil(() -> {
            window.draw(frame);
            return time.getText().toString().equals("00:03");
        });
        assertTrue(activity.findViewById(R.id.setEnd).isEnabled());
        click(activity, R.id.setEnd);
        click(activity, R.id.done);
        // The trim runs from 2000 to the playhead at the moment Set end was clicked, so the
        // duration is end minus 2000; for example, an end at 3400 gives 1400.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(session.isTrimmed());
        assertEquals(2000, session.getStartTime());
        assertTrue(session.getEndTime() >= 3000 && session.getEndTime() < 4000);
        assertEquals(session.getEndTime() - 2000, session.getDuration());
    }

    @Test
    public void cutTouchingAnEndIsStoredAsTrimAndCancelLeavesTheSession() throws Exception {
        TrimCutActivity activity = open();
        click(activity, R.id.cutMode);
        click(activity, R.id.playPause);
        click(activity, R.id.advanceTextView);
        // Cutting from 6000 to the clip end at 10000 leaves only 0 to 6000, so done stores it as a
        // trim and not as a cut.
        setAt(activity, 6000, R.id.setStart);
        setAt(activity, 10000, R.id.setEnd);
        click(activity, R.id.done);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(session.isTrimmed());
        assertFalse(session.isCut());
        assertEquals(0, session.getStartTime());
        assertEquals(6000, session.getEndTime());

        // Opened again on the same session: moving the start and pressing cancel must give
        // RESULT_CANCELED and leave the stored 0 to 6000 trim untouched.
        TrimCutActivity again = open();
        click(again, R.id.playPause);
        click(again, R.id.advanceTextView);
        setAt(again, 1000, R.id.setStart);
        click(again, R.id.cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
        assertEquals(0, session.getStartTime());
        assertEquals(6000, session.getEndTime());
    }

    @Test
    public void captureAsksFirstUnlessToldNotTo() throws Exception {
        TrimCutActivity activity = open();
        // The capture-dialog preference is stored as the strings true and false. With true,
        // capture asks for confirmation first; with false, no alert dialog appears.
        new AppPreferences(activity).setShowCaptureDialog("true");
        click(activity, R.id.capture);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.capture_confirm_message), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        // The shadow's dialog record is cleared first, so the null check proves no new dialog was
        // shown.
        ShadowAlertDialog.reset();
        new AppPreferences(activity).setShowCaptureDialog("false");
        click(activity, R.id.capture);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void goneUnreadableOrUnplayableSourcesLeaveTheScreen() throws Exception {
        // No source: the editor is opened again with the saved video.
        new AppPreferences(context).setLastVideoPath(PhoneMedia.uriOf("clip.mp4"));
        // With no source uri the screen starts the editor with the last saved video path and
        // finishes.
        session.setSourceUri(null);
        TrimCutActivity gone = Robolectric.buildActivity(TrimCutActivity.class).setup().get();
        Intent next = shadowOf(gone).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PhoneMedia.uriOf("clip.mp4").toString(), next.getStringExtra("path"));
        assertTrue(gone.isFinishing());

        // A source that can't be read any more: a dialog whose button goes back.
        session.setSourceUri(android.net.Uri.parse(PhoneMedia.uriOf("clip.mp4") + "404"));
        TrimCutActivity unreadable = Robolectric.buildActivity(TrimCutActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.error_access_message), shadowOf(dialog).getMessage().toString());
        // Pressing the positive button and idling lets the screen finish.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unreadable.isFinishing());

        // A clip the player can't play: the error dialog leads to the picker.
        ShadowAlertDialog.reset();
        session.setSourceUri(PhoneMedia.uriOf("broken.mp4"));
        TrimCutActivity broken = Robolectric.buildActivity(TrimCutActivity.class).setup().get();
        // runUntil keeps the player thread and looper running until the playback failure shows up
        // as a dialog.
        broken.onEnterAnimationComplete();
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only checks that the positive button starts some screen.
        assertNotEquals(null, shadowOf(broken).getNextStartedActivity());
    }
}
