/*
 * Drives the crop screen under Robolectric against the clips that PhoneMedia installs from the
 * shared MEDIA folder, and reads the results back from the VideoEditSession singleton. Each test
 * fills the session with a clip's metadata before the screen is built. It then works the screen
 * through its ratio strip, synthetic touch drags on the crop view, and the confirm and cancel
 * buttons. The singleton is fetched in install and cleared afterwards, so one test's crop,
 * rotation and flip values never reach the next.
 */
package com.galdafen.cropvideos.activities;

import static com.galdafen.cropvideos.activities.TrimCutActivityTest.MEDIA;
import static com.galdafen.cropvideos.activities.TrimCutActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.view.CropImageView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.media5.ExportAnalytics;
import app.media5.VideoEditSession;
import device.PhoneMedia;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private VideoEditSession session;

    @Before
    public void install() {
        PhoneMedia.install(MEDIA);
        // The instance is taken after PhoneMedia is installed, and clear drops it again, so every
        // test starts from a fresh session.
        session = VideoEditSession.getInstance();
    }

    @After
    public void clear() {
        VideoEditSession.clearInstance();
    }

    /** Opens the screen as the editor does (for result 1002) once the clip is loaded. */
    private CropActivity open(String clip) throws Exception {
        // The source and its metadata go into the session before the activity is built, so the
        // screen finds the clip already loaded when it starts.
        session.setSourceUri(PhoneMedia.uriOf(clip));
        session.loadMetadata(context);
        CropActivity activity = Robolectric.buildActivity(CropActivity.class,
                new Intent(context, CropActivity.class)).setup().get();
        // The test calls this directly, and runUntil then polls until the crop view becomes
        // visible, which is when the screen is ready to use.
        activity.onEnterAnimationComplete();
        runUntil(() -> activity.findViewById(R.id.crop_view).getVisibility() == android.view.View.VISIBLE);
        return activity;
    }

    private static TextView title(Activity activity, int index) {
        // Each child of the ratio strip is one ratio entry holding its own icon and text, so index
        // picks the entry, counted from zero.
        return (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.crop_layout_ratios)).getChildAt(index))
                .findViewById(R.id.crop_ratio_text);
    }

    private static void chooseRatio(Activity activity, int index) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.crop_layout_ratios)).getChildAt(index))
                .findViewById(R.id.crop_ratio_icon).performClick();
        // Advances the main looper's clock by 300 ms, so work that the click posts with a delay
        // has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void drag(CropImageView view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        // Each row is {action, x, y}: a down at the start point, one move to the end point, then
        // an up there, all stamped with the same time.
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, fromX, fromY}, {MotionEvent.ACTION_MOVE, toX, toY}, {MotionEvent.ACTION_UP, toX, toY}}) {
            MotionEvent event = MotionEvent.obtain(now, now, (int) step[0], step[1], step[2], 0);
            view.dispatchTouchEvent(event);
            // Obtained events come from a shared pool and are handed back once dispatched.
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ratioStripSetsTheBoxAspectAndHighlightsIt() throws Exception {
        CropActivity activity = open("clip.mp4");
        // The strip has eleven entries: index 3 is 9:16, and index 1 keeps the clip's own shape.
        assertEquals(11, ((ViewGroup) activity.findViewById(R.id.crop_layout_ratios)).getChildCount());
        chooseRatio(activity, 3);
        RectF box = ((CropImageView) activity.findViewById(R.id.crop_view)).getActualCropRect();
        // The 0.02 tolerance absorbs the rounding of the box to whole pixels around 9/16, which is
        // 0.5625.
        assertEquals(9 / 16f, box.width() / box.height(), 0.02);
        assertEquals("9:16", ExportAnalytics.getInstance().aspectRatio);
        assertEquals(ContextCompat.getColor(activity, R.color.ratio_text_color_active), title(activity, 3).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.ratio_text_color_inactive), title(activity, 0).getCurrentTextColor());

        // Original takes the clip's own shape.
        chooseRatio(activity, 1);
        box = ((CropImageView) activity.findViewById(R.id.crop_view)).getActualCropRect();
        assertEquals(320 / 180f, box.width() / box.height(), 0.02);
    }

    @Test
    public void draggingTheBoxUpdatesTheSizeLabel() throws Exception {
        CropActivity activity = open("clip.mp4");
        CropImageView view = activity.findViewById(R.id.crop_view);
        // A press at the view's centre is moved 5 px to the right, and whatever box results, the
        // label must match its rounded width and height, so a 160.4 by 90.6 box reads 160x91.
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f + 5, view.getHeight() / 2f);
        RectF box = view.getActualCropRect();
        assertEquals(Math.round(box.width()) + "x" + Math.round(box.height()),
                ((TextView) activity.findViewById(R.id.crop_text_size)).getText().toString());
    }

    @Test
    public void confirmMapsTheCropBackThroughRotationAndFlip() throws Exception {
        // Rotation and flip are set before open, so the screen shows the clip already turned and
        // mirrored.
        session.setRotation(90);
        session.setFlippedHorizontally(true);
        CropActivity activity = open("clip.mp4");
        chooseRatio(activity, 7);
        CropImageView view = activity.findViewById(R.id.crop_view);
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f + 10, view.getHeight() / 2f + 20);
        RectF box = view.getActualCropRect();
        // The shown (turned) frame is 180x320: the box's offset from its middle turns back by
        // -90 degrees, (dx, dy) -> (dy, -dx), and the horizontal flip negates x.
        float dx = box.centerX() - 90, dy = box.centerY() - 160;
        activity.findViewById(R.id.crop_confirm_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A tolerance of 1 covers the truncation to whole pixels on both sides.
        assertEquals(-(int) dy, session.getCropX(), 1);
        assertEquals(-(int) dx, session.getCropY(), 1);
        // The quarter turn swaps the axes, so the box's height becomes the crop width and its
        // width becomes the crop height.
        assertEquals(box.height(), session.getCropWidth(), 0.01);
        assertEquals(box.width(), session.getCropHeight(), 0.01);
    }

    @Test
    public void confirmRefusesUnderOneHundredPixelsAndCancelLeavesTheSession() throws Exception {
        CropActivity activity = open("tiny.mp4");
        // On tiny.mp4, entry 2 gives a box under the one-hundred-pixel minimum that confirm
        // checks.
        chooseRatio(activity, 2);
        activity.findViewById(R.id.crop_confirm_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_crop_small), shadowOf(dialog).getMessage().toString());
        // The refusal keeps the screen open, so another box can still be chosen.
        assertFalse(activity.isFinishing());
        dialog.dismiss();

        activity.findViewById(R.id.crop_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The values the session held after loading tiny.mp4 stay as they were, because the
        // refused box was never written back.
        assertEquals(160, session.getCropWidth(), 0);
        assertEquals(0, session.getCropX(), 0);
    }
}
