/*
 * Starts the editor through the picker's intent over a temporary copy of the sample media, with
 * the walk video's bytes rewritten. It then waits until the player view has its GL filter. The
 * tests tap the music panel, answer each permission the editor asks for and each gallery it starts
 * for result. They then read back the session's audio URI and range, the track row and the two
 * players. Every tap and answer is followed by idling the main looper's clock, because the
 * editor's work runs as posted tasks. The shared player and the session are cleared after each
 * test.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.activities.FlipRotateActivity;
import com.galdafen.cropvideos.activities.MainActivity;
import com.galdafen.cropvideos.addmusic.AudioGalleryActivity;
import com.galdafen.droid.picker.provider.media.MediaFile;
import com.galdafen.droid.picker.provider.vendor.local.data.file.audio.LocalAudio;
import com.galdafen.musicgallery.activities.MusicGalleryActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.media5.PlayerHolder;
import app.media5.SingleClickListener;
import app.media5.VideoEditSession;
import app.result.AudioResultBuilder;
import device.PhoneMedia;
import device.PhoneMicrophone;
import device.PhoneRetriever;

/**
 * The editor's music panel as the picker opens the editor (MainActivity with the video's "path"):
 * adding a track as each gallery returns it, the preview inside the range, edit music, the video
 * volume, the voice-over and removing the track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneMicrophone.class, PhoneRetriever.class}, qualifiers = "w400dp-h800dp")
public class MusicTrackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final VideoEditSession session = VideoEditSession.getInstance();
    private MainActivity editor;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void openEditor() throws Exception {
        // The sample's videos are placeholders that no player opens: city_walk.mp4 gets 42 s of MP3
        // frames, which ExoPlayer opens and (without decoders here) plays silently.
        File phone = folder.newFolder();
        // A fresh temporary folder per test holds the media copy, so rewriting the video touches
        // no shared sample.
        for (File f : PhoneMedia.SAMPLE.listFiles()) Files.copy(f.toPath(), new File(phone, f.getName()).toPath());
        // 1608 slots of 417 bytes; the loop stamps the same four bytes at the start of each slot
        // and leaves the rest zero.
        byte[] frames = new byte[417 * 1608];
        for (int i = 0; i < frames.length; i += 417) System.arraycopy(new byte[]{-1, -5, -112, 100}, 0, frames, i, 4);
        Files.write(new File(phone, "city_walk.mp4").toPath(), frames);
        PhoneMedia.install(phone);
        // The click lock is static, so it is cleared in case an earlier test left it set.
        SingleClickListener.clickLocked = false;
        // Robolectric runs a started animation to its end at once (the scrub bar's runs the video's length)
        ShadowChoreographer.setPaused(true);
        // the picker had the videos' permission
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
        Intent intent = new Intent(app, MainActivity.class).putExtra("path", PhoneMedia.uriOf("city_walk.mp4").toString());
        editor = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waits at most 300 rounds; each round sleeps 10 ms of real time so background work can
        // finish, then runs the main looper's due tasks, and the loop ends once the player view
        // has a GL filter.
        for (int i = 0; i < 300 && fragment().playerView.getGlFilter() == null; i++) {
            Thread.sleep(10);
            idle(10);
        }
        // Runs any remaining tasks due within the next half second.
        idle(500);
    }

    @After
    public void close() {
        PlayerHolder.releasePlayer();
        VideoEditSession.clearInstance();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <V extends View> V view(int id) {
        return editor.findViewById(id);
    }

    private <V extends View> V view(int panel, int id) {
        return editor.findViewById(panel).findViewById(id);
    }

    private static void click(View view) {
        // Idling before the click as well makes the click land after earlier delayed work has run.
        idle(400);
        view.performClick();
        idle(400);
    }

    private void answerPermission(String permission) {
        ShadowActivity.PermissionsRequest asked = shadowOf(editor).getLastRequestedPermission();
        // Checks that exactly one permission, the expected one, was asked; the grant is then
        // recorded in the shadow application so later permission checks pass, and a granted result
        // is dispatched to the editor.
        assertEquals(Arrays.asList(permission), Arrays.asList(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(editor).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
    }

    /** The gallery the music panel opened, answered with data. */
    private void galleryReturns(Class<?> gallery, Intent data) {
        // Consumes the next activity started for result, so gallery answers must follow the order
        // in which the editor launched them.
        Intent opened = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(gallery.getName(), opened.getComponent().getClassName());
        // Answering with the same intent lets Robolectric match the request code the editor used.
        shadowOf(editor).receiveResult(opened, Activity.RESULT_OK, data);
        idle(400);
    }

    private VideoEditFragment fragment() {
        // Searches by type; get() throws if no editor fragment is attached.
        return (VideoEditFragment) editor.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VideoEditFragment).findFirst().get();
    }

    private String trackName() {
        return ((TextView) view(R.id.audio_ly, R.id.text_clip_name)).getText().toString();
    }

    /** A song as the online library downloads it, with the length the phone reads from it. */
    private Intent librarySong(String name, String duration, boolean onDisk) throws Exception {
        File song = new File(app.getFilesDir(), name);
        // Without the file on disk the song counts as gone; with a null duration no metadata is
        // registered and the retriever reports no length.
        if (onDisk) Files.write(song.toPath(), new byte[]{1, 2, 3});
        if (duration != null) ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(song)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        // The extras carry the downloaded file's URI and its names, as the music gallery returns
        // them.
        return new Intent().putExtra("audio_path", Uri.fromFile(song).toString()).putExtra("album_name", "Loops").putExtra("song_name", name);
    }

    private void addExtract(String file, long start, long end) {
        AudioResultBuilder extract = new AudioResultBuilder(PhoneMedia.uriOf(file).toString(), file, start, end, 42000);
        click(view(R.id.layout_add_music, R.id.previw_left));
        // The extract is returned under this key, and its start and end become the session's range
        // unchanged.
        galleryReturns(AudioGalleryActivity.class, new Intent().putExtra("imported_extracted_music", extract));
    }

    @Test
    public void myMusicAsksTheAudioPermissionThenAddsThePickedTrack() {
        click(view(R.id.btn_add));
        click(view(R.id.layout_add_music, R.id.previw_left));
        // The audio permission was not granted in setup, so picking from my music asks for it
        // first.
        answerPermission(Manifest.permission.READ_MEDIA_AUDIO);

        File file = new File("morning_song.m4a");
        ArrayList<MediaFile> picked = new ArrayList<>(Collections.singletonList(new LocalAudio(6, PhoneMedia.uriOf("morning_song.m4a"), false,
                "Morning Song", 2640000, "audio/mp4", file, file, new Date(), new Date(), 165000, null, null, null, null, null, null,
                Collections.emptyList())));
        galleryReturns(AudioGalleryActivity.class, new Intent().putParcelableArrayListExtra("MEDIA_FILES", picked));

        assertEquals(PhoneMedia.uriOf("morning_song.m4a"), session.getAudioUri(app));
        assertEquals(0, session.getAudioStart());
        // The picked file's 165000 ms length becomes the range's end, and the row shows the file
        // name without its extension rather than the title.
        assertEquals(165000, session.getAudioEnd());
        assertEquals("morning_song", trackName());
        assertEquals(View.VISIBLE, view(R.id.audio_ly).getVisibility());
    }

    @Test
    public void theLibrarysSongAndAVideosStretchBecomeTheTrackAndUnusableOnesAreRefused() throws Exception {
        click(view(R.id.layout_add_music, R.id.ib_start));
        galleryReturns(MusicGalleryActivity.class, librarySong("silent.mp3", null, true));
        // No duration could be read, so the song is refused with a toast and no track is set.
        assertEquals("Audio not Selected", ShadowToast.getTextOfLatestToast());
        assertNull(session.getAudioUri(app));

        click(view(R.id.layout_add_music, R.id.ib_start));
        galleryReturns(MusicGalleryActivity.class, librarySong("gone.mp3", "20000", false));
        // The file is missing, so an alert is shown instead of a track.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(session.getAudioUri(app));

        click(view(R.id.layout_add_music, R.id.ib_start));
        galleryReturns(MusicGalleryActivity.class, librarySong("sunny.mp3", "20000", true));
        // Both are present: the range runs from 0 to the 20000 ms that was registered.
        assertEquals("sunny", trackName());
        assertEquals(0, session.getAudioStart());
        assertEquals(20000, session.getAudioEnd());

        // Granted in advance so the extract gallery opens without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        addExtract("concert.mp4", 5000, 12000);
        assertEquals(PhoneMedia.uriOf("concert.mp4"), session.getAudioUri(app));
        assertEquals(5000, session.getAudioStart());
        assertEquals(12000, session.getAudioEnd());
    }

    @Test
    public void aFlipAfterAddingATrackKeepsTheVideosPosition() throws Exception {
        click(view(R.id.layout_add_music, R.id.ib_start));
        galleryReturns(MusicGalleryActivity.class, librarySong("sunny.mp3", "20000", true));
        // Moves the video to 4 s so that the position after the flip can be compared with it.
        fragment().playerView.getPlayer().seekTo(4000);
        idle(400);

        click(view(R.id.flipButton));
        galleryReturns(FlipRotateActivity.class, new Intent());
        Player video = fragment().playerView.getPlayer();
        // The flip screen answered with an empty result; the loop waits up to 300 rounds for the
        // video player to be ready.
        for (int i = 0; i < 300 && video.getPlaybackState() != Player.STATE_READY; i++) {
            Thread.sleep(10);
            idle(10);
        }
        idle(400);
        // the rebuilt player resumes where the flip was opened, not at the clip's start
        assertTrue("at " + video.getCurrentPosition(), video.getCurrentPosition() >= 4000);
    }

    /** A real 10 s track (silence, 16-bit mono PCM in WAV), so the preview player gets ready. */
    private Intent wavSong() throws Exception {
        // 8000 samples a second, two bytes each, for 10 s: 160000 bytes of silence after the
        // 44-byte header.
        int rate = 8000, bytes = rate * 2 * 10;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // A standard RIFF WAVE header: a RIFF size of 36 plus the data, a 16-byte fmt chunk with
        // PCM format 1, one channel, the rate, a byte rate of rate * 2, block align 2 and 16 bits,
        // then the data chunk's size.
        wav.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(bytes);
        Intent song = librarySong("quiet.wav", "10000", true);
        // librarySong registers the 10000 ms length and creates the file; the WAV bytes then
        // replace its three bytes.
        Files.write(new File(Uri.parse(song.getStringExtra("audio_path")).getPath()).toPath(), wav.array());
        return song;
    }

    @Test
    public void thePreviewPlaysTheTrackInsideItsRangeAndTheBarScrubsTheVideo() throws Exception {
        click(view(R.id.layout_add_music, R.id.ib_start));
        galleryReturns(MusicGalleryActivity.class, wavSong());
        // The holder's player is the audio preview; the loop waits up to 300 rounds for it to be
        // ready.
        Player audio = PlayerHolder.getPlayer(app);
        for (int i = 0; i < 300 && audio.getPlaybackState() != Player.STATE_READY; i++) {
            Thread.sleep(10);
            idle(10);
        }
        // A 3000 to 8000 ms range, 5000 ms long, set after the track is loaded.
        session.setAudioStart(3000);
        session.setAudioEnd(8000);
        Player video = fragment().playerView.getPlayer();
        video.seekTo(14000);
        idle(400);
        // the audio seeks on the view's next pass, the sync loops repost at once: a pause queued
        // behind that pass ends them; the seek is read with the video's position at that moment
        long[] seen = new long[3];
        audio.addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo from, Player.PositionInfo to, int reason) {
                seen[0] = to.positionMs;
                seen[1] = video.getCurrentPosition();
                // The volume is scaled by 1000 and kept as a whole number, so 0 means the audio
                // was silent when the seek happened.
                seen[2] = (long) (audio.getVolume() * 1000);
            }
        });
        fragment().playPauseButton.performClick();
        new Handler(Looper.getMainLooper()).post(fragment().playPauseButton::performClick);
        idle(400);
        // from 14 s on, the video's position in loops of the range (5000 + 100), from the range's start
        assertTrue(seen[1] >= 14000);
        // For example, a video at 14000 ms gives 14000 % 5100 = 3800, plus 3000 = 6800 ms into the
        // track.
        assertEquals(seen[1] % 5100 + 3000, seen[0]);
        assertEquals(0, seen[2]);

        View bar = view(R.id.audio_ly, R.id.image_scrub_bar);
        long t = SystemClock.uptimeMillis();
        // A press, a half-width scroll and a release stand for a drag; half the bar is expected to
        // map to half the 42 s video, 21000 ms.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bar.scrollTo(bar.getWidth() / 2, 0);
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(21000, video.getCurrentPosition());
        // The audio follows the same position into its range: 21000 % 5000 = 1000, plus the 3000
        // ms start, gives 4000 ms.
        assertEquals(21000 % 5000 + 3000, audio.getCurrentPosition());
    }

    @Test
    public void editMusicOpensFromTheTrackRowAndItsResetRemovesTheTrack() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        addExtract("concert.mp4", 3000, 8000);
        // The track row's close area opens edit music rather than removing the track; the dialog
        // is found by its fragment tag.
        click(view(R.id.audio_ly, R.id.layout_close));
        EditAudioDialog dialog = (EditAudioDialog) editor.getSupportFragmentManager().findFragmentByTag("fragment_add_music");
        assertTrue(dialog.getDialog().isShowing());

        click(dialog.requireView().findViewById(R.id.edit_audio_reset));
        // Reset inside the dialog asks for confirmation; accepting it closes the dialog and clears
        // the track from the session.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(400);
        assertNull(dialog.getDialog());
        assertNull(session.getAudioUri(app));
    }

    @Test
    public void theCloseButtonRemovesTheTrackOnceConfirmed() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        addExtract("concert.mp4", 3000, 8000);
        click(view(R.id.audio_ly, R.id.ly_close_track));
        // Accepting the confirmation removes the track, hides the track info and sets the range's
        // start back to 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(400);
        assertNull(session.getAudioUri(app));
        assertEquals(View.INVISIBLE, view(R.id.layout_track_info).getVisibility());
        assertEquals(0, session.getAudioStart());
    }

    @Test
    public void theVideoVolumeSliderShowsItsLevel() {
        click(view(R.id.ib_vol));
        assertEquals(View.VISIBLE, view(R.id.volume_ly).getVisibility());
        ImageView icon = view(R.id.ib_volume);
        SeekBar slider = view(R.id.volume_ly, R.id.volseekbar);

        // Each level is checked through the drawable resource the icon was created from: mute at
        // 0, low at 20, medium at 50 and max at full.
        click(view(R.id.mute_IV));
        assertEquals(0f, session.getVideoVolume(), 0.001f);
        assertEquals(R.drawable.mute, shadowOf(icon.getDrawable()).getCreatedFromResId());
        slider.setProgress(20);
        assertEquals(R.drawable.low, shadowOf(icon.getDrawable()).getCreatedFromResId());
        slider.setProgress(50);
        assertEquals(0.5f, session.getVideoVolume(), 0.001f);
        assertEquals(R.drawable.medium, shadowOf(icon.getDrawable()).getCreatedFromResId());
        click(view(R.id.vol_max_IV));
        assertEquals(1f, session.getVideoVolume(), 0.001f);
        assertEquals(R.drawable.max, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aVoiceOverRecordsWhileTheVideoPlaysMutedAndStopsAtItsEnd() {
        click(view(R.id.btn_add));
        click(view(R.id.layout_add_music, R.id.ib_mute));
        View record = view(R.id.layout_add_music, R.id.previw_right);
        click(record);
        // Recording needs the microphone permission, which the record tap asks for and this line
        // answers.
        answerPermission(Manifest.permission.RECORD_AUDIO);
        // The record button is disabled right after the grant and is enabled again after 1000 ms
        // of clock.
        assertFalse(record.isEnabled());
        idle(1000);
        assertTrue(record.isEnabled());

        VideoEditFragment fragment = fragment();
        assertEquals(app.getString(R.string.tap_stop_to_end), ((TextView) view(R.id.speak_status_tv)).getText().toString());
        // While recording, the video plays (tag 1) at volume 0.
        assertEquals("1", fragment.playPauseButton.getTag());
        assertEquals(0f, fragment.playerView.getPlayer().getVolume(), 0.001f);

        // the video plays to its end (42 s) and the recording stops by itself
        fragment.playerView.getPlayer().seekTo(42000);
        // Idling the full 42 s of clock lets the player reach its end, which stops the recording
        // and stores its file as the track.
        idle(42000);
        Uri recorded = session.getAudioUri(app);
        assertEquals("file", recorded.getScheme());
        assertEquals(0, session.getAudioStart());
        // as long as the microphone heard: from the tap to the video's end (1 s + 42 s), in 128 ms frames
        assertEquals(43000, session.getAudioEnd(), 128);
        // After the stop, the status text switches to the preview prompt.
        assertEquals(app.getString(R.string.tap_play_to_preview), ((TextView) view(R.id.speak_status_tv)).getText().toString());
    }
}
