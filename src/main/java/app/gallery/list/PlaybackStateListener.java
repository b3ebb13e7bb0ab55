/*
 * Media3 analytics listener that pauses playback through its holder when the player reports
 * STATE_ENDED. It is created by whichever holder first builds the shared player, and pausePlayback
 * acts on adapter-wide state.
 */
package app.gallery.list;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

public final class PlaybackStateListener implements AnalyticsListener {
    public final SongViewHolder holder;

    public PlaybackStateListener(SongViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onPlaybackStateChanged(EventTime eventTime, int playbackState) {
        if (playbackState == Player.STATE_ENDED) {
            holder.pausePlayback();
        }
    }
}
