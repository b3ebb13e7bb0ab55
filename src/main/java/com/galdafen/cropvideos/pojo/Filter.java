package com.galdafen.cropvideos.pojo;

import app.filter.GlFilter;
import blurfilter.FilterParser;

/**
 * A filter of the filters JSON: its name and its data (the filter's own JSON).
 */
public class Filter {

    private String filterName;
    private String filterData;

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getFilterData() {
        return filterData;
    }

    public void setFilterData(String filterData) {
        this.filterData = filterData;
    }

    /**
     * A new GlFilter built from the filter's data (null when the data is not valid JSON).
     */
    public GlFilter getGlFilter() {
        return FilterParser.parse(filterData);
    }
}
