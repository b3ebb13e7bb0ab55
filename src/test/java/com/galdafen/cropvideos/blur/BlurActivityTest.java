/*
 * Opens the blur screen the way the editor does and checks the shape and effect choices it
 * returns, the mask's touch gestures, the player controls and the permission path. Before each
 * test city_walk.mp4 is loaded into the shared VideoEditSession, and afterwards BlurManager is
 * reset and the session cleared, since both singletons persist across tests. start() builds the
 * launch intent, optionally granting the media permissions first, while click, tap and touch drive
 * views and idle the main looper so posted work runs before each assertion.
 */
package com.galdafen.cropvideos.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;
import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.blur.data.BlurData;
import com.galdafen.cropvideos.blur.data.FilterType;
import com.galdafen.cropvideos.blur.data.MaskData;
import com.galdafen.cropvideos.blur.data.ShapeType;
import com.galdafen.cropvideos.player.GPUPlayerView;
import com.galdafen.cropvideos.view.scrubber.VideoScrubBar;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.filter.FilterChain;
import app.filter.GlFilter;
import app.filter.TransformFilter;
import app.media5.PlaybackState;
import app.media5.VideoEditSession;
import blur.BlurManager;
import blurfilter.BlurPipelineFilter;
import device.PhoneMedia;

@RunWith(RobolectricTestRunner.class)
public class BlurActivityTest {

    /**
     * Granted together when a test starts with permission, so the activity finds both already
     * held.
     */
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
    private ActivityController<BlurActivity> controller;
    private BlurActivity activity;

    @Before
    public void editorSession() {
        // Sets up the sample media PhoneMedia serves, so city_walk.mp4 resolves to a URI whose
        // metadata the session can load.
        PhoneMedia.installSample();
        VideoEditSession session = VideoEditSession.getInstance();
        session.setSourceUri(PhoneMedia.uriOf("city_walk.mp4"));
        session.loadMetadata(RuntimeEnvironment.getApplication());
        session.reset();
    }

    @After
    public void clear() {
        BlurManager.getInstance().reset();
        VideoEditSession.clearInstance();
    }

    private void start(boolean permitted) {
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
        }
        // As the editor's blur button starts it, with no blur set yet.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlurActivity.class);
        // BlurManager writes its current state into the intent first; the extras below then give
        // position 0 in both lists as the starting selection.
        BlurManager.getInstance().saveToIntent(intent);
        intent.putExtra("item_position", 0).putExtra("item_position_shape", 0)
                .putExtra("blur_data", (BlurData) null).putExtra("SWITCH_CHECKED", true)
                .putExtra("path", VideoEditSession.getInstance().getSourceUri());
        controller = Robolectric.buildActivity(BlurActivity.class, intent).setup();
        activity = controller.get();
        // Lets layout and posted startup work finish so views have sizes before tests touch them.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Idles before and after, so the view is settled when clicked and its reaction has run before
     * the caller asserts.
     */
    private static void click(View view) {
        idle();
        view.performClick();
        idle();
    }

    private void tap(int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // Goes through the adapter position's view holder, which is null unless that item is laid
        // out, so tap only reaches visible items.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private List<Class<?>> preview() {
        List<Class<?>> classes = new ArrayList<>();
        // Casts the preview's GL filter to a FilterChain and lists each filter's class in order,
        // letting tests compare the chain without its settings.
        for (GlFilter filter : ((FilterChain) ((GPUPlayerView) activity.findViewById(R.id.playerView1)).getGlFilter()).getFilters()) {
            classes.add(filter.getClass());
        }
        return classes;
    }

    private static void touch(View view, int action, float... xy) {
        // Coordinates come in x, y pairs, one per pointer; an odd trailing value is dropped by the
        // integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the index, so a finger keeps its id across calls that list the
            // pairs in the same order.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // One event at the current uptime carries every pointer; pointer-down actions put the new
        // pointer's index in the action bits, as the 1 and 2 shifted by ACTION_POINTER_INDEX_SHIFT
        // below do.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void shapeEffectStrengthAndInvertComeBackAsTheResult() {
        start(true);
        // With no blur chosen the preview chain holds a transform filter followed by the blur
        // pipeline filter.
        assertEquals(List.of(TransformFilter.class, BlurPipelineFilter.class), preview());

        click(activity.findViewById(R.id.moreTab));
        tap(R.id.moreRecyclerView, 1);   // the circle shape
        click(activity.findViewById(R.id.effectTab));
        tap(R.id.shapeRecyclerView, 1);  // the gaussian effect, at strength 50
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
        tap(R.id.shapeRecyclerView, 1);  // again: the adjust panel
        View adjust = activity.findViewById(R.id.secondLayout);
        assertEquals(View.VISIBLE, adjust.getVisibility());
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(100);
        activity.findViewById(R.id.invertSwitch).performClick();
        // The system back first closes the adjust panel.
        activity.onBackPressed();
        assertEquals(View.GONE, adjust.getVisibility());
        assertFalse(activity.isFinishing());

        click(activity.findViewById(R.id.doneButton));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        BlurData blur = result.getParcelableExtra("_key_blur_data_");
        assertEquals(ShapeType.CIRCLE, blur.getSelectedShapeType());
        assertEquals(FilterType.GAUSSIAN, blur.getSelectedFilterType());
        assertEquals(16, blur.getDownSample());
        assertEquals(1.18f, blur.getProgress(), 1e-5f);
        assertFalse(blur.isMaskReversed());
        // Both positions are 1, matching the taps on item 1 in each list.
        assertEquals(1, result.getIntExtra("item_position", 0));
        assertEquals(1, result.getIntExtra("item_position_shape", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void maskFollowsDragPinchAndTurn() {
        start(true);
        View overlay = activity.findViewById(R.id.blurCustomView);
        MaskData mask = ((BlurCustomView) overlay).getMaskData();
        // The mask's center is kept as a fraction of the overlay size, so a drag by a quarter of
        // the width moves centerX from 0.5 to 0.75 while centerY stays at 0.5.
        float width = overlay.getWidth();

        touch(overlay, MotionEvent.ACTION_DOWN, 100, 100);
        touch(overlay, MotionEvent.ACTION_MOVE, 100 + width / 4, 100);
        touch(overlay, MotionEvent.ACTION_UP, 100 + width / 4, 100);
        assertEquals(0.75f, mask.getCenterX(), 1e-3f);
        assertEquals(0.5f, mask.getCenterY(), 1e-3f);

        // Two fingers spread to twice their distance and turned by 90 degrees.
        touch(overlay, MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger lands 40 px right of the first, so the pair starts 40 px apart along
        // the x axis.
        touch(overlay, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 140, 100);
        // Moving it 80 px straight below the first doubles the spacing and turns the line from 0
        // to 90 degrees, so scale goes from 0.7 to 1.4 and rotation to 90.
        touch(overlay, MotionEvent.ACTION_MOVE, 100, 100, 100, 180);
        assertEquals(0.7f * 2, mask.getScale(), 1e-3f);
        // Adding 360 before the remainder accepts either sign, so a stored -270 passes as 90.
        assertEquals(90f, (mask.getRotation() + 360f) % 360f, 1e-3f);

        // A third finger goes down; the first two hold still, so the turn stays.
        touch(overlay, MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 100, 180, 300, 300);
        touch(overlay, MotionEvent.ACTION_MOVE, 100, 100, 100, 180, 300, 300);
        assertEquals(90f, (mask.getRotation() + 360f) % 360f, 1e-3f);
    }

    @Test
    public void playPauseAndScrubFollowThePlayer() throws Exception {
        start(true);
        GPUPlayerView player = activity.findViewById(R.id.playerView1);
        // The sample files are placeholders: the test reports the player's first ready state.
        Field field = player.getPlayer().getClass().getDeclaredField("listeners");
        field.setAccessible(true);
        ((ListenerSet<Player.Listener>) field.get(player.getPlayer())).sendEvent(Player.EVENT_PLAYBACK_STATE_CHANGED,
                listener -> listener.onPlayerStateChanged(false, Player.STATE_READY));
        idle();
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(" / 00:42", ((TextView) activity.findViewById(R.id.totalTimeText)).getText().toString());

        ImageButton play = activity.findViewById(R.id.playButton);
        // The button's tag records the playback state and flips between PLAYING and NOT_PLAYING on
        // each click.
        play.performClick();
        assertEquals(PlaybackState.PLAYING, play.getTag());
        play.performClick();
        assertEquals(PlaybackState.NOT_PLAYING, play.getTag());

        VideoScrubBar scrub = activity.findViewById(R.id.scrubBarView);
        // The touch lands half a thumb width past the bar's middle, which maps to half of the 42 s
        // total, shown as 00:21; scrubbing leaves the player paused.
        float half = scrub.thumb.getWidth() / 2f;
        touch(scrub, MotionEvent.ACTION_DOWN, scrub.getWidth() / 2f + half, 10);
        touch(scrub, MotionEvent.ACTION_UP, scrub.getWidth() / 2f + half, 10);
        assertEquals("00:21", ((TextView) activity.findViewById(R.id.currentTimeText)).getText().toString());
        assertEquals(PlaybackState.NOT_PLAYING, play.getTag());
    }

    @Test
    public void refusedMediaPermissionFinishesAndBackReleasesThePlayer() {
        start(false);
        // With nothing granted at start, the activity asks for a set that includes
        // READ_MEDIA_VIDEO.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(List.of(asked).contains(Manifest.permission.READ_MEDIA_VIDEO));
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[asked.length]);
        assertTrue(activity.isFinishing());

        // A second start builds a new activity with the permissions held, and its player exists
        // straight away.
        start(true);
        GPUPlayerView player = activity.findViewById(R.id.playerView1);
        assertNotEquals(null, player.getPlayer());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back finishes the screen and leaves the player in STATE_IDLE.
        assertEquals(Player.STATE_IDLE, player.getPlayer().getPlaybackState());
    }
}
