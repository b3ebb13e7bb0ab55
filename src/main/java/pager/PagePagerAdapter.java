/*
 * Builds one ViewPager page for each PageType constant, in declaration order, and titles it from
 * that constant's string resource. instantiateItem inflates the layout and adds it to the pager,
 * and destroyItem removes it again. The returned object is the page view itself, so
 * isViewFromObject compares by identity.
 */
package pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class PagePagerAdapter extends PagerAdapter {

    private final Context context;

    public PagePagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return PageType.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        PageType pageType = PageType.values()[position];
        return context.getString(pageType.getTitleRes());
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        PageType pageType = PageType.values()[position];
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(pageType.getLayoutRes(),
                collection, false);
        collection.addView(layout);
        // The tag is "view" plus the position, so the third page gets "view2".
        layout.setTag("view" + position);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
