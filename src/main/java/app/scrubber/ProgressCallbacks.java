package app.scrubber;

/**
 * Told what AudioScrubBarSimple's handles do (EditAudioDialog listens): a drag of a handle starts,
 * the start or the end handle moved to a new position.
 */
public interface ProgressCallbacks {
    void onStartMoved();

    void onEndMoved();

    void onStartReleased();

    void onEndReleased();

    void onProgressMoved();

    void onTouchStarted();

    void onTouchEnded();
}
