/*
 * Static helpers returning a ValueBase: an IntValue holding a constant, or a UriValue built from
 * context and uri.
 */
package app.value;

import android.content.Context;
import android.net.Uri;

public abstract class ValueFactory {
    public static ValueBase createConstant(int constant) {
        return new IntValue(constant);
    }

    public static ValueBase createFromUri(Context context, Uri uri) {
        return new UriValue(context, uri);
    }
}
