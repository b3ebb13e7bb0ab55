/*
 * Checks how Filter turns its JSON filter data into a GlFilter. Each filter_type from 0 to 22 must
 * give its own class, and missing parameters must take defaults that values in the JSON override.
 * Unreadable JSON must give null, and an unusable type or colour must give the plain GlFilter.
 * Every item in the bundled filters list must parse. The filter helper wraps the JSON in a Filter
 * and asks it for its GlFilter, and field reads a private numeric field as a float.
 */
package blurfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.pojo.Filter;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.filter.DualTextureFilter;
import app.filter.DuotoneFilter;
import app.filter.GlFilter;
import app.filter.HueFilter;
import app.filter.MutedFilterGroup;
import app.filter.PinkFilterGroup;
import app.filter.TintFilter;
import app.filter.ToneFilter;
import app.filter.VibranceFilter;
import filter.GammaFilter;
import filter.PresetFilter11;
import filter.PresetFilter14;
import filter.PresetFilter15;
import filter.PresetFilter19;
import filter.PresetFilter20;
import filter.PresetFilter22;
import filter.PresetFilter3;
import filter.PresetFilter4;
import filter.PresetFilter5;
import filter.VignetteFilter;

@RunWith(RobolectricTestRunner.class)
public class FilterParserTest {

    /**
     * Reads a field declared on the object's own class and widens any Number to float, so int and
     * float fields compare alike.
     */
    private static float field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(target)).floatValue();
    }

    private static GlFilter filter(String json) {
        Filter filter = new Filter();
        filter.setFilterData(json);
        return filter.getGlFilter();
    }

    @Test
    public void eachFilterTypeBuildsItsFilter() {
        // The array index is the filter_type, so types 0, 6 and 21 are expected to give the plain
        // GlFilter.
        Class<?>[] expected = {GlFilter.class, TintFilter.class, IntensityFilter.class, PresetFilter3.class,
                PresetFilter4.class, PresetFilter5.class, GlFilter.class, ToneFilter.class, VignetteFilter.class,
                HueFilter.class, DualTextureFilter.class, PresetFilter11.class, MutedFilterGroup.class,
                PinkFilterGroup.class, PresetFilter14.class, PresetFilter15.class, GammaFilter.class,
                VibranceFilter.class, DuotoneFilter.class, PresetFilter19.class, PresetFilter20.class,
                GlFilter.class, PresetFilter22.class};
        for (int type = 0; type < expected.length; type++) {
            // Here the type is a quoted string, while the other tests pass it as a bare number, so
            // both forms are covered.
            assertSame("filter_type " + type, expected[type], filter("{\"filter_type\": \"" + type + "\"}").getClass());
        }
    }

    @Test
    public void missingValuesTakeTheirDefaults() throws Exception {
        assertEquals(0.5f, field(filter("{\"filter_type\": 16}"), "gamma"), 1e-6f);
        assertEquals(57.2958f, field(filter("{\"filter_type\": 9}"), "hueAngle"), 1e-3f);
        assertEquals(0.5f, field(filter("{\"filter_type\": 17}"), "vibrance"), 1e-6f);
        assertEquals(0f, field(filter("{\"filter_type\": 8}"), "vignetteEnd"), 1e-6f);
        IntensityFilter blur = (IntensityFilter) filter("{\"filter_type\": 2}");
        assertEquals(0.5f, blur.intensity, 1e-6f);
        assertEquals(3.5f, blur.blurScale, 1e-6f);
        // The colour is a comma-separated triple; the expected values match each part divided by
        // 255, so 255 gives 1 and 51 gives 0.2.
        TintFilter tint = (TintFilter) filter("{\"filter_type\": 1, \"color\": \"255,0,51\"}");
        assertEquals(0.5f, field(tint, "intensity"), 1e-6f);
        Field color = TintFilter.class.getDeclaredField("tintColor");
        color.setAccessible(true);
        float[] rgb = (float[]) color.get(tint);
        assertEquals(1f, rgb[0], 1e-6f);
        assertEquals(0.2f, rgb[2], 1e-6f);
        // Values given in the JSON win over the defaults.
        assertEquals(0.7f, field(filter("{\"filter_type\": 16, \"gamma\": 0.7}"), "gamma"), 1e-6f);
    }

    @Test
    public void badDataGivesNullOrThePlainFilter() {
        // Text that is not JSON gives no filter at all.
        assertNull(filter("not json"));
        // A type that is not a number, like a missing type on the next line, falls back to the
        // plain GlFilter instead of failing.
        assertSame(GlFilter.class, filter("{\"filter_type\": \"x\"}").getClass());
        assertSame(GlFilter.class, filter("{\"name\": \"no type\"}").getClass());
        // A colour with fewer than three parts.
        assertSame(GlFilter.class, filter("{\"filter_type\": 1, \"color\": \"12,34\"}").getClass());
    }

    @Test
    public void theFiltersListHasOneLabelPerGroupAndEveryItemParses() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(2131820559);
        // The "\A" delimiter makes the Scanner return the whole stream as one token.
        JSONArray groups = new JSONArray(new Scanner(in).useDelimiter("\\A").next());
        String[] labels = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.crop_aspects);
        // Each group in the raw list must have exactly one entry in the string array.
        assertEquals(labels.length, groups.length());
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            // getIdentifier returns 0 for an unknown name, and getDrawable then throws, so a group
            // icon that names no drawable fails the test.
            assertNotNull(RuntimeEnvironment.getApplication().getResources().getDrawable(
                    RuntimeEnvironment.getApplication().getResources().getIdentifier(group.getString("group-icon"),
                            "drawable", RuntimeEnvironment.getApplication().getPackageName())));
            JSONArray items = group.getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                // Each item object is turned back into JSON text and must give a non-null filter.
                assertNotNull(filter(items.getJSONObject(j).toString()));
            }
        }
    }
}
