package filter;

import app.filter.GlFilter;

/**
 * Preset 22 of the filters list (filter_type 22). Nothing in the project tells what it draws, so it
 * draws the frame as it is.
 */
public class PresetFilter22 extends GlFilter {
}
