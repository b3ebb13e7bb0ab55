/*
 * Keeps one player and one seek bar in static fields, shared by every caller. load calls clear
 * first, so the earlier player is released and its bar loses its listener before a new pair is
 * taken. A runnable on the main thread then reposts itself every 100 ms, copying the duration and
 * position into the bar. Until clear runs, the player stays alive and the loop keeps running.
 */
package player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * The audio pickers' preview: plays one track at a time and drives the seek bar of its row (the
 * bar follows playback, dragging it seeks). A new load ends the previous preview.
 */
public final class ThumbnailLoader {

    /**
     * Main-looper handler, so follow touches the SeekBar on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static ExoPlayer player;
    private static SeekBar seekBar;

    private static final Runnable follow = new Runnable() {
        @Override
        public void run() {
            // Returns without reposting once clear has nulled the fields, which ends the loop.
            if (player == null || seekBar == null) return;
            // Duration is not positive until the media is prepared, so max is set only once it is
            // known; a 180000 ms track gives max 180000, and progress is in milliseconds.
            if (player.getDuration() > 0) seekBar.setMax((int) player.getDuration());
            seekBar.setProgress((int) player.getCurrentPosition());
            handler.postDelayed(this, 100);
        }
    };

    private ThumbnailLoader() {
    }

    public static void load(Context context, Uri uri, SeekBar bar) {
        clear();
        // The application context keeps the player from holding on to an activity.
        player = new ExoPlayer.Builder(context.getApplicationContext()).build();
        player.setMediaItem(MediaItem.fromUri(uri));
        player.prepare();
        player.setPlayWhenReady(true);
        seekBar = bar;
        bar.setProgress(0);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser skips the setProgress calls made by follow, which would otherwise seek
                // back to the current position ten times a second.
                if (fromUser && player != null) player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        handler.post(follow);
    }

    /**
     * Stops the preview and lets its seek bar go.
     */
    public static void clear() {
        // Removed first, so no queued follow runs for the bar being let go.
        handler.removeCallbacks(follow);
        if (player != null) {
            player.release();
            player = null;
        }
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(null);
            seekBar = null;
        }
    }
}
