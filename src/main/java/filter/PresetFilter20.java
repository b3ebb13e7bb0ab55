package filter;

import app.filter.GlFilter;

/**
 * Preset 20 of the filters list (filter_type 20). Nothing in the project tells what it draws, so it
 * draws the frame as it is.
 */
public class PresetFilter20 extends GlFilter {
}
