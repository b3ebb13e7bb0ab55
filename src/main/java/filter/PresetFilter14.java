package filter;

import app.filter.GlFilter;

/**
 * Preset 14 of the filters list (filter_type 14). Nothing in the project tells what it draws, so it
 * draws the frame as it is.
 */
public class PresetFilter14 extends GlFilter {
}
