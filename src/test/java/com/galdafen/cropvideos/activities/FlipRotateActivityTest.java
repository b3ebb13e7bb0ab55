/*
 * Drives the flip and rotate screen against clip.mp4 and checks the rotation and flip flags it
 * leaves in the VideoEditSession singleton. The session is loaded in openClip before each test, so
 * a test can preset flags before open builds the screen, and clear drops the singleton afterwards.
 * Done must keep the edits, while close must put back the values the session held when the screen
 * opened.
 */
package com.galdafen.cropvideos.activities;

import static com.galdafen.cropvideos.activities.TrimCutActivityTest.MEDIA;
import static com.galdafen.cropvideos.activities.TrimCutActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galdafen.cropvideos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media5.PlaybackState;
import app.media5.VideoEditSession;
import device.PhoneMedia;

@RunWith(RobolectricTestRunner.class)
public class FlipRotateActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private VideoEditSession session;

    @Before
    public void openClip() {
        PhoneMedia.install(MEDIA);
        session = VideoEditSession.getInstance();
        session.setSourceUri(PhoneMedia.uriOf("clip.mp4"));
        session.loadMetadata(context);
    }

    @After
    public void clear() {
        VideoEditSession.clearInstance();
    }

    /** Opens the screen as the editor does (for result 1001) once the clip is loaded. */
    private FlipRotateActivity open() throws Exception {
        // Built only after the test has set any session flags, so the screen takes its snapshot
        // from them.
        FlipRotateActivity activity = Robolectric.buildActivity(FlipRotateActivity.class,
                new Intent(context, FlipRotateActivity.class)).setup().get();
        activity.onEnterAnimationComplete();
        // The done button becomes enabled once the screen is ready, and runUntil polls for that.
        runUntil(() -> activity.findViewById(R.id.img_done).isEnabled());
        return activity;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posts before the caller reads the session.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rotatesAndFlipsTheFlagTheRotationCalls() throws Exception {
        FlipRotateActivity activity = open();
        click(activity, R.id.iv_rotate_right);
        assertEquals(90, session.getRotation(), 0);
        click(activity, R.id.iv_flip_horizontal);
        assertTrue(session.isFlippedHorizontally());
        // From 90 with a horizontal flip set, the left turn goes on to 180 instead of going back
        // to 0.
        click(activity, R.id.iv_rotate_left);
        // With a flip set the left turn goes the other way round.
        assertEquals(180, session.getRotation(), 0);
        click(activity, R.id.iv_flip_horizontal);
        // At 180, the horizontal button sets the vertical flag.
        assertTrue(session.isFlippedVertically());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());

        // A scrub leaves the player paused (the next tap plays).
        View scrubber = activity.findViewById(R.id.scrubber);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, (20, 10), make a tap on the scrubber.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 20, 10, 0);
            scrubber.dispatchTouchEvent(event);
            event.recycle();
        }
        assertEquals(PlaybackState.NOT_PLAYING, activity.findViewById(R.id.play_btn).getTag());

        click(activity, R.id.img_done);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(180, session.getRotation(), 0);
    }

    @Test
    public void cancelRestoresTheSnapshot() throws Exception {
        // Preset before open, so it is part of the snapshot that close restores.
        session.setFlippedVertically(true);
        FlipRotateActivity activity = open();
        click(activity, R.id.iv_rotate_right);
        click(activity, R.id.iv_flip_vertical);
        click(activity, R.id.img_close);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Rotation returns to 0 and the vertical flip stays set even though the screen toggled it,
        // while the horizontal flag stays clear.
        assertEquals(0, session.getRotation(), 0);
        assertTrue(session.isFlippedVertically());
        assertFalse(session.isFlippedHorizontally());
    }
}
