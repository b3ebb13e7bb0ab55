package app.media5;

import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;

public abstract class PlayerHolder {

    /**
     * volatile so that threads skipping the lock still see a fully built player.
     */
    private static volatile ExoPlayer player;

    /**
     * Double-checked locking builds at most one player at a time. Only the first caller's context
     * is used; later contexts are ignored.
     */
    public static ExoPlayer getPlayer(Context context) {
        if (player == null) {
            synchronized (PlayerHolder.class) {
                if (player == null) {
                    player = new ExoPlayer.Builder(context)
                            .build();
                }
            }
        }
        return player;
    }

    public static void releasePlayer() {
        if (player != null) {
            synchronized (PlayerHolder.class) {
                if (player != null) {
                    player.release();
                    player = null;
                }
            }
        }
    }
}
