/*
 * Drives the music gallery activity under Robolectric against a phone media library that
 * PhoneMedia builds from a temporary folder, and checks listing, search, picking, the
 * saved-extracts screen and audio taken from a picked video. Each test starts from open(), which
 * writes the media files and their listing, grants the audio and video read permissions, resets
 * the shared click timer and waits for the first list rows. The helpers idle, load, titles, row
 * and pick take a list id as a parameter, so the same helpers serve both the gallery and the
 * saved-extracts activity.
 */
package com.galdafen.cropvideos.addmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Range;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.activities.PickerActivity;
import com.galdafen.droid.picker.provider.media.MediaFile;
import com.galdafen.droid.picker.provider.vendor.local.data.file.audio.LocalAudio;
import com.galdafen.droid.picker.provider.vendor.local.data.file.video.LocalVideo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import app.extract.ExtractMusicSheet;
import app.media5.DebouncedClickListener;
import app.result.AudioResultBuilder;
import device.PhoneExtractor;
import device.PhoneMedia;
import device.PhoneMuxer;
import device.PhoneRetriever;

/**
 * The device music gallery as the editor's music panel opens it (request 1366): my music with its
 * search, picking a row, the saved extracts, and a video's audio through the extract sheet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneExtractor.class, PhoneMuxer.class, PhoneRetriever.class, AudioGalleryActivityTest.DecoderSizes.class}, qualifiers = "w400dp-h800dp")
public class AudioGalleryActivityTest {

    /** The phone's decoders: any supported width takes the supported heights, at up to 60 fps. */
    @Implements(MediaCodecInfo.VideoCapabilities.class)
    public static class DecoderSizes {
        /**
         * The real VideoCapabilities instance this shadow is attached to, so the shadowed methods
         * can return its own ranges.
         */
        @RealObject
        private MediaCodecInfo.VideoCapabilities capabilities;

        /**
         * Ignores the width and returns the codec's overall height range, so every supported width
         * accepts the same heights and a size's support comes down to the separate width and
         * height ranges.
         */
        @Implementation
        protected Range<Integer> getSupportedHeightsFor(int width) {
            return capabilities.getSupportedHeights();
        }

        /**
         * Every size is reported as playable from 1 to 60 frames per second, so frame rate never
         * decides support here.
         */
        @Implementation
        protected Range<Double> getSupportedFrameRatesFor(int width, int height) {
            return new Range<>(1.0, 60.0);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<AudioGalleryActivity> gallery;

    @Before
    public void open() throws Exception {
        // Each line gives a path relative to the folder, a MIME type and a duration in
        // milliseconds; audio lines end with the title, and video lines carry width and height as
        // the fifth and sixth fields, such as 1280 by 720 for city_walk.
        String[] phone = {
                "rainy_day.mp3 audio/mpeg 60000 - - - - Rainy Day",
                "summer_rain.mp3 audio/mpeg 45000 - - - - Summer Rain",
                "blip.mp3 audio/mpeg 500 - - - - Blip",
                "VC/my_clip.aac audio/mp4 20000 - - - - My Clip",
                "city_walk.mp4 video/mp4 42000 5300000 1280 720 0",
                // 4K: more than the phone's decoder takes
                "beach.mp4 video/mp4 6000 420000 3840 2160 0"};
        List<String> lines = new ArrayList<>();
        for (String line : phone) {
            String name = line.split(" ")[0];
            // Creates the subfolder first; without it the VC/ entry would make Files.write throw
            // NoSuchFileException.
            new File(folder.getRoot(), name).getParentFile().mkdirs();
            Files.write(new File(folder.getRoot(), name).toPath(), new byte[]{1, 2, 3, 4});
            lines.add(line);
        }
        Files.write(new File(folder.getRoot(), "media.txt").toPath(), lines);
        PhoneMedia.install(folder.getRoot());
        // Granted before the activity is built, so setup runs with both permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        // lastClickTime is static and outlives each test, so it is reset before this test's first
        // click.
        DebouncedClickListener.lastClickTime = 0;
        gallery = Robolectric.buildActivity(AudioGalleryActivity.class, new Intent(app, AudioGalleryActivity.class)).setup();
        load(gallery.get(), R.id.audio_list);
    }

    // Runs main-looper tasks due within the next 600 ms of the paused clock, including delayed
    // posts from clicks and text changes.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Lets the list load on the repository's thread. */
    private static void load(Activity activity, int list) throws InterruptedException {
        // Polls at most 200 times, sleeping 10 ms of real time and then idling the looper, until
        // the list has a child; results from another thread reach the list only when the main
        // looper runs, and if nothing arrives in about 2 s the loop ends quietly and later
        // assertions fail.
        for (int i = 0; i < 200 && ((RecyclerView) activity.findViewById(list)).getChildCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    // Reads the titleView text of laid-out children in screen order, so it reflects what is shown
    // rather than the adapter's item count; the w400dp-h800dp qualifier keeps that screen size the
    // same on every run.
    private static List<String> titles(Activity activity, int list) {
        RecyclerView recycler = activity.findViewById(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++)
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.titleView)).getText().toString());
        return titles;
    }

    private static View row(Activity activity, int list, int index) {
        return ((RecyclerView) activity.findViewById(list)).getChildAt(index);
    }

    /** Taps a row, then its play button; the activity's result. */
    private static ShadowActivity pick(Activity activity, int list, int index) {
        row(activity, list, index).performClick();
        idle();
        View play = row(activity, list, index).findViewById(R.id.playButton);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.VISIBLE, row(activity, list, index).findViewById(R.id.video_thumb_progress).getVisibility());
        // The row is fetched again after idling because the list may have rebound its child views;
        // tapping play on the selected row is what returns the choice.
        play.performClick();
        idle();
        return shadowOf(activity);
    }

    /** A video as the picker in picker mode hands it back. */
    private static ArrayList<MediaFile> video(String name, long duration) {
        // Only the name and duration vary; width and height are always 1280 by 720, even for
        // beach, and the URI comes from PhoneMedia.uriOf for the same file name.
        File file = new File(name + ".mp4");
        ArrayList<MediaFile> picked = new ArrayList<>();
        picked.add(new LocalVideo(0, PhoneMedia.uriOf(name + ".mp4"), false, name, 1000, "video/mp4", file, file,
                new Date(), new Date(), "", 1280, 720, 0, duration, "", ""));
        return picked;
    }

    private static MediaFile first(Intent result) {
        ArrayList<MediaFile> files = result.getParcelableArrayListExtra("MEDIA_FILES");
        return files.get(0);
    }

    @Test
    public void myMusicListsTheDeviceAudioNewestFirstAndSearchMatchesTitleStarts() {
        AudioGalleryActivity activity = gallery.get();
        assertEquals(List.of("Rainy Day", "Summer Rain", "Blip", "My Clip"), titles(activity, R.id.audio_list));

        EditText search = activity.findViewById(R.id.searchEdit);
        // A lowercase query keeps Rainy Day but drops Summer Rain, so matching ignores case and
        // looks only at the start of the title; a query matching nothing empties the list and
        // toasts no_result_found.
        search.setText("rain");
        idle();
        assertEquals(List.of("Rainy Day"), titles(activity, R.id.audio_list));
        search.setText("x");
        idle();
        assertEquals(List.of(), titles(activity, R.id.audio_list));
        assertEquals(activity.getString(R.string.no_result_found), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.clearButton).performClick();
        idle();
        assertEquals(4, titles(activity, R.id.audio_list).size());

        activity.findViewById(R.id.backButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPickedRowOfAtLeastOneSecondComesBack() throws Exception {
        AudioGalleryActivity activity = gallery.get();
        // Index 2 is Blip at 500 ms, under the one-second minimum, so the pick is refused with a
        // toast and the gallery stays open.
        pick(activity, R.id.audio_list, 2);
        assertEquals("Please select an item more than 1s", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A short wall-clock pause separates the second pick's clicks from the first pick's.
        Thread.sleep(200);
        // Rainy Day at 60000 ms passes the minimum, finishes the gallery with RESULT_OK and hands
        // back a LocalAudio with the same title and duration.
        ShadowActivity result = pick(activity, R.id.audio_list, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        LocalAudio audio = (LocalAudio) first(result.getResultIntent());
        assertEquals("Rainy Day", audio.getTitle());
        assertEquals(60000, audio.getDuration());
    }

    @Test
    public void aSavedExtractComesBackThroughTheGallery() throws Exception {
        AudioGalleryActivity activity = gallery.get();
        activity.findViewById(R.id.saved).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SavedExtractedAudioActivity.class.getName(), opened.getComponent().getClassName());

        SavedExtractedAudioActivity saved = Robolectric.buildActivity(SavedExtractedAudioActivity.class, opened).setup().get();
        load(saved, R.id.saved_audio_list);
        // Only the entry under the VC/ folder appears among the saved extracts.
        assertEquals(List.of("My Clip"), titles(saved, R.id.saved_audio_list));
        ShadowActivity savedResult = pick(saved, R.id.saved_audio_list, 0);
        assertTrue(saved.isFinishing());

        // Feeding the saved screen's code and intent back to the gallery makes the gallery finish
        // with that same audio as its own result.
        shadowOf(activity).receiveResult(opened, savedResult.getResultCode(), savedResult.getResultIntent());
        assertTrue(activity.isFinishing());
        assertEquals("My Clip", ((LocalAudio) first(shadowOf(activity).getResultIntent())).getTitle());
    }

    @Test
    public void aVideosAudioComesBackAsTheRangeChosenInTheSheet() throws Exception {
        // A hardware AVC decoder limited to 1920 by 1080 plus an AAC decoder at 48000 Hz stereo
        // form the phone's codecs for this test; together with DecoderSizes, the 3840 by 2160
        // beach video is refused below while city_walk at 1280 by 720 goes on to the sheet.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.decoder").setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)).build()).build());
        AudioGalleryActivity activity = gallery.get();
        activity.findViewById(R.id.pick_video_audio).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("picker_value", picker.getStringExtra("picker_key"));

        ArrayList<MediaFile> beach = video("beach", 6000), cityWalk = video("city_walk", 42000);
        // Beach is refused with the not-supported toast, and the video button still opens a new
        // picker afterwards.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("MEDIA_FILES", beach));
        idle();
        assertEquals("Video is not supported !", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.pick_video_audio).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("MEDIA_FILES", cityWalk));
        idle();
        // For a supported video the gallery shows the extract sheet under the tag
        // ExtractAudioDialog instead of finishing at once.
        ExtractMusicSheet sheet = (ExtractMusicSheet) activity.getSupportFragmentManager().findFragmentByTag("ExtractAudioDialog");
        assertNotNull(sheet);
        // Confirming without moving the range keeps the whole clip, so the result spans 0 to 42000
        // ms and names the video's own URI as its audio path.
        sheet.requireView().findViewById(R.id.audio_trim_layout).performClick();
        idle();

        assertTrue(activity.isFinishing());
        AudioResultBuilder imported = shadowOf(activity).getResultIntent().getParcelableExtra("imported_extracted_music");
        assertEquals(PhoneMedia.uriOf("city_walk.mp4").toString(), imported.getAudioPath());
        assertEquals(0, imported.getStartMs());
        assertEquals(42000, imported.getEndMs());
    }
}
