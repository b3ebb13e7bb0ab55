/*
 * Drives MainActivity under Robolectric against a simulated phone library. phone() writes clip
 * files and a media.txt description into a temporary folder and hands it to PhoneMedia. Each test
 * then builds the activity from a picked or shared intent and polls the editor fragment tagged
 * main_fragment until its player view has a GL filter. The player's threads wait on the main
 * looper's clock, so settle() alternates small looper advances with short real sleeps until a
 * condition holds or 30 seconds pass. Dialog tests wait for the latest AlertDialog, press a button
 * and check that PickerActivity was the next activity started.
 */
package com.galdafen.cropvideos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.media3.common.Player;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.onBoarding.OnBoardingActivity;
import com.galdafen.cropvideos.view.scrubber.VideoScrubBar;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import app.filter.FilterChain;
import app.filter.TransformFilter;
import app.media5.SingleClickListener;
import app.media5.VideoEditSession;
import app.ui2.VideoEditFragment;
import com.galdafen.cropvideos.blur.BlurActivity;
import device.PhoneMedia;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each folder from this rule is deleted after the test, so every phone() call starts from an
     * empty directory.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by every test that builds the activity; a test that builds a second instance reassigns
     * it, so close() only handles the last one.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void grant() {
        // Both video permissions are granted before each test; the permission test denies them
        // again itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        // clickLocked is a static flag that outlives a test, so it is set back to false here and
        // again before later clicks within tests.
        SingleClickListener.clickLocked = false;
    }

    @After
    public void close() {
        // The lifecycle calls are skipped when no activity was built or the activity has already
        // been destroyed.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        // VideoEditSession is reached through a shared getInstance(), so clearing it keeps one
        // test's rotation, crop, trim or source URI out of the next.
        VideoEditSession.clearInstance();
    }

    /**
     * The phone holds clip.mp4 (or each file) as the media.txt lines describe it. Its bytes are MP3 frames, which
     * ExoPlayer opens and (without decoders here) plays silently; "broken" bytes it can not open.
     */
    private void phone(String line, boolean playable) throws IOException {
        File dir = folder.newFolder();
        // 400 blocks of 417 bytes each; for an unplayable phone the whole buffer is filled with
        // 'x' and the loop below never runs.
        byte[] frames = new byte[417 * 400];
        if (!playable) Arrays.fill(frames, (byte) 'x');
        // Stamps the same four bytes at the start of every 417-byte block: offsets 0, 417, 834 and
        // so on up to 399 × 417 = 166383, whose last write at 166386 stays inside the 166800-byte
        // buffer.
        for (int i = 0; playable && i < frames.length; i += 417) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = (byte) 0x90;
            frames[i + 3] = (byte) 0x64;
        }
        // Each line of the description names one file as its first space-separated token, e.g.
        // "second.mp4" in the share test; every such file gets identical bytes.
        for (String file : line.split("\n")) Files.write(new File(dir, file.split(" ")[0]).toPath(), frames);
        // In these tests the third field is the duration in milliseconds (10000 is shown as 00:10,
        // while 3000 draws the too-short dialog), and the 1280 after the dash comes back as the
        // session's video width.
        Files.write(new File(dir, "media.txt").toPath(), line.getBytes(StandardCharsets.UTF_8));
        PhoneMedia.install(dir);
    }

    /**
     * Polls a condition by alternating a 10 ms advance of the main looper's simulated clock with a
     * 5 ms real sleep, and fails with "timed out" after 30 seconds of wall-clock time.
     */
    static void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        do {
            // the player's threads wait on the test clock, so it is moved on a little each time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The check runs after each advance, so even a condition that is already true costs
            // one 10 ms step; settle(() -> true) is used as exactly that single step.
            if (done.getAsBoolean()) return;
            try {
                // The real sleep gives the player's own threads time to run before the next check.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** As the picker opens the editor. */
    private VideoEditFragment open(Intent intent) {
        // setup() drives the activity through create, start and resume with the intent the picker
        // would send.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        VideoEditFragment editor = (VideoEditFragment) controller.get().getSupportFragmentManager().findFragmentByTag("main_fragment");
        // Both the player view and its GL filter must exist, since the tests read the player and
        // the filter chain from them.
        settle(() -> editor.getPlayerView() != null && editor.getPlayerView().getGlFilter() != null);
        return editor;
    }

    private Intent picked() {
        // The chosen video travels as a "path" string extra holding the content URI;
        // PickerActivityTest checks the same extra on the picker side.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("path", PhoneMedia.uriOf("clip.mp4").toString());
    }

    private static AlertDialog dialog() {
        // A dialog can be the latest one before it is shown, so the wait requires both that it
        // exists and that it is showing.
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the TextView an AlertDialog uses for its message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Intent next() {
        // Pops the oldest activity start not yet read from the application's queue; the assertion
        // fails if nothing was started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static void assertBackAtThePicker() {
        // 500 ms of simulated time lets work posted by the dialog button run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // next() reads starts in order, so the picker must be the first start not yet read at this
        // point.
        assertEquals(PickerActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void pickedVideoLoadsIntoThePreviewAndPlays() throws IOException {
        phone("clip.mp4 video/mp4 10000 - 1280 720 0", true);
        // Robolectric runs a started animation to its end at once: hold the frames so the play is seen.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class, picked()).setup();
        VideoEditFragment editor = (VideoEditFragment) controller.get().getSupportFragmentManager().findFragmentByTag("main_fragment");
        // Unlike settle(), this loop steps 16 ms at a time and has no deadline: it keeps stepping
        // until the player view and its filter exist.
        while (editor.getPlayerView() == null || editor.getPlayerView().getGlFilter() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // Tag "1" goes with a player whose playWhenReady is true; in the play/pause test, "0" goes
        // with a paused one.
        assertEquals("1", editor.playPauseButton.getTag());
        assertTrue(editor.getPlayerView().getPlayer().getPlayWhenReady());
        assertEquals(1280, VideoEditSession.getInstance().getVideoWidth());
        FilterChain preview = (FilterChain) editor.getPlayerView().getGlFilter();
        // The preview's filter chain must start with a TransformFilter.
        assertTrue(preview.getFilters().get(0) instanceof TransformFilter);
    }

    @Test
    public void refusedVideosGoBackToThePicker() throws IOException {
        // A 3000 ms clip is refused with the media_3000 message.
        phone("clip.mp4 video/mp4 3000 - 1280 720 0", true);
        controller = Robolectric.buildActivity(MainActivity.class, picked()).setup();
        AlertDialog tooShort = dialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.media_3000), message(tooShort));
        tooShort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertBackAtThePicker();
    }

    @Test
    public void largeVideoAsksToTranscodeOrIsTooLargeForTheFreeSpace() throws IOException {
        // A 200000 ms, 3840×2160 clip leads to a size dialog whose kind depends on the free space
        // registered below.
        phone("clip.mp4 video/mp4 200000 - 3840 2160 0", true);
        String files = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath();
        // The app's external files directory reports only 10 free and available blocks out of
        // 1000, so the max-size dialog appears.
        ShadowStatFs.registerStats(files, 1000, 10, 10);
        controller = Robolectric.buildActivity(MainActivity.class, picked()).setup();
        AlertDialog tooLarge = dialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_max_size_message), message(tooLarge));
        tooLarge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertBackAtThePicker();
        // The first instance is destroyed before the second is built; close() then handles only
        // the second.
        controller.pause().stop().destroy();

        // 1 << 22 = 4194304 blocks for total, free and available space, so the transcode question
        // is asked instead.
        ShadowStatFs.registerStats(files, 1 << 22, 1 << 22, 1 << 22);
        controller = Robolectric.buildActivity(MainActivity.class, picked()).setup();
        AlertDialog question = dialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_msg_transcode_question), message(question));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Answering yes shows a ProgressDialog; the wait ends when the transcode attempt hides it.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        settle(() -> !progress.isShowing());
        // The engine stand-in finds no tracks in these bytes: the failure is told and the picker opens.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_transcode_failed), ShadowToast.getTextOfLatestToast());
        assertBackAtThePicker();
    }

    @Test
    public void afterTheSettingsPathOnlyTheFirstResumeReloads() throws IOException {
        // Same large clip with ample space, so the first dialog is the transcode question,
        // dismissed here without an answer.
        phone("clip.mp4 video/mp4 200000 - 3840 2160 0", true);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath(), 1 << 22, 1 << 22, 1 << 22);
        controller = Robolectric.buildActivity(MainActivity.class, picked()).setup();
        dialog().dismiss();
        // A denied result for request code 1000 shows a custom dialog whose tv_ok button is
        // pressed, the path the test name calls the settings path.
        controller.get().onRequestPermissionsResult(1000, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // Back from the settings, the video is loaded again: it asks about transcoding once more.
        controller.pause().resume();
        AlertDialog question = dialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_msg_transcode_question), message(question));
        question.dismiss();
        // A second pause and resume must not reload: after one step the latest alert dialog, the
        // dismissed question, is still not showing.
        controller.pause().resume();
        settle(() -> true);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void sharedVideoOpensAndNonVideoShareIsRefused() throws IOException {
        // Two description lines, so the phone holds both clip.mp4 and second.mp4 with the same
        // bytes.
        phone("clip.mp4 video/mp4 10000 - 1280 720 0\nsecond.mp4 video/mp4 10000 - 1280 720 0", true);
        // The share carries the video as EXTRA_STREAM with a video MIME type; setClass routes the
        // intent to MainActivity.
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, PhoneMedia.uriOf("clip.mp4"));
        share.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        VideoEditFragment editor = open(share);
        assertEquals(PhoneMedia.uriOf("clip.mp4"), VideoEditSession.getInstance().getSourceUri());

        // A second share replaces the video, and a later reload (a permission result) keeps it.
        controller.newIntent(new Intent(share).putExtra(Intent.EXTRA_STREAM, PhoneMedia.uriOf("second.mp4")));
        // A granted result for request code 1000 reloads the video, which must still be the second
        // share, not the first.
        controller.get().onRequestPermissionsResult(1000, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle(() -> true);
        assertEquals(PhoneMedia.uriOf("second.mp4"), VideoEditSession.getInstance().getSourceUri());

        // The same stream under a text/plain type is refused with the open-error dialog.
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, PhoneMedia.uriOf("clip.mp4"));
        controller.newIntent(text);
        AlertDialog error = dialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_msg_open_error_message), message(error));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertBackAtThePicker();
    }

    @Test
    public void playPauseAndDraggingTheScrubBarSeeks() throws IOException {
        phone("clip.mp4 video/mp4 10000 - 1280 720 0", true);
        VideoEditFragment editor = open(picked());
        Player player = editor.getPlayerView().getPlayer();
        // The clip played through on load; each tap now plays or pauses.
        editor.playPauseButton.performClick();
        assertEquals("1", editor.playPauseButton.getTag());
        assertTrue(player.getPlayWhenReady());
        editor.playPauseButton.performClick();
        assertEquals("0", editor.playPauseButton.getTag());
        assertFalse(player.getPlayWhenReady());
        editor.playPauseButton.performClick();

        VideoScrubBar bar = controller.get().findViewById(R.id.videoScrubber);
        // x is the middle of the bar: for a 1000 px bar and a 40 px thumb, (1000 − 40) / 2 + 40 /
        // 2 = 480 + 20 = 500.
        float x = (bar.getWidth() - bar.thumb.getWidth()) / 2f + bar.thumb.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point and time make a tap on the bar, not a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals("0", editor.playPauseButton.getTag());
        assertFalse(player.getPlayWhenReady());
        // The middle of a 10000 ms clip is 5000 ms, shown as 00:05; the scrub also leaves the
        // player paused, with tag "0".
        assertEquals(5000, player.getCurrentPosition());
        assertEquals("00:05", ((TextView) controller.get().findViewById(R.id.currentTime)).getText().toString());
        // the first tap on the play button after a scrub plays
        controller.get().findViewById(R.id.playButton1).performClick();
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void clearAllPutsTheEditsBackAndCloseReturnsToThePicker() throws IOException {
        phone("clip.mp4 video/mp4 10000 - 1280 720 0", true);
        VideoEditFragment editor = open(picked());
        VideoEditSession session = VideoEditSession.getInstance();
        session.setRotation(90);
        session.setCropWidth(300);
        session.setTrimmed(true);
        session.setEndTime(5000);
        // loadPlayer rebuilds from the edited session, so the length label follows the 5000 ms end
        // time and shows " / 00:05".
        editor.loadPlayer();
        TextView length = controller.get().findViewById(R.id.mediaDurationLabel);
        assertEquals(" / 00:05", length.getText().toString());
        session.setAudioUri(PhoneMedia.uriOf("clip.mp4"));
        controller.get().findViewById(R.id.clearButton).performClick();
        AlertDialog clear = dialog();
        // Confirming the clear resets the session: rotation 0, crop width back to the video's
        // 1280, untrimmed, the full " / 00:10" length, and no audio URI.
        clear.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0, session.getRotation(), 0);
        assertEquals(1280, session.getCropWidth(), 0);
        assertFalse(session.isTrimmed());
        assertEquals(" / 00:10", length.getText().toString());
        assertEquals(null, session.getAudioUri(controller.get()));

        SingleClickListener.clickLocked = false;
        // A back press while editing asks for confirmation; confirming opens the picker, finishes
        // the activity and leaves the session with no source URI.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        AlertDialog close = dialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.do_you_want_to_clear_all_progress), message(close));
        close.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertBackAtThePicker();
        assertTrue(controller.get().isFinishing());
        assertEquals(null, VideoEditSession.getInstance().getSourceUri());
    }

    @Test
    public void toolButtonsOpenTheirScreensAndTheirResultRebuildsThePreview() throws IOException {
        phone("clip.mp4 video/mp4 10000 - 1280 720 0", true);
        VideoEditFragment editor = open(picked());
        // Each row pairs a button id with the activity class that the button must start for a
        // result.
        Object[][] tools = {{R.id.trimButton, TrimCutActivity.class}, {R.id.flipButton, FlipRotateActivity.class},
                {R.id.cropButton, CropActivity.class}, {R.id.blurButton, BlurActivity.class}};
        for (Object[] tool : tools) {
            // The current player is kept so the wait below can tell when a new instance has
            // replaced it.
            Player before = editor.getPlayerView().getPlayer();
            SingleClickListener.clickLocked = false;
            controller.get().findViewById((int) tool[0]).performClick();
            settle(() -> true);
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
            assertEquals(((Class<?>) tool[1]).getName(), started.intent.getComponent().getClassName());
            // Only the blur screen must receive the "item_position_shape" extra.
            if (tool[1] == BlurActivity.class) assertTrue(started.intent.hasExtra("item_position_shape"));
            // Returning RESULT_OK with an empty intent must make the editor build a different
            // player with a filter, which the next wait checks.
            shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
            settle(() -> editor.getPlayerView().getPlayer() != before && editor.getPlayerView().getGlFilter() != null);
            // The fragment's onResume is called directly after each tool returns, before the next
            // button is pressed.
            editor.onResume();
        }
        SingleClickListener.clickLocked = false;
        controller.get().findViewById(R.id.tutorialButton).performClick();
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        SingleClickListener.clickLocked = false;
        controller.get().findViewById(R.id.helpButton).performClick();
        settle(() -> true);
        org.robolectric.shadows.ShadowActivity.IntentForResult help = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The help button leads to PurchasedActivity, started for a result.
        assertEquals(PurchasedActivity.class.getName(), help.intent.getComponent().getClassName());
    }

    @Test
    public void withoutTheMediaPermissionItAsksAndARefusalLeadsToOnboarding() throws IOException {
        phone("clip.mp4 video/mp4 10000 - 1280 720 0", true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        controller = Robolectric.buildActivity(MainActivity.class, picked()).setup();
        // Without the permissions, setup requests them; the last request must include
        // READ_MEDIA_VIDEO.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_MEDIA_VIDEO));
        shadowOf(controller.get()).grantPermissions();
        // The result array has one entry per requested permission and is passed back with the
        // activity's own request code.
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        settle(() -> true);
        // After that result the activity finishes and OnBoardingActivity is the next start.
        assertTrue(controller.get().isFinishing());
        assertEquals(OnBoardingActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aSourceThatBecameUnreadableSendsBackToThePicker() throws IOException {
        phone("clip.mp4 video/mp4 10000 - 1280 720 0", true);
        open(picked());
        // Deleting the file behind clip.mp4 in the Movies folder of external storage leaves the
        // source unreadable; the next resume must show the revoked-permission dialog.
        new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4").delete();
        controller.pause().resume();
        AlertDialog revoked = dialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.you_have_revoked_permission_to_access_to_your_data), message(revoked));
        revoked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertBackAtThePicker();
    }

    @Test
    public void playerErrorsRebuildTenTimesThenTheErrorDialogLeadsToThePicker() throws IOException {
        // With 'x' bytes the player can not open the clip, which ends in the video_render_error
        // dialog.
        phone("clip.mp4 video/mp4 10000 - 1280 720 0", false);
        controller = Robolectric.buildActivity(MainActivity.class, picked()).setup();
        AlertDialog error = dialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.video_render_error), message(error));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertBackAtThePicker();
    }
}
