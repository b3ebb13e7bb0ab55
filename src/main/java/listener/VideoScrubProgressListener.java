package listener;

/**
 * Told what the trim/cut scrub bars (VideoScrubBarSimple, VideoScrubBarAdvance) do: a touch that
 * grabs a handle or the cursor starts and ends a drag, the cursor moves, and each seek that lands
 * reports the new start, end or cursor position; the initial seeks report once when they are done.
 */
public interface VideoScrubProgressListener {
    void onDragStart();

    void onCursorMove();

    void onDragEnd();

    void onStartPositionChanged();

    void onEndPositionChanged();

    void onThumbPositionChanged();

    void onInitialSeekComplete();
}
