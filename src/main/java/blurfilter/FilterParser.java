/*
 * Builds one GlFilter from a JSON object. parseFilter reads filter_type as text, parses it as an
 * integer and picks the class; the helpers read that type's settings through JsonParams, using a
 * default for any key that is missing or unreadable. parse returns null only when the text is not
 * valid JSON, while any failure inside parseFilter, such as a missing or non-numeric filter_type,
 * yields a plain GlFilter.
 */
package blurfilter;

import org.json.JSONException;
import org.json.JSONObject;

import app.filter.DualTextureFilter;
import app.filter.DuotoneFilter;
import filter.GammaFilter;
import app.filter.GlFilter;
import app.filter.HueFilter;
import app.filter.MutedFilterGroup;
import app.filter.PinkFilterGroup;
import filter.PresetFilter11;
import filter.PresetFilter14;
import filter.PresetFilter15;
import filter.PresetFilter19;
import filter.PresetFilter20;
import filter.PresetFilter22;
import filter.PresetFilter3;
import filter.PresetFilter4;
import filter.PresetFilter5;
import app.filter.TintFilter;
import app.filter.ToneFilter;
import app.filter.VibranceFilter;
import filter.VignetteFilter;

public abstract class FilterParser extends JsonParams {

    private static GlFilter parseGammaFilter(JSONObject filter) {
        GammaFilter gammaFilter = new GammaFilter();
        // Gamma, vibrance and both intensity settings default to 0.5 when missing.
        gammaFilter.setGamma((float)optDouble(filter, "gamma", (double)0.5F));
        return gammaFilter;
    }

    private static GlFilter parseHueFilter(JSONObject filter) {
        HueFilter hueFilter = new HueFilter();
        // The hue value is read in radians and stored in degrees: the default 1.0 becomes about
        // 57.3.
        float hue = (float)optDouble(filter, "hue", (double)1.0F);
        hueFilter.setHueAngle( (float)Math.toDegrees(hue));
        return (GlFilter)hueFilter;
    }

    private static GlFilter parseColorFilter(JSONObject filter) {
        float intensity = (float)optDouble(filter, "intensity", (double)0.5F);
        TintFilter tintFilter = new TintFilter();
        // color is "r,g,b" with 0 to 255 parts, each divided by 255; the default gives about 0.502
        // per channel. Fewer than three parts or spaces around a number throw, and parseFilter
        // then returns a plain GlFilter.
        String color = optString(filter, "color", "128,128,128");
        tintFilter.setTintColor((float)Integer.parseInt(color.split(",")[0]) / 255.0F, (float)Integer.parseInt(color.split(",")[1]) / 255.0F, (float)Integer.parseInt(color.split(",")[2]) / 255.0F);
        tintFilter.setIntensity(intensity);
        return (GlFilter)tintFilter;
    }

    private static GlFilter parseIntensityFilter(JSONObject filter) {
        float intensity = (float)optDouble(filter, "intensity", (double)0.5F);
        // Type 3 is PresetFilter3 set only by intensity.
        PresetFilter3 presetFilter = new PresetFilter3();
        presetFilter.setIntensity( intensity);
        return presetFilter;
    }

    private static GlFilter parseBlurFilter(JSONObject filter) {
        float intensity = (float)optDouble(filter, "intensity", (double)0.5F);
        // inputRadius becomes IntensityFilter's blur scale, defaulting to 3.5 here instead of the
        // 2.5 IntensityFilter starts with.
        float inputRadius = (float)optDouble(filter, "inputRadius", (double)3.5F);
        IntensityFilter intensityFilter = new IntensityFilter();
        intensityFilter.setIntensity(intensity);
        intensityFilter.setBlurScale(inputRadius);
        return (GlFilter)intensityFilter;
    }

    private static GlFilter parseVibranceFilter(JSONObject filter) {
        VibranceFilter vibranceFilter = new VibranceFilter();
        float vibrance = (float)optDouble(filter, "vibrance", (double)0.5F);
        vibranceFilter.setVibrance(vibrance);
        return (GlFilter)vibranceFilter;
    }

    private static GlFilter parseVignetteFilter(JSONObject filter) {
        VignetteFilter vignetteFilter = new VignetteFilter();
        // Both vignette edges default to 0.
        float start = (float)optDouble(filter, "vignetteStart", (double)0.0F);
        float end = (float)optDouble(filter, "vignetteEnd", (double)0.0F);
        vignetteFilter.setVignetteStart(start);
        vignetteFilter.setVignetteEnd(end);
        return vignetteFilter;
    }

    public static GlFilter parse(String jsonFilters) {
        try {
            JSONObject filters = new JSONObject(jsonFilters);
            return parseFilter(filters);
        } catch (JSONException e) {
            // Invalid JSON is logged and reported to the caller as null.
            e.printStackTrace();
            return null;
        }
    }

    private static GlFilter parseFilter(JSONObject filter) {
        try {
            // getString turns a numeric filter_type into text, and parseInt needs a whole number:
            // 5 and "5" work, 5.5 throws into the catch below.
            switch (Integer.parseInt(filter.getString("filter_type"))) {
                case 1:
                    return parseColorFilter(filter);
                case 2:
                    return parseBlurFilter(filter);
                case 3:
                    return parseIntensityFilter(filter);
                case 4:
                    return (GlFilter)(new PresetFilter4());
                case 5:
                    return (GlFilter)(new PresetFilter5());
                case 7:
                    return (GlFilter)(new ToneFilter());
                case 8:
                    return parseVignetteFilter(filter);
                case 9:
                    return parseHueFilter(filter);
                case 10:
                    return (GlFilter)(new DualTextureFilter(null, null));
                case 11:
                    return (GlFilter)(new PresetFilter11());
                case 12:
                    return (GlFilter)(new MutedFilterGroup());
                case 13:
                    return (GlFilter)(new PinkFilterGroup());
                case 14:
                    return (GlFilter)(new PresetFilter14());
                case 15:
                    return (GlFilter)(new PresetFilter15());
                case 16:
                    return parseGammaFilter(filter);
                case 17:
                    return parseVibranceFilter(filter);
                case 18:
                    return (GlFilter)(new DuotoneFilter());
                case 19:
                    return (GlFilter)(new PresetFilter19());
                case 20:
                    return (GlFilter)(new PresetFilter20());
                case 22:
                    return (GlFilter)(new PresetFilter22());
                // Types 6 and 21, and any number outside 1 to 22, land here and get a plain
                // GlFilter.
                default:
                    return new GlFilter();
            }
        } catch (Exception e) {
            // Any exception in a helper, such as a malformed color, also ends in a plain GlFilter,
            // so parseFilter never returns null.
            e.printStackTrace();
            return new GlFilter();
        }
    }
}
