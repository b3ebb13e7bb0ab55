package app.filter;

/**
 * The "muted" preset of the filters list. Nothing in the project tells what it draws, so it
 * draws the frame as it is.
 */
public class MutedFilterGroup extends GlFilter {
}
