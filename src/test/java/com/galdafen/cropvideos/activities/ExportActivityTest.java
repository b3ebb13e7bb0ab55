package com.galdafen.cropvideos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import app.audio.FakeMedia;
import com.galdafen.cropvideos.worker.CustomWorker;
import com.galdafen.droid.common.startup.StartupInitializationProvider;
import app.media5.StorageManager2;
import app.media5.VideoEditSession;
import device.PhoneMedia;

/** The export screen as the editor starts it: the worker's export, then the share screen or the editor again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeMedia.Extractor.class, FakeMedia.Muxer.class})
public class ExportActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // as on a phone, the manifest's providers start the app (Robolectric installs none); WorkManager
        // would keep the first test's Application, and runs work only in what it takes for the app's process
        Robolectric.setupContentProvider(StartupInitializationProvider.class, "com.galdafen.cropvideos.startup");
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManager.initialize(context, new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build());
        // CustomWorker follows the unique work once per process: follow this test's WorkManager
        ReflectionHelpers.callInstanceMethod(CustomWorker.Companion, "observeUniqueWork");
        PhoneMedia.installSample();
        StorageManager2.getInstance2().ensureDirectories(context);
        VideoEditSession.clearInstance();
        VideoEditSession session = VideoEditSession.getInstance();
        session.setSourceUri(PhoneMedia.uriOf("city_walk.mp4"));
        session.setDuration(1000);
        session.setCropWidth(1920);
        session.setCropHeight(1080);
        session.setStartTime(200);
        session.setEndTime(600);
        session.setTrimmed(true);
    }

    @After
    public void forgetTracks() {
        FakeMedia.Extractor.reset();
        VideoEditSession.clearInstance();
    }

    private void registerSource() {
        Uri source = VideoEditSession.getInstance().getSourceUri();
        FakeMedia.Extractor.addTrack(source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080), 100_000,
                FakeMedia.samples(10, 8, i -> 100 + i));
        FakeMedia.Extractor.addTrack(source, FakeMedia.pcm(44100, 2, 1_000_000), 2902, FakeMedia.samples(345, 512, i -> 1000));
    }

    /** The editor's request for 720p at 30 fps, and the export screen it starts. */
    private ActivityController<ExportActivity> startExport() {
        AppCompatActivity editor = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Intent intent = new ExportActivity.ExportIntentBuilder().setFps(30).setQualityId(2).createIntent(editor);
        return Robolectric.buildActivity(ExportActivity.class, intent).setup();
    }

    private static void runUntilFinished(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
    }

    private int videoCount() {
        try (android.database.Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void theWorkersExportOpensTheShareScreenWithTheSavedVideo() throws Exception {
        registerSource();
        ExportActivity activity = startExport().get();
        runUntilFinished(activity);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent share = shadow.getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        Uri saved = Uri.parse(share.getStringExtra("path"));
        assertTrue(saved.toString().startsWith("content://media/"));
        // the trimmed 0.2 s to 0.6 s of the clip
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(context, saved, null);
        extractor.selectTrack(0);
        List<Integer> frames = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        while (extractor.readSampleData(buffer, 0) > 0) {
            frames.add((int) buffer.getShort(0));
            extractor.advance();
        }
        assertEquals(List.of(102, 103, 104, 105), frames);
    }

    @Test
    public void aFailedOrCancelledExportReturnsToTheEditorWithItsStatus() throws Exception {
        int videos = videoCount();
        // nothing to read from the source: the export fails and leaves no entry behind
        ExportActivity failed = startExport().get();
        runUntilFinished(failed);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
        assertEquals("failed", shadowOf(failed).getResultIntent().getStringExtra("status"));
        assertEquals(videos, videoCount());

        registerSource();
        ExportActivity canceled = startExport().get();
        canceled.findViewById(com.galdafen.cropvideos.R.id.cancel_button).performClick();
        runUntilFinished(canceled);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(canceled).getResultCode());
        assertEquals("canceled", shadowOf(canceled).getResultIntent().getStringExtra("status"));
    }
}
