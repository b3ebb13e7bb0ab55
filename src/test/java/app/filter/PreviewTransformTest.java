/*
 * Checks the preview's GL pieces without drawing anything. It applies TransformFilter's matrix,
 * read by reflection, to points; checks the order in which FilterChain calls its filters; and
 * checks the size GPUPlayerView measures for a rotated video.
 */
package app.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.opengl.Matrix;
import android.view.View;

import com.galdafen.cropvideos.player.GPUPlayerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import framebuffer.FrameBuffer;

@RunWith(RobolectricTestRunner.class)
public class PreviewTransformTest {

    /**
     * Multiplies the private transformMatrix by the point (x, y, 0, 1) and returns only the
     * resulting x and y.
     */
    private static float[] apply(TransformFilter filter, float x, float y) throws Exception {
        Field field = TransformFilter.class.getDeclaredField("transformMatrix");
        field.setAccessible(true);
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, (float[]) field.get(filter), 0, new float[]{x, y, 0, 1}, 0);
        return new float[]{out[0], out[1]};
    }

    @Test
    public void cropFlipAndRotationBuildTheEditorsTransform() throws Exception {
        // As the editor builds it: a half-width crop, flipped horizontally, turned by 90 degrees.
        TransformFilter filter = new TransformFilter();
        filter.setSize(1000, 1000);
        filter.rotate(0);
        filter.skew(0, 0);
        filter.scale(-0.5f, 1f);
        filter.rotate(90);
        // Points are turned first and scaled after. (1, 0) turns to (0, 1), which the x scale
        // leaves as it is, and (0, 1) turns to (−1, 0), which a scale of −0.5 makes (0.5, 0).
        assertArrayEquals(new float[]{0f, 1f}, apply(filter, 1, 0), 1e-5f);
        assertArrayEquals(new float[]{0.5f, 0f}, apply(filter, 0, 1), 1e-5f);

        // On a 2:1 output the turn is made in aspect-corrected space.
        TransformFilter wide = new TransformFilter();
        wide.setSize(2000, 1000);
        wide.rotate(90);
        // On the 2:1 size, a unit step along x comes out as two units along y, matching the
        // output's aspect ratio.
        assertArrayEquals(new float[]{0f, 2f}, apply(wide, 1, 0), 1e-5f);
    }

    @Test
    public void chainRunsEveryFilterInOrderAtItsSize() {
        List<String> calls = new ArrayList<>();
        List<GlFilter> filters = new ArrayList<>();
        for (String name : Arrays.asList("transform", "filter", "blur")) {
            filters.add(new GlFilter() {
                // initialize and setSize call super, so GlFilter's own handling still runs; draw
                // only records the call.
                @Override public void initialize() { super.initialize(); calls.add("init " + name); }
                @Override public void setSize(int w, int h) { super.setSize(w, h); calls.add(name + " " + w + "x" + h); }
                @Override public void draw(int texture, FrameBuffer target) { calls.add("draw " + name); }
            });
        }
        FilterChain chain = new FilterChain(filters);
        chain.initialize();
        chain.setSize(640, 360);
        chain.draw(1, new FrameBuffer());
        // All filters are initialized first, then all are sized to the chain's 640x360, then all
        // draw, with each pass in list order.
        assertEquals(Arrays.asList("init transform", "init filter", "init blur",
                "transform 640x360", "filter 640x360", "blur 640x360",
                "draw transform", "draw filter", "draw blur"), calls);
    }

    @Test
    public void previewTakesTheTurnedAspectOfTheCrop() {
        GPUPlayerView view = new GPUPlayerView(RuntimeEnvironment.getApplication());
        int width = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY);
        view.setVideoSize(1920, 1080, 0);
        view.measure(width, height);
        assertEquals(1080, view.getMeasuredWidth());
        // A 1920×1080 frame at 0° fitted to 1080 wide gives 1080 × 1080 / 1920 = 607.5 high,
        // truncated to 607.
        assertEquals(607, view.getMeasuredHeight());
        view.setVideoSize(1920, 1080, 90);
        view.measure(width, height);
        assertEquals(1080, view.getMeasuredWidth());
        // At 90° the frame becomes 1080×1920, which fills the exact 1080×1920 spec.
        assertEquals(1920, view.getMeasuredHeight());
    }
}
