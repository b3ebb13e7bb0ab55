/*
 * Two-state flag for whether media is playing or not.
 */
package app.media5;

public enum PlaybackState {
    PLAYING, NOT_PLAYING
}
