package app.listener;

import app.scrub.BarHandle;

/**
 * Told how a bar of VideoScrubberSimple is dragged: a touch starts, the bar moves (its new x, and
 * its offset along the frame row), the bar is let go.
 */
public interface ScrubMoveListener {
    void onMoveStart();

    void onMove(float viewTargetX, BarHandle currentBar, float progress);

    void onMoveEnd(BarHandle currentBar);
}
