package app.scrub;

/**
 * The bars of VideoScrubberSimple: range start, range end, playhead and split point.
 */
public enum BarHandle {
    START, END, CURRENT, SPLIT
}
