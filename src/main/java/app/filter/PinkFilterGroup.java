package app.filter;

/**
 * The "pink" preset of the filters list. Nothing in the project tells what it draws, so it draws
 * the frame as it is.
 */
public class PinkFilterGroup extends GlFilter {
}
