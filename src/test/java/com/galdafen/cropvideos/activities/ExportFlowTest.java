/*
 * Runs the export path end to end under Robolectric: the editor opened on a generated clip, its
 * export options dialog, the export screen with the WorkManager worker behind it, and the share
 * screen it opens on success. PhoneExtractor, PhoneMuxer, PhoneRetriever and PhoneScanner are
 * installed as shadows of the platform media classes. WorkManager and the app's startup state live
 * in process-wide statics, so setUp rebuilds them for every test, and close tears down the editor,
 * session and codec list. Screens the editor starts for a result are built by hand from the
 * intents it records, and their results are handed back explicitly.
 */
package com.galdafen.cropvideos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.worker.CustomWorker;
import com.galdafen.droid.common.startup.StartupInitializationProvider;

import app.media5.AppPreferences;
import app.media5.SingleClickListener;
import app.media5.StorageManager2;
import app.media5.VideoEditSession;
import app.ui2.VideoEditFragment;
import device.PhoneExtractor;
import device.PhoneMedia;
import device.PhoneMuxer;
import device.PhoneRetriever;
import device.PhoneScanner;
import share.ShareDialog;

/** From the editor's export button: the options, the export screen and its worker, the share screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneExtractor.class, PhoneMuxer.class, PhoneRetriever.class, PhoneScanner.class})
public class ExportFlowTest {
    // A fresh folder per test holds the generated clip and its media.txt description.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    // Kept in a field so close can take down whichever editor the test left open.
    private ActivityController<MainActivity> editor;
    private Uri clip;

    @Before
    public void setUp() throws Exception {
        // Media read access is granted up front, so the editor can open the clip without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        // A static flag survives between tests in the same process, so it is cleared before each
        // one.
        SingleClickListener.clickLocked = false;
        // as on a phone, the manifest's providers start the app (Robolectric installs none); WorkManager
        // would keep the first test's Application, and runs work only in what it takes for the app's process
        Robolectric.setupContentProvider(StartupInitializationProvider.class, "com.galdafen.cropvideos.startup");
        // WorkManager.initialize throws when an instance already exists, so both static instances
        // are cleared first.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManager.initialize(context, new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build());
        // CustomWorker follows the unique work once per process: follow this test's WorkManager
        ReflectionHelpers.callInstanceMethod(CustomWorker.Companion, "observeUniqueWork");
        StorageManager2.getInstance2().ensureDirectories(context);
        PhoneMedia.installAvcEncoder();

        // a ten-second 1280x720 clip (MP3 frames, which the preview plays silently)
        File dir = folder.newFolder();
        // Four hundred blocks of 417 bytes, each starting with the same four header bytes and
        // otherwise zero.
        byte[] frames = new byte[417 * 400];
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = (byte) 0x90;
            frames[i + 3] = (byte) 0x64;
        }
        Files.write(new File(dir, "clip.mp4").toPath(), frames);
        // The description is written before the folder is handed to PhoneMedia.install, so both
        // files are in place when it installs.
        Files.write(new File(dir, "media.txt").toPath(), "clip.mp4 video/mp4 10000 - 1280 720 0".getBytes(StandardCharsets.UTF_8));
        PhoneMedia.install(dir);
        clip = PhoneMedia.uriOf("clip.mp4");
    }

    @After
    public void close() {
        // A test may already have destroyed the editor itself, so only an editor that is still
        // alive is taken down.
        if (editor != null && !editor.get().isDestroyed()) editor.pause().stop().destroy();
        VideoEditSession.clearInstance();
        ShadowMediaCodecList.reset();
    }

    /** The editor as the picker opens it, its preview ready, and a tap on export. */
    private void openAndExport() {
        editor = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("path", clip.toString())).setup();
        VideoEditFragment fragment = (VideoEditFragment) editor.get().getSupportFragmentManager().findFragmentByTag("main_fragment");
        // Waits until the player view and its GL filter exist, which is the point at which export
        // is tapped.
        MainActivityTest.settle(() -> fragment.getPlayerView() != null && fragment.getPlayerView().getGlFilter() != null);
        tapExport();
    }

    private void tapExport() {
        editor.get().findViewById(R.id.exportButton).performClick();
        // Runs the work the click posts to the main looper, so the options dialog or the next
        // screen is in place on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShareDialog options() {
        // Returns null when the dialog was never shown, which the purchase test relies on.
        return (ShareDialog) editor.get().getSupportFragmentManager().findFragmentByTag("ShareSettingDialog");
    }

    /** Export with the options' first choice, and the export screen the editor starts for it. */
    private ExportActivity exportScreen() {
        options().requireView().findViewById(R.id.export_button).performClick();
        // Robolectric records the start instead of launching the screen, so the screen is built by
        // hand from the recorded intent.
        Intent intent = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
        assertEquals(ExportActivity.class.getName(), intent.getComponent().getClassName());
        ExportActivity screen = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        // The screen finishes when its worker ends in success or in failure, so waiting for that
        // covers both outcomes.
        MainActivityTest.settle(screen::isFinishing);
        return screen;
    }

    @Test
    public void exportFromTheEditorOpensTheShareScreenWithTheSavedVideo() throws Exception {
        openAndExport();
        // 16:9 at 1080p and 30 fps, what this encoder reaches
        ExportActivity screen = exportScreen();
        // The intent extras carry the options' first choice through to the screen: 30 fps and
        // quality id 3.
        assertEquals(30, screen.getIntent().getIntExtra("fpsValue", 0));
        assertEquals(3, screen.getIntent().getIntExtra("exportQualityId", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());

        // the saved video holds the clip's 300 frames (as the phone reads the clip: 10 s at 30 fps)
        MediaExtractor extractor = new MediaExtractor();
        // The share screen's path extra holds the saved video's URI.
        extractor.setDataSource(context, Uri.parse(share.getStringExtra("path")), null);
        extractor.selectTrack(0);
        List<Integer> saved = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        // readSampleData returns a negative count once the track ends, which stops the loop.
        while (extractor.readSampleData(buffer, 0) > 0) {
            // The first two bytes of each sample, read little-endian, give its frame number, so
            // the first three must be 0, 1 and 2.
            saved.add((int) buffer.getShort(0));
            extractor.advance();
        }
        assertEquals(300, saved.size());
        assertEquals(List.of(0, 1, 2), saved.subList(0, 3));
    }

    @Test
    public void theExportButtonAsksANonBuyerToPurchaseOnceTheFreeExportsAreUsed() throws Exception {
        // the remote config gives 3 free exports
        new AppPreferences(context).setLaunchCount(3);
        openAndExport();
        assertNull(options());
        assertEquals(PurchasedActivity.class.getName(), shadowOf(editor.get()).getNextStartedActivity().getComponent().getClassName());
        // Destroyed here so the second openAndExport starts from a new editor.
        editor.pause().stop().destroy();

        // With a launch count below three, the same tap shows the options.
        new AppPreferences(context).setLaunchCount(2);
        openAndExport();
        assertNotNull(options());

        // a source that can no longer be read by the time export is tapped: the oops dialog
        options().dismiss();
        // The _data column gives the clip's file path, and that file is deleted so the source can
        // no longer be read.
        android.database.Cursor row = context.getContentResolver().query(clip, new String[]{"_data"}, null, null, null);
        row.moveToFirst();
        Files.delete(new File(row.getString(0)).toPath());
        row.close();
        // Lets the delayed main-thread work from the dismissal run before the second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        tapExport();
        AlertDialog oops = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.sorry_this_is_not_a_valid_video_file),
                ((TextView) oops.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aFailedExportBringsTheEditorTheUnsupportedFormatDialog() throws Exception {
        // The number of MediaStore videos before export, compared afterwards to show that the
        // failure saved nothing.
        int videos = videoCount();
        openAndExport();
        // the clip's file is damaged once the options show: the engine reads no track from it
        android.database.Cursor row = context.getContentResolver().query(clip, new String[]{"_data"}, null, null, null);
        row.moveToFirst();
        // Three bytes replace the clip only after the options have opened, so the failure comes
        // from the export rather than from opening the clip.
        Files.write(new File(row.getString(0)).toPath(), new byte[]{1, 2, 3});
        row.close();
        ExportActivity screen = exportScreen();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(videos, videoCount());
        // Robolectric does not route results between separately built activities, so the export
        // screen's result is handed to the editor directly.
        shadowOf(editor.get()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.sorry_this_media_format_is_not_supported),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }

    private int videoCount() {
        // try-with-resources closes the cursor once it is counted.
        try (android.database.Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }
}
