package app.listeners;

import com.flyco.tablayout.listener.OnTabSelectListener;

/**
 * Callback pair for a segment tab strip: a newly selected tab, and a tap on the selected one.
 */
public interface IndexListener extends OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
