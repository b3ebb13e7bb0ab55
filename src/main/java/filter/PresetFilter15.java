package filter;

import app.filter.GlFilter;

/**
 * Preset 15 of the filters list (filter_type 15). Nothing in the project tells what it draws, so it
 * draws the frame as it is.
 */
public class PresetFilter15 extends GlFilter {
}
