package com.galdafen.cropvideos.pojo;

/**
 * One cell of the filter strip: the group's icon (a drawable id) and the filter.
 */
public class FilterViewData {

    private int icon;
    private Filter filter;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }
}
