/*
 * Drives the filter picker inside VideoEditFragment's view. It parses groups of filters from a raw
 * JSON resource, lists group icons in one RecyclerView and the browsed group's filters in another,
 * and tracks the choice in a FilterSelection. At construction the selection is restored from the
 * session's current filter name, and then views, adapters and listeners are wired in that order.
 * Tapping a group icon only changes pendingGroup and the list shown; tapping a filter commits
 * pendingGroup and the item index and records both names in ExportAnalytics. The apply button
 * opens the host's overlay on the committed choice, undo hides it, clear resets to the first item
 * of the first group, and a separate panel is shown or hidden with matching status bar styling.
 */
package app.ui2;

import app.filter.ui.FilterAdapter;
import app.filter.ui.TextListAdapter;

import app.media5.CenterSmoothScroller;
import app.media5.ExportAnalytics;
import app.media5.MediaUriUtils;
import app.media5.PurchaseGate;
import app.media5.SingleClickListener;
import app.media5.VideoEditSession;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.pojo.Filter;
import com.galdafen.cropvideos.pojo.FilterViewData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterController {
    private final Activity activity;
    private final VideoEditFragment host;
    /**
     * Parsed filter groups. Each group object has an "items" array and a "group-icon" name, each
     * item has a "name", and indices into this array are the group indices used throughout.
     */
    private final JSONArray groups;
    private final FilterSelection selection;
    private TextListAdapter iconAdapter;
    FilterAdapter filterAdapter;
    private RecyclerView iconList;
    private ImageView applyButton;
    private ConstraintLayout root;
    private RecyclerView filterList;
    /**
     * Width in px of the last tapped filter item, used to centre the selected item; it is 1 until
     * a filter is tapped and again after reset.
     */
    private int itemWidth = 1;
    private ImageButton undoButton;
    private View panel;
    private ImageButton clearButton;
    private TextView infoText;

    /**
     * Must be built after the host's view exists, since bindViews looks up views through
     * host.getView(). A malformed resource aborts construction with a RuntimeException, while a
     * failed restore is printed and leaves the selection at group 0 with no item.
     */
    FilterController(Activity activity, VideoEditFragment host) {
        this.activity = activity;
        this.host = host;
        try {
            this.groups = new JSONArray(MediaUriUtils.readRawResourceAsString(activity.getResources(), R.raw.filters));
            selection = new FilterSelection();
            try {
                selection.restoreSelection(groups);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bindViews();
            setupAdapters();
            setupListeners();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void bindViews() {
        root = host.getView().findViewById(R.id.filterLayout);
        undoButton = host.getView().findViewById(R.id.filterUndo);
        applyButton = host.getView().findViewById(R.id.filterButton);

        iconList = host.getView().findViewById(R.id.filterGroupList);
        filterList = host.getView().findViewById(R.id.filterList);

        panel = host.getView().findViewById(R.id.upgradePanel);
        clearButton = host.getView().findViewById(R.id.filterClear);
        infoText = host.getView().findViewById(R.id.upgradeInfo);

    }

    private void setupListeners() {
        applyButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                host.overlayLayout = root;
                host.overlayHelper.show(root);
                // Brings the browsed group back to the committed one, dropping any group browsed
                // earlier without a filter tap.
                selection.pendingGroup = selection.groupIndex;
                iconAdapter.selectPosition(selection.groupIndex);
                iconAdapter.notifyDataSetChanged();
                iconList.getLayoutManager().scrollToPosition(selection.groupIndex);
                filterAdapter.setFilters(loadFilters(selection.groupIndex), selection.groupIndex);
                filterAdapter.setSelectedPosition(selection.itemIndex);
                ((LinearLayoutManager) filterList.getLayoutManager()).scrollToPositionWithOffset(selection.itemIndex, (filterList.getWidth() - itemWidth) >> 1);
                host.overlayHelper.scrollToIndex(host.scrollEditors, applyButton, 3);
            }
        });
        undoButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Only the icon highlight returns to the committed group before the overlay hides;
                // the committed indices stay as the last filter tap left them.
                iconAdapter.selectPosition(selection.groupIndex);
                iconAdapter.notifyDataSetChanged();
                host.overlayHelper.hide(host.overlayLayout);
            }
        });
        clearButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                filterList.smoothScrollToPosition(0);
                if (filterList.getAdapter() != null) {
                    // groupIndex and itemIndex point at Original (group 0, item 0), which
                    // resetSelection applies; pendingGroup keeps its value.
                    selection.groupIndex = 0;
                    selection.itemIndex = 0;
                    ((FilterAdapter) filterList.getAdapter()).resetSelection();
                }
                // The panel is hidden whether or not an adapter is attached.
                hidePanel();
            }
        });
        infoText.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                PurchaseGate.openPurchaseScreen(activity, false);
            }
        });
    }

    /**
     * Builds view data for one group, with every item sharing the group's icon. getIdentifier
     * returns 0 for a name with no drawable, and without a host context the basic group icon is
     * used. A bad group index or a missing key returns an empty list, and an unreadable item stops
     * the loop and returns what was built so far.
     */
    private ArrayList<FilterViewData> loadFilters(int groupIndex) {
        ArrayList<FilterViewData> filters = new ArrayList<>();
        JSONArray groupItems;
        JSONObject groupData;
        String iconName;
        int iconResId = 0;
        try {
            groupData = groups.getJSONObject(groupIndex);
            groupItems = groupData.getJSONArray("items");
            iconName = groupData.getString("group-icon");
            if (host == null || host.getContext() == null) {
                iconResId = R.drawable.filter_group_basic;
            } else {
                Context context = host.getContext();
                iconResId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return filters;
        }

        for (int i = 0; i < groupItems.length(); i++) {
            try {
                JSONObject item = groupItems.getJSONObject(i);
                FilterViewData f = new FilterViewData();
                f.setIcon(iconResId);
                Filter filter = new Filter();
                // An item without "name" is skipped and the loop goes on, so list positions after
                // it no longer match JSON indices.
                try {
                    filter.setFilterName(item.getString("name"));
                    // Stores the whole item's JSON text as the filter's data.
                    filter.setFilterData(item.toString());
                    f.setFilter(filter);
                    filters.add(f);
                } catch (Exception ignored) {
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return filters;
            }
        }
        return filters;
    }

    /**
     * Creates new adapters on each call, so reset replaces the old adapters and their listeners.
     * Both lists must already use a LinearLayoutManager, as the casts require.
     */
    private void setupAdapters() {
        iconAdapter = new TextListAdapter(activity.getResources());
        filterAdapter = new FilterAdapter(host, this);
        filterList.setAdapter(filterAdapter);
        filterAdapter.setFilters(loadFilters(selection.groupIndex), selection.groupIndex);

        LinearLayoutManager iconLM = (LinearLayoutManager) iconList.getLayoutManager();
        LinearLayoutManager filterLM = (LinearLayoutManager) filterList.getLayoutManager();

        iconList.setAdapter(iconAdapter);

        iconAdapter.setListener((position, v) -> onIconSelected(iconLM, filterLM, position, v));
        filterAdapter.setListener((position, v) -> onFilterSelected(position, v));
    }

    private void onIconSelected(LinearLayoutManager iconLM, LinearLayoutManager filterLM,
                                int position, View v) {
        filterAdapter.setFilters(loadFilters(position), position);
        // Centres the tapped icon: a list 1080 wide and an icon 120 wide give 540 - 60 = 480 px.
        int offset = iconList.getWidth() / 2 - v.getWidth() / 2;
        iconLM.scrollToPositionWithOffset(position, offset);

        // Coming back to the committed group restores its highlighted item; any other group shows
        // no selection (-1).
        if (selection.groupIndex == position) {
            offset = (int) (filterList.getWidth() / 2 - itemWidth / 2);
            filterAdapter.setSelectedPosition(selection.itemIndex);
            filterLM.scrollToPositionWithOffset(selection.itemIndex, offset);
        } else {
            filterAdapter.setSelectedPosition(-1);
        }
        // A later filter tap commits this group.
        selection.pendingGroup = position;
    }

    private void onFilterSelected(int position, View v) {
        CenterSmoothScroller scroller = new CenterSmoothScroller(filterList.getContext());
        scroller.setTargetPosition(position);
        filterList.getLayoutManager().startSmoothScroll(scroller);
        // Commits the tap: this item index and the group being browsed become the selection.
        selection.itemIndex = position;
        selection.groupIndex = selection.pendingGroup;
        itemWidth = v.getWidth();

        // Looks up the group name by groupIndex in the icon adapter's items and the filter name by
        // itemIndex in the filter list.
        String groupName = iconAdapter.getItems()[selection.groupIndex];
        String filterName = filterAdapter.getItems().get(selection.itemIndex).getFilter().getFilterName();

        ExportAnalytics.getInstance().filterCategory = groupName;
        ExportAnalytics.getInstance().filterName = filterName;
    }

    /**
     * Lets the window draw the status bar background, makes the bar transparent, and sets the
     * window's background drawable so that it shows behind the bar.
     */
    public static void applyTransparentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        Drawable background = activity.getResources().getDrawable(R.drawable.upgrade_status_background);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
        window.setBackgroundDrawable(background);
    }

    public void hidePanel() {
        // INVISIBLE keeps the panel's layout space, and the status bar goes back to the filter
        // colour.
        panel.setVisibility(View.INVISIBLE);
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.filter_status_bar));
    }

    public View getPanel() {
        return panel;
    }

    public void showPanel() {
        // Reverses hidePanel and slides the card inside the panel upward.
        panel.setVisibility(View.VISIBLE);
        applyTransparentStatusBar(activity);
        // The shipped number of this animation (0x7f01004d) is an attr id in this build.
        Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_up);
        View filterPanel = panel.findViewById(R.id.upgradeCard);
        filterPanel.startAnimation(anim);
    }

    /**
     * Returns to the defaults (group 0, no item) and rebuilds the adapters, whereas the
     * constructor restores the selection from the session.
     */
    void reset() {
        selection.clear();
        itemWidth = 1;
        setupAdapters();
    }

    /**
     * groupIndex and itemIndex are the committed choice, with itemIndex -1 meaning none;
     * pendingGroup is the group whose items are being listed.
     */
    static class FilterSelection {
        int groupIndex = 0;
        int pendingGroup = 0;
        int itemIndex = -1;

        /**
         * Finds the first item, in group order and then item order, whose name exactly equals the
         * session filter's name, and sets all three indices; with no match they keep their values.
         * A match at group 2, item 4 gives groupIndex 2, itemIndex 4 and pendingGroup 2.
         */
        void restoreSelection(JSONArray groups) throws JSONException {
            boolean found = false;
            // The found flag ends both loops at the first match.
            for (int i = 0; i < groups.length() && !found; i++) {
                JSONArray items = groups.getJSONObject(i).getJSONArray("items");
                for (int j = 0; j < items.length() && !found; j++) {
                    String name = items.getJSONObject(j).getString("name");
                    if (name.contentEquals(VideoEditSession.getInstance().getFilter().getFilterName())) {
                        groupIndex = i;
                        itemIndex = j;
                        pendingGroup = i;
                        found = true;
                    }
                }
            }
        }

        /**
         * Puts back the same values as the field defaults.
         */
        void clear() {
            groupIndex = 0;
            pendingGroup = 0;
            itemIndex = -1;
        }
    }
}
