package pager;

/**
 * Declaration order sets the page order and page count in PagePagerAdapter. Reordering the
 * constants reorders the pages.
 */
public enum PageType {
    // title string resource id, layout resource id
    PAGE1(2131886125, 2131558676),
    PAGE2(2131886125, 2131558676),
    PAGE3(2131886125, 2131558676),
    PAGE4(2131886125, 2131558676),
    PAGE5(2131886125, 2131558676),
    PAGE6(2131886125, 2131558676);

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
