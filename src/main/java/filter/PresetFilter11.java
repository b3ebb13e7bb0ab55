package filter;

import app.filter.GlFilter;

/**
 * Preset 11 of the filters list (filter_type 11). Nothing in the project tells what it draws, so it
 * draws the frame as it is.
 */
public class PresetFilter11 extends GlFilter {
}
