/*
 * Robolectric tests of the music gallery activity against a local MusicServer that serves the
 * sample folder. The server is switched in through the music.server and connectivity.probe system
 * properties, which are set before the activity opens. Each test opens the activity, pumps the
 * main looper until the album grid fills, and taps a thumbnail to open an album's song dialog. It
 * then taps rows and their buttons and checks toasts, view visibility, files saved under the app's
 * Music folder, and the result sent back. The tap guards and the downloader's client are static
 * and the properties are global, so teardown waits out the guard and resets the properties.
 */
package com.galdafen.musicgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.musicgallery.activities.MusicGalleryActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.albumdialog.AlbumSongsDialog;
import app.gallery.list.SongAdapter;
import musicserver.MusicServer;

/**
 * The music library as the editor's music panel opens it (request 1010), against the music
 * server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicGalleryActivityTest {

    /**
     * Relative to the working directory; the server serves it, and the download test compares the
     * saved song's length with its sunrise.wav.
     */
    private static final File SAMPLE = new File("stubs/server/sample");

    private MusicServer server;
    /**
     * Kept so tests can pause and resume the activity after setup.
     */
    private ActivityController<MusicGalleryActivity> controller;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port, read back through port(); the download test passes a song host
        // URL as the third argument instead.
        server = new MusicServer(SAMPLE, 0, null);
        useServer(server);
    }

    @After
    public void stopServer() {
        // Lets the taps' shared 300 ms lock run out, as it is static across tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        server.close();
        System.clearProperty("music.server");
        // Points the probe at the address the offline cases use, so a later test stays offline
        // until it calls useServer.
        System.setProperty("connectivity.probe", "127.0.0.1:9");
    }

    /** The album list from this server, and the connectivity probe answering (online). */
    private static void useServer(MusicServer server) {
        // The probe targets the same server's port, so the connectivity check passes while the
        // server is up.
        System.setProperty("music.server", server.albumListUrl());
        System.setProperty("connectivity.probe", "127.0.0.1:" + server.port());
    }

    private MusicGalleryActivity open() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MusicGalleryActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // setup drives the activity through create, start, resume and visible, so loading begins
        // here.
        controller = Robolectric.buildActivity(MusicGalleryActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Polls up to 800 times, sleeping 10 ms for background threads and advancing the looper clock
     * 10 ms each time, about eight seconds at most. The final assert fails the test if the
     * condition never held.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets the one-tap guards (300 ms for rows, 1 s for albums) pass before a tap. */
    private static void tap(View view) {
        // 1100 ms exceeds the longer 1 s album guard, so every tap clears both guards;
        // performClick returns true only when a click listener ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int count(RecyclerView list) {
        // A list with no adapter yet counts as empty instead of throwing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private AlbumSongsDialog openAlbum(MusicGalleryActivity activity, int position) throws InterruptedException {
        RecyclerView grid = activity.findViewById(R.id.album_grid);
        // Both sample albums must be bound as children before a thumbnail can be tapped by
        // position.
        waitUntil(() -> grid.getChildCount() == 2);
        tap(grid.getChildAt(position).findViewById(R.id.album_thumbnail));
        // Found by its music_list tag, the same tag checked to be gone after close.
        AlbumSongsDialog dialog = (AlbumSongsDialog) activity.getSupportFragmentManager().findFragmentByTag("music_list");
        RecyclerView songs = dialog.requireView().findViewById(R.id.songsList);
        // Waits until every song is bound to a child, so row() finds a holder at each position.
        waitUntil(() -> songs.getChildCount() == count(songs) && count(songs) > 0);
        return dialog;
    }

    private static View row(AlbumSongsDialog dialog, int position) {
        RecyclerView songs = dialog.requireView().findViewById(R.id.songsList);
        return songs.findViewHolderForAdapterPosition(position).itemView;
    }

    private static SongAdapter songs(AlbumSongsDialog dialog) {
        return (SongAdapter) ((RecyclerView) dialog.requireView().findViewById(R.id.songsList)).getAdapter();
    }

    @Test
    public void serverDownShowsFailureThenReloadsWhenTheNetworkComesBack() throws Exception {
        // Binds a loopback port and closes it at once, so the album URL points to a port with no
        // listener and the request fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("music.server", "http://127.0.0.1:" + closed.getLocalPort() + "/albums.json");
        }
        System.setProperty("connectivity.probe", "127.0.0.1:9");
        MusicGalleryActivity activity = open();
        waitUntil(() -> "Server Connection Failed".equals(toast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyContent).getVisibility());
        // The failure toast and empty view come first, and the connected flag drops afterwards.
        waitUntil(() -> !activity.connected);

        // Only the properties change: the activity sees the probe answer, shows its loading dialog
        // and reloads the grid without being reopened.
        useServer(server);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvLoadingMessage);
        assertEquals("Connecting with server...", message.getText().toString());
        RecyclerView grid = activity.findViewById(R.id.album_grid);
        waitUntil(() -> count(grid) == 2 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.emptyContent).getVisibility());
        // Checking the second child's title confirms the bound content, not only the item count.
        waitUntil(() -> grid.getChildCount() == 2 && "Evening".equals(((TextView) grid.getChildAt(1).findViewById(R.id.album_title)).getText().toString()));
    }

    @Test
    public void withoutNetworkSaysNoInternetConnection() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // A null active network makes the system report no connection, and closing the server
        // leaves no request able to succeed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        server.close();
        open();
        waitUntil(() -> "No Internet Connection".equals(toast()));
    }

    @Test
    public void songTapLoopsItsPreviewUntilTheDialogPausesAndCloseCloses() throws Exception {
        MusicGalleryActivity activity = open();
        AlbumSongsDialog dialog = openAlbum(activity, 0);
        assertEquals("MORNING", ((TextView) dialog.requireView().findViewById(R.id.albumTitle)).getText().toString());

        // A row tap saves a preview under amtvServerMusic and plays it with repeat-one; the row's
        // play button tag becomes "1".
        tap(row(dialog, 1));
        SongAdapter adapter = songs(dialog);
        waitUntil(() -> adapter.player != null);
        assertTrue(new File(activity.getExternalFilesDir("Music"), "amtvServerMusic/short_Daybreak/short_Daybreak_daybreak.wav").isFile());
        assertTrue(adapter.player.getPlayWhenReady());
        assertEquals(Player.REPEAT_MODE_ONE, adapter.player.getRepeatMode());
        assertEquals("1", row(dialog, 1).findViewById(R.id.play_button).getTag());

        // The looper runs 400 ms before the pause; pausing through the controller must drop
        // playWhenReady, and resume comes before the close tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        controller.pause();
        assertFalse(adapter.player.getPlayWhenReady());
        controller.resume();

        // The close tap removes the dialog fragment before the tap helper returns.
        tap(dialog.requireView().findViewById(R.id.closeButton));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("music_list"));
    }

    @Test
    public void fullDownloadThenItsIconReturnsTheSongToTheEditor() throws Exception {
        MusicGalleryActivity activity = open();
        // Downloads need the connected flag, so the test waits for the probe to succeed first.
        waitUntil(() -> activity.connected);
        AlbumSongsDialog dialog = openAlbum(activity, 0);
        // A row tap shows its download button; the progress ring shows during the download and
        // turns invisible once the downloaded icon appears.
        tap(row(dialog, 0));
        View download = row(dialog, 0).findViewById(R.id.download_button);
        assertEquals(View.VISIBLE, download.getVisibility());
        tap(download);
        assertEquals(View.VISIBLE, row(dialog, 0).findViewById(R.id.progress_ring).getVisibility());
        waitUntil(() -> row(dialog, 0).findViewById(R.id.downloaded_icon).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, row(dialog, 0).findViewById(R.id.progress_ring).getVisibility());

        // Copy puts the "title by artist" text on the clipboard.
        tap(row(dialog, 0).findViewById(R.id.copy_button));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Sunrise by Sample Band", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Tapping the downloaded icon finishes the activity with RESULT_OK. The result carries the
        // saved file's URI as audio_path, plus album_name and song_name, and the saved file must
        // match the sample's length.
        tap(row(dialog, 0).findViewById(R.id.downloaded_icon));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        File song = new File(activity.getExternalFilesDir("Music"), "amtvServerMusic/Sunrise/Sunrise_sunrise.wav");
        assertEquals(android.net.Uri.fromFile(song).toString(), result.getStringExtra("audio_path"));
        assertEquals(new File(SAMPLE, "songs/sunrise.wav").length(), song.length());
        assertEquals("Morning", result.getStringExtra("album_name"));
        assertEquals("Sunrise", result.getStringExtra("song_name"));
    }

    @Test
    public void onlyOneDownloadRunsAtATime() throws Exception {
        // The song files lie on a host that takes the connection and never answers.
        try (ServerSocket stalled = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
             MusicServer slowAssets = new MusicServer(SAMPLE, 0, "http://127.0.0.1:" + stalled.getLocalPort() + "/")) {
            useServer(slowAssets);
            MusicGalleryActivity activity = open();
            waitUntil(() -> activity.connected);
            AlbumSongsDialog dialog = openAlbum(activity, 0);
            tap(row(dialog, 0));
            tap(row(dialog, 0).findViewById(R.id.download_button));
            tap(row(dialog, 1));
            tap(row(dialog, 1).findViewById(R.id.download_button));
            // The second download is refused with this toast while the first is still running.
            assertEquals("Another download is running, please wait.", toast());
        }
        // the stalled downloads fail once their host closes: their results reach this screen, not a later test's
        okhttp3.OkHttpClient client = org.robolectric.util.ReflectionHelpers.getStaticField(app.util.SongDownloader.class, "client");
        waitUntil(() -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadWhileOfflineSaysSo() throws Exception {
        MusicGalleryActivity activity = open();
        // The probe goes offline after opening; once connected drops, a download tap toasts
        // no_internet_message and leaves the button visible.
        System.setProperty("connectivity.probe", "127.0.0.1:9");
        waitUntil(() -> !activity.connected);
        AlbumSongsDialog dialog = openAlbum(activity, 1);
        tap(row(dialog, 0));
        tap(row(dialog, 0).findViewById(R.id.download_button));
        assertEquals(activity.getString(R.string.no_internet_message), toast());
        assertEquals(View.VISIBLE, row(dialog, 0).findViewById(R.id.download_button).getVisibility());
    }

    @Test
    public void backClosesTheAlbumFirstThenReturnsStatusBack() throws Exception {
        MusicGalleryActivity activity = open();
        openAlbum(activity, 1);
        // The first back closes the album dialog, and the idle lets that run; the second back
        // finishes with RESULT_OK and status back.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("back", shadowOf(activity).getResultIntent().getStringExtra("status"));
    }

    @Test
    public void searchShowsItsClearButtonAndToastsTheTextOnEnter() {
        MusicGalleryActivity activity = open();
        EditText search = activity.findViewById(R.id.edSearch);
        View clear = activity.findViewById(R.id.ivClearSearch);
        // Any text shows the clear button; IME done toasts the text, and clear empties the field
        // and hides the button again.
        search.setText("rain");
        assertEquals(View.VISIBLE, clear.getVisibility());
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals("rain", toast());
        clear.performClick();
        assertEquals("", search.getText().toString());
        assertEquals(View.INVISIBLE, clear.getVisibility());
    }
}
