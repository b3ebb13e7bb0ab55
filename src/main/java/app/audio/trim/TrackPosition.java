/*
 * Plain holder for a track index with its start and end times.
 */
package app.audio.trim;

public final class TrackPosition {
    public Integer trackIndex;
    public long startTime;
    public long endTime;
}
