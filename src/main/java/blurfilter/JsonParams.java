/*
 * Lookup helpers that return the caller's default, instead of throwing, when a key is missing or
 * its value cannot be read as the wanted type; FilterParser reads its settings through them.
 */
package blurfilter;

import org.json.JSONObject;

abstract class JsonParams {

    protected static double optDouble(JSONObject object, String key, double
                                      defaultValue) {
        try {
            return object.getDouble( key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    protected static String optString(JSONObject object, String key, String
                                      defaultValue) {
        try {
            return object.getString( key);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
