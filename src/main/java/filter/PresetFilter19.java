package filter;

import app.filter.GlFilter;

/**
 * Preset 19 of the filters list (filter_type 19). Nothing in the project tells what it draws, so it
 * draws the frame as it is.
 */
public class PresetFilter19 extends GlFilter {
}
