package com.galdafen.cropvideos.pojo;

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
}
