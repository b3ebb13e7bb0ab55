package scrubber;

/**
 * What VideoScrubberSimple's bars select: keep the range (TRIM), drop it (CUT), or one split point.
 */
public enum TrimCategory {
    TRIM, CUT, SPLIT
}
