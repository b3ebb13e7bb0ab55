package filter;

import app.filter.GlFilter;

/**
 * Preset 4 of the filters list (filter_type 4). Nothing in the project tells what it draws, so it
 * draws the frame as it is.
 */
public class PresetFilter4 extends GlFilter {
}
