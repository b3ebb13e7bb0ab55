/*
 * Checks that touching the scrub bar maps a point on the bar to a time on the edited timeline and
 * seeks the player to the matching source time, for both a cut and a trim. The bar is built after
 * the shared VideoEditSession holds a 10000 ms clip kept from 2000 to 6000, and the session is
 * cleared after each test.
 */
package com.galdafen.cropvideos.view.scrubber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media5.VideoEditSession;

@RunWith(RobolectricTestRunner.class)
public class VideoScrubBarTest {

    @After
    public void clear() {
        VideoEditSession.clearInstance();
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // One pointer at the given x and a fixed y of 10, inside the bar's 100 px height.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragSeeksThePlayerTimeOfTheKeptPart() {
        VideoEditSession session = VideoEditSession.getInstance();
        session.setDuration(10000);
        session.setStartTime(2000);
        session.setEndTime(6000);
        VideoScrubBar bar = new VideoScrubBar(RuntimeEnvironment.getApplication());
        // 1003 px wide; the touches below add half the thumb width to 500 and 250, which the
        // asserts map to half and a quarter of the bar.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1003, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1003, 100);
        ExoPlayer player = new ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        bar.setMediaPlayer(player);
        List<String> events = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new VideoScrubBar.ScrubListener() {
            @Override public void start() { events.add("start"); }
            @Override public void progress(long ms, boolean fromUser) { events.add(ms + " " + fromUser); }
            @Override public void stop() { events.add("stop"); }
        });
        float half = bar.thumb.getWidth() / 2f;

        // Cut: the bar runs over 6000 ms; its second half lies after the removed 2000..6000.
        bar.setBitmap("cut");
        touch(bar, MotionEvent.ACTION_DOWN, 500 + half);
        assertTrue(bar.isScrolling);
        touch(bar, MotionEvent.ACTION_UP, 500 + half);
        // Down then up gives start, one user progress event and stop; half of the 6000 ms cut
        // timeline is 3000 ms.
        assertEquals(List.of("start", "3000 true", "stop"), events);
        // The cut timeline jumps from 2000 to 6000 of the source, so 3000 on it is source time
        // 3000 + 4000 = 7000.
        assertEquals(7000L, (long) bar.pendingPosition);
        assertFalse(bar.isScrolling);

        // Trim: the bar runs over 2000..6000.
        bar.setBitmap("trim");
        touch(bar, MotionEvent.ACTION_DOWN, 250 + half);
        // In trim mode a quarter of the 4000 ms range is 1000, so the source position is 2000 +
        // 1000 = 3000.
        assertEquals(3000L, (long) bar.pendingPosition);
        bar.setThumbPosition(5000);
        // Source time 5000 shows as progress 3000, counted from the trim start at 2000, and also
        // seeks the player to 5000.
        assertEquals(3000, bar.getProgress());
        assertEquals(5000, player.getCurrentPosition());
        player.release();
    }
}
