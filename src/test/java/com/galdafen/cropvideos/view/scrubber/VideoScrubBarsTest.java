/*
 * Robolectric tests for the two video scrub bars, run against a real ExoPlayer prepared on a
 * ten-second clip from the test resources. Each test builds its bar through the bar helper. The
 * helper lays the bar out at 1000 by 100 px, attaches the player and records each listener
 * callback as a string in events. The test then feeds touch events and checks the callback order,
 * the handle positions and the player position. Setup fills the shared edit session before
 * building the player, and teardown releases the player and clears the session.
 */
package com.galdafen.cropvideos.view.scrubber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.media5.VideoEditSession;
import device.PhoneMedia;
import listener.VideoScrubProgressListener;

@RunWith(RobolectricTestRunner.class)
public class VideoScrubBarsTest {

    /**
     * Rebuilt for each test and released in release; the bars read duration and position from it.
     */
    private ExoPlayer player;
    /**
     * Callbacks in arrival order, each with the position it reported; the asserts compare whole
     * lists, so both order and count matter.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void prepareClip() throws InterruptedException {
        // Resolves the trimcrop folder against the basedir property, or the working directory when
        // that property is unset.
        PhoneMedia.install(new File(System.getProperty("basedir", "."), "src/test/resources/trimcrop"));
        VideoEditSession.getInstance().setSourceUri(PhoneMedia.uriOf("clip.mp4"));
        // Matches the 10000 ms that the player duration assert below expects, so the handle
        // positions are fractions of the same length.
        VideoEditSession.getInstance().setDuration(10000);
        player = new ExoPlayer.Builder(Robolectric.setupActivity(android.app.Activity.class)).build();
        player.setMediaItem(MediaItem.fromUri(PhoneMedia.uriOf("clip.mp4")));
        player.prepare();
        // Preparation reports on the main looper, so each try advances the paused clock 20 ms and
        // sleeps briefly for the player's loading thread; after 300 tries the duration assert
        // fails if the player never became ready.
        for (int i = 0; i < 300 && player.getPlaybackState() != Player.STATE_READY; i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(10000, player.getDuration());
    }

    @After
    public void release() {
        player.release();
        VideoEditSession.clearInstance();
    }

    /**
     * Generic so callers get the concrete bar type back and can read its fields; each callback
     * reads the bar's position at the moment it fires.
     */
    private <T extends VideoScrubBarSimple> T bar(T bar) {
        // The first pass builds the children, the second lays them out.
        for (int pass = 0; pass < 2; pass++) {
            // Exact specs give a 1000 px wide view, the width the cursor and scroll arithmetic
            // below relies on.
            bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            bar.layout(0, 0, 1000, 100);
            // Without this flag the second measure would be skipped because the specs are
            // unchanged, and the children built in the first pass would never be laid out.
            bar.forceLayout();
        }
        bar.setMediaPlayer(player);
        bar.setOnProgressChangeListener(new VideoScrubProgressListener() {
            @Override public void onDragStart() { events.add("drag"); }
            @Override public void onCursorMove() { events.add("cursor"); }
            @Override public void onDragEnd() { events.add("end"); }
            @Override public void onStartPositionChanged() { events.add("start " + bar.getStartPosition()); }
            @Override public void onEndPositionChanged() { events.add("end " + bar.getEndPosition()); }
            @Override public void onThumbPositionChanged() { events.add("thumb " + bar.getThumbPosition()); }
            @Override public void onInitialSeekComplete() { events.add("ready"); }
        });
        return bar;
    }

    /**
     * Sends one single-pointer event at x, with a fixed y of 10 inside the 100 px height. It then
     * recycles the event and drains the main looper so work the bar posts runs before the next
     * step.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void simpleBarSeeksItsHandlesAndTellsTheScreen() {
        // A null attribute set builds the bar with its defaults.
        VideoScrubBarSimple bar = bar(new VideoScrubBarSimple(Robolectric.setupActivity(android.app.Activity.class), null));
        // The callbacks from this call arrive only once the main looper runs.
        bar.previewFromStartHandle();
        shadowOf(Looper.getMainLooper()).idle();
        // The handles start at a quarter and three quarters; the cursor at the start.
        assertEquals(List.of("start 2500", "end 7500", "thumb 0", "ready"), events);

        events.clear();
        // Grabs 8 px inside the start handle's left edge, then moves left by half the handle's x,
        // a drag that would pull the start earlier if moves were accepted.
        float grab = bar.startHandle.getX() + 8;
        touch(bar, MotionEvent.ACTION_DOWN, grab);
        touch(bar, MotionEvent.ACTION_MOVE, grab - bar.startHandle.getX() / 2);
        touch(bar, MotionEvent.ACTION_UP, grab);
        // Moves wait for the first rendered frame after the initial seeks.
        assertEquals(List.of("drag", "end"), events);
    }

    @Test
    public void advanceBarScrollsUnderItsCursorAndSetsHandlesThere() {
        VideoScrubBarAdvance bar = bar(new VideoScrubBarAdvance(Robolectric.setupActivity(android.app.Activity.class), null));
        // Taken before the drag so the cursor's travel can be measured.
        float cursorX = bar.cursor.getX();
        // Down at 600, then move to 400: a 200 px drag to the left.
        touch(bar, MotionEvent.ACTION_DOWN, 600);
        touch(bar, MotionEvent.ACTION_MOVE, 400);
        touch(bar, MotionEvent.ACTION_UP, 400);
        // Dragging left by 200 px moves the cursor 200 px along the track (four times the inner
        // width), the track scrolls to keep it in the middle, and the player goes to its time.
        assertEquals(cursorX + 200, bar.cursor.getX(), 0.5);
        // The scroll centers the cursor, taking its center minus half the 1000 px width; for
        // example, a cursor centered at 700 gives a scroll of 200.
        assertEquals(Math.round(bar.cursor.getX() + bar.cursor.getWidth() / 2f - 500), bar.getScrollX());
        long position = player.getCurrentPosition();
        // Time is the view center's track position minus the side margin, over four inner widths,
        // scaled to 10000 ms; with a 50 px margin and scroll 200 that is 10000 * 650 / 3600 = 1805
        // ms, within 5 ms.
        assertEquals(10000L * (bar.getScrollX() + 500 - bar.sideMargin) / (4 * (1000 - 2 * bar.sideMargin)), position, 5);
        // The drag brings one thumb callback carrying the player position, then the cursor
        // callback, between drag start and end.
        assertEquals(List.of("drag", "thumb " + position, "cursor", "end"), events);

        // The start handle takes the cursor's current time, and its scroll limit takes the current
        // scroll within 1 px.
        bar.updateStartHandle();
        assertEquals(position, bar.getStartPosition());
        assertEquals(bar.getScrollX(), bar.startLimit, 1);
        player.seekTo(8000);
        // Setting the thumb to 8000 ms scrolls the track, so the end handle set next gets a scroll
        // limit beyond the start's.
        bar.setThumbPosition(8000);
        bar.updateEndHandle();
        assertEquals(bar.getScrollX(), bar.endLimit, 1);
        assertTrue(bar.startLimit < bar.endLimit);
    }
}
