/*
 * Lists the tutorial pages in display order, because the adapter reads values() by position and
 * takes the page count from it.
 */
package pager;

import com.galdafen.cropvideos.R;

public enum PageType {
    // title string resource id, layout resource id
    PAGE1(R.string.tutorial_page_title, R.layout.item_tutorial_page),
    /**
     * Every constant shares the same title and layout, so pages differ only by position, and
     * adding a constant adds a page.
     */
    PAGE2(R.string.tutorial_page_title, R.layout.item_tutorial_page),
    PAGE3(R.string.tutorial_page_title, R.layout.item_tutorial_page),
    PAGE4(R.string.tutorial_page_title, R.layout.item_tutorial_page),
    PAGE5(R.string.tutorial_page_title, R.layout.item_tutorial_page),
    PAGE6(R.string.tutorial_page_title, R.layout.item_tutorial_page);

    private final int titleRes;
    private final int layoutRes;

    PageType(int titleRes, int layoutRes) {
        this.titleRes = titleRes;
        this.layoutRes = layoutRes;
    }

    public int getLayoutRes() {
        return layoutRes;
    }

    public int getTitleRes() {
        return titleRes;
    }
}
