package filter;

import app.filter.GlFilter;

/**
 * Preset 5 of the filters list (filter_type 5). Nothing in the project tells what it draws, so it
 * draws the frame as it is.
 */
public class PresetFilter5 extends GlFilter {
}
