/*
 * Opens the real editor the way the picker does, with sample media installed and video permissions
 * granted, then opens the filter panel. The panel is inspected through three views: the names in
 * the filter strip, the classes in the preview's filter chain and the visibility of the upgrade
 * panel. Taps go through click(), which idles the looper clock before and after so that delayed
 * work settles. The premium flag, the blur manager and the session singleton are reset after each
 * test, so no test sees another's choices.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.VideoCropApplication;
import com.galdafen.cropvideos.activities.MainActivity;
import com.galdafen.cropvideos.activities.PurchasedActivity;
import com.galdafen.cropvideos.blur.data.BlurData;
import com.galdafen.cropvideos.blur.data.MaskData;
import com.galdafen.cropvideos.pojo.Filter;
import com.galdafen.cropvideos.pojo.FilterViewData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.filter.FilterChain;
import app.filter.GlFilter;
import app.filter.TintFilter;
import app.filter.TransformFilter;
import app.filter.ui.FilterAdapter;
import app.media5.VideoEditSession;
import blur.BlurManager;
import blurfilter.BlurPipelineFilter;
import com.galdafen.cropvideos.player.GPUPlayerView;
import device.PhoneMedia;

@RunWith(RobolectricTestRunner.class)
public class FilterPanelTest {

    /**
     * Cast to the app's own class for the premium flag and its purchase callback.
     */
    private final VideoCropApplication app = (VideoCropApplication) RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void openEditor() {
        PhoneMedia.installSample();
        // Both video permissions are granted ahead of time, so opening the editor asks nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
    }

    @After
    public void clear() {
        app.setPremium(false);
        BlurManager.getInstance().reset();
        VideoEditSession.clearInstance();
    }

    private void start() {
        // As the picker opens the editor.
        Intent intent = new Intent(app, MainActivity.class).putExtra("path", PhoneMedia.uriOf("city_walk.mp4").toString());
        // setup() takes the activity through create, start and resume before the panel is opened.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        click(activity.findViewById(R.id.filterButton));
    }

    private static void idle() {
        // Advances the main looper's clock by 400 ms and runs every task due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void click(View view) {
        idle();
        view.performClick();
        idle();
    }

    private RecyclerView list(int id) {
        return activity.findViewById(id);
    }

    private List<String> strip() {
        List<String> names = new ArrayList<>();
        // Reads the names straight from the adapter's items, so the result does not depend on
        // which rows are laid out.
        for (FilterViewData data : ((FilterAdapter) list(R.id.filterList).getAdapter()).getItems()) {
            names.add(data.getFilter().getFilterName());
        }
        return names;
    }

    private void tapFilter(int position) {
        // The thumbnail inside the row is clicked, not the row itself.
        click(list(R.id.filterList).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.filter_thumbnail));
    }

    private void tapGroup(int position) {
        click(list(R.id.filterGroupList).findViewHolderForAdapterPosition(position).itemView);
    }

    private List<Class<?>> preview() {
        List<Class<?>> classes = new ArrayList<>();
        // Takes the activity's first fragment as the editor fragment and reads the chain its
        // player view renders with.
        GPUPlayerView player = ((VideoEditFragment) ((androidx.fragment.app.FragmentActivity) activity)
                .getSupportFragmentManager().getFragments().get(0)).getPlayerView();
        for (GlFilter filter : ((FilterChain) player.getGlFilter()).getFilters()) {
            classes.add(filter.getClass());
        }
        return classes;
    }

    private int upgradePanel() {
        return activity.findViewById(R.id.upgradePanel).getVisibility();
    }

    @Test
    public void applyButtonOpensTheGroupsAndStripOnTheSavedChoice() {
        Filter saved = new Filter();
        saved.setFilterName("Gamma");
        VideoEditSession.getInstance().setFilter(saved);
        start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.filterLayout).getVisibility());
        // Four groups are listed; the group at index 1, which holds the saved Gamma filter, is
        // marked by the green text color, and its filters fill the strip.
        assertEquals(4, list(R.id.filterGroupList).getAdapter().getItemCount());
        TextView colorGroup = list(R.id.filterGroupList).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text);
        assertEquals(activity.getColor(R.color.md_green_300), colorGroup.getCurrentTextColor());
        assertEquals(List.of("Original", "Hue", "Gamma", "Vibrance", "Duotone", "Tone"), strip());

        tapGroup(3);
        // Switching to group 3 replaces the strip, whose second entry is then Preset 11.
        assertEquals("Preset 11", strip().get(1));
    }

    @Test
    public void freeFilterAppliesAndPaidOneShowsTheUpgradeUntilAPurchase() {
        VideoEditSession.getInstance().setCropWidth(1920);
        VideoEditSession.getInstance().setCropHeight(1080);
        start();
        // as the blur screen's result leaves it (a fresh editor clears it first)
        BlurManager.getInstance().setData(new MaskData(), new BlurData());

        // Position 1 is free, so Warm is stored in the session and a tint joins the preview
        // between the transform and the blur pipeline, while the upgrade panel stays hidden.
        tapFilter(1);
        assertEquals("Warm", VideoEditSession.getInstance().getFilter().getFilterName());
        assertEquals(List.of(TransformFilter.class, TintFilter.class, BlurPipelineFilter.class), preview());
        assertEquals(View.INVISIBLE, upgradePanel());

        // Position 3 is paid, so the panel appears and its info button starts the purchase screen.
        tapFilter(3);
        assertEquals(View.VISIBLE, upgradePanel());
        click(activity.findViewById(R.id.upgradeInfo));
        assertEquals(PurchasedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Only a test can buy: the purchase callback hides the panel.
        app.setPremium(true);
        // Invoking the callback hides the panel, and afterwards the app holds no callback.
        app.getPremiumCallback().onPremiumChanged(true);
        assertEquals(View.INVISIBLE, upgradePanel());
        assertNull(app.getPremiumCallback());
    }

    @Test
    public void freeRuleListsCategoriesAndPositionsAndOriginalIsAlwaysFree() {
        start();
        tapFilter(2); // category 0 is listed; position 2 is under 2 free filters + 1
        assertEquals(View.INVISIBLE, upgradePanel());
        tapGroup(2);
        tapFilter(0); // "Original" of a category that is not listed
        assertEquals(View.INVISIBLE, upgradePanel());
        app.setPremium(true);
        tapFilter(1); // a buyer's paid filter
        assertEquals(View.INVISIBLE, upgradePanel());
    }

    @Test
    public void undoHidesThePanelAndClearResetsTheChoice() {
        start();
        View panel = activity.findViewById(R.id.filterLayout);
        tapFilter(1);
        click(activity.findViewById(R.id.filterUndo));
        // Undo slides the panel out by its own height, leaving translationY equal to it.
        assertEquals(panel.getHeight(), panel.getTranslationY(), 0.5f);

        click(activity.findViewById(R.id.filterButton));
        tapGroup(1);
        // Clear returns the choice to Original, and the preview chain then holds only the
        // transform and a plain GlFilter.
        click(activity.findViewById(R.id.filterClear));
        assertEquals("Original", VideoEditSession.getInstance().getFilter().getFilterName());
        assertEquals(List.of(TransformFilter.class, GlFilter.class), preview());
    }

    @Test
    public void aGroupBrowsedBeforeUndoIsNotCommittedWithTheNextFilter() {
        start();
        tapGroup(1);
        click(activity.findViewById(R.id.filterUndo));
        click(activity.findViewById(R.id.filterButton));
        tapFilter(1); // "Warm", in the basic group the reopened panel shows
        click(activity.findViewById(R.id.filterUndo));
        click(activity.findViewById(R.id.filterButton));
        // The reopened strip is the basic group's, so the group browsed before the first undo was
        // dropped.
        assertEquals(List.of("Original", "Warm", "Soft", "Intense", "Preset 4"), strip());
    }
}
