package app.scrubber;

/**
 * Told what AudioScrubBarAdvance (the music row of the editor) does: a scrub starts, moves the
 * video to a position, and ends. The handle callbacks belong to bars with trim handles.
 */
public interface VideoScrubProgressListener {
    void onLeftHandleDown();

    void onLeftHandleUp();

    void onRightHandleDown();

    void onRightHandleUp();

    void onScrubStart();

    void onScrubEnd();

    void onScrubPosition(long position);
}
