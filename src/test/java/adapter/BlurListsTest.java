/*
 * Drives the shape and effect adapters through real clicks under Robolectric and checks what each
 * adapter passes to its callback. Both lists come from one helper that lays them out horizontally
 * at a fixed size, so the tapped positions already have view holders. A shared call log records
 * each shape tap with its position and each effect tap with its show flag: the first tap on an
 * effect reports true and a repeat tap on the same effect reports false.
 */
package adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import blur.ShapeUtils;

@RunWith(RobolectricTestRunner.class)
public class BlurListsTest {

    /**
     * Measuring and laying out at 4000 by 200 pixels makes RecyclerView bind holders for the
     * positions the test taps. Without this layout, findViewHolderForAdapterPosition returns null
     * and tap would throw.
     */
    private static RecyclerView list(Activity activity, RecyclerView.Adapter<?> adapter) {
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        view.setAdapter(adapter);
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 4000, 200);
        return view;
    }

    private static void tap(RecyclerView view, int position) {
        view.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void shapeTapsReportTheShapeAndEffectRetapsAskForTheAdjustPanel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();

        RecyclerView shapes = list(activity, new ShapeAdapter(activity, ShapeUtils.getShapeModels(activity),
                (shape, position) -> calls.add(shape.getShapeType() + " " + position), 0));
        tap(shapes, 2);
        RecyclerView effects = list(activity, new EffectAdapter(activity, ShapeUtils.getEffectModels(activity),
                (effect, position, show) -> calls.add(effect.getFilterType() + " " + show), 0));
        tap(effects, 1);
        tap(effects, 1);

        assertEquals(List.of("BAND 2", "GAUSSIAN true", "GAUSSIAN false"), calls);
    }
}
