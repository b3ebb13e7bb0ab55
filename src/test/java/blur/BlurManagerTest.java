/*
 * Checks that blur settings survive the trip from an activity result, through BlurManager, into
 * the next intent. It also checks that the effect BlurManager builds uses the chosen blur filter
 * at its radius and downsampled size, and that the mask bitmap is sized from the session's crop
 * and rotation. Every test starts with an 800 × 400 crop on the VideoEditSession singleton. The
 * teardown resets both singletons, so enabled state and crop size don't carry into the next test.
 */
package blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;

import com.galdafen.cropvideos.blur.data.BlurData;
import com.galdafen.cropvideos.blur.data.FilterType;
import com.galdafen.cropvideos.blur.data.MaskData;
import com.galdafen.cropvideos.blur.data.ShapeType;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.filter.GaussianBlurFilter;
import app.filter.GlFilter;
import app.gl.filter.HexagonFilter;
import app.media5.VideoEditSession;
import blurfilter.BlurPipelineFilter;

@RunWith(RobolectricTestRunner.class)
public class BlurManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void crop() {
        VideoEditSession.getInstance().setCropWidth(800);
        VideoEditSession.getInstance().setCropHeight(400);
    }

    @After
    public void clear() {
        BlurManager.getInstance().reset();
        VideoEditSession.clearInstance();
    }

    /**
     * Writes the intent to a Parcel and reads a new one back, so the assertions see values only
     * after real marshalling, as when an intent passes between activities.
     */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start before reading; otherwise the read would begin past the written
        // data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without the app's class loader, reading the extras could not unmarshal BlurData and
        // MaskData.
        copy.setExtrasClassLoader(BlurData.class.getClassLoader());
        return copy;
    }

    /**
     * Looks only at fields declared on the object's own class, so a field inherited from a
     * superclass would not be found.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void blurResultExtrasRoundTripThroughBlurManager() {
        BlurData blurData = new BlurData();
        blurData.setSelectedFilterType(FilterType.HEXAGONAL);
        blurData.setSelectedBlurType(ShapeType.CIRCLE);
        blurData.setProgress(0.3f);
        blurData.setDownSample(6);
        blurData.setMaskReversed(false);
        MaskData maskData = new MaskData();
        maskData.addTranslate(0.2f, -0.1f);
        maskData.addRotation(30);
        Intent result = new Intent().putExtra("_key_blur_data_", blurData).putExtra("_key_mask_data_", maskData.copy());

        // The editor's onActivityResult hands the extras to BlurManager, which puts them on the
        // next launch of the blur screen.
        Intent back = parcelled(result);
        // This is false at first because the previous test's teardown reset the manager; setData
        // is what turns it on.
        assertFalse(BlurManager.getInstance().isEnabled());
        BlurManager.getInstance().setData(back.getParcelableExtra("_key_mask_data_"), back.getParcelableExtra("_key_blur_data_"));
        assertTrue(BlurManager.getInstance().isEnabled());
        Intent next = new Intent();
        BlurManager.getInstance().saveToIntent(next);
        // Parcels the outgoing intent as well, so both legs of the round trip go through
        // marshalling.
        next = parcelled(next);

        BlurData blur = next.getParcelableExtra("_key_blur_data_");
        MaskData mask = next.getParcelableExtra("_key_mask_data_");
        assertEquals(FilterType.HEXAGONAL, blur.getSelectedFilterType());
        assertEquals(ShapeType.CIRCLE, blur.getSelectedShapeType());
        assertEquals(0.3f, blur.getProgress(), 1e-6f);
        assertEquals(6, blur.getDownSample());
        assertFalse(blur.isMaskReversed());
        // The expected centre of 0.7, 0.4 is the translation of 0.2, -0.1 applied to 0.5, 0.5.
        assertEquals(0.7f, mask.getCenterX(), 1e-6f);
        assertEquals(0.4f, mask.getCenterY(), 1e-6f);
        assertEquals(30f, mask.getRotation(), 1e-6f);
    }

    @Test
    public void effectUsesTheChosenBlurAtItsStrengthAndDownSample() throws Exception {
        BlurData blurData = new BlurData();
        blurData.setSelectedFilterType(FilterType.GAUSSIAN);
        blurData.setProgress(0.5f);
        blurData.setDownSample(4);
        // A Gaussian blur at progress 0.5 with down sample 4; the test expects a radius of 4.0
        // from these.
        BlurManager.getInstance().setData(new MaskData(), blurData);

        BlurPipelineFilter effect = (BlurPipelineFilter) BlurManager.getInstance().createEffect(context);
        GlFilter blur = (GlFilter) field(effect, "filter");
        assertSame(GaussianBlurFilter.class, blur.getClass());
        assertEquals(4.0f, (float) field(blur, "blurRadius"), 1e-6f);
        // The blur's size is checked only after initialize and setSize, because setSize is what
        // derives it from the frame.
        effect.initialize();
        effect.setSize(800, 400);
        // The blur is drawn at a quarter of the frame size.
        assertEquals(200, blur.getWidth());
        assertEquals(100, blur.getHeight());

        // blurData is changed after setData, so this relies on BlurManager keeping that same
        // object: the next effect it builds uses the hexagon filter.
        blurData.setSelectedFilterType(FilterType.HEXAGONAL);
        assertSame(HexagonFilter.class, field(BlurManager.getInstance().createEffect(context), "filter").getClass());
    }

    @Test
    public void maskIsAQuarterOfTheCropTurnedWithTheVideo() {
        // With the 800 × 400 crop from setup, the square mask comes out at 200 × 100, a quarter of
        // each side.
        Bitmap mask = ShapeUtils.renderMask(new MaskData(), ShapeType.SQUARE, context.getDrawable(new BlurData().getDrawableId()));
        assertEquals(200, mask.getWidth());
        assertEquals(100, mask.getHeight());

        // A rotation of 90 swaps the mask's sides, so the band mask, built here with a null
        // drawable, is 100 × 200.
        VideoEditSession.getInstance().setRotation(90);
        Bitmap turned = ShapeUtils.renderMask(new MaskData(), ShapeType.BAND, null);
        assertEquals(100, turned.getWidth());
        assertEquals(200, turned.getHeight());
    }
}
