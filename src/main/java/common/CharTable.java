package common;

/**
 * The character table that app.gl.util.CharMapper maps encoded shader text through. The table
 * that decodes the stored shaders is not part of this source, so it is empty here: encoded
 * shaders stay encoded.
 */
public final class CharTable {
    private CharTable() {
    }

    public static String getTable() {
        return "";
    }
}
