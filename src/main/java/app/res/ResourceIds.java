/*
 * Holds one compile-time int constant named viewId, which the compiler inlines at each use.
 */
package app.res;

public abstract class ResourceIds {
    public static final int viewId = 2131362018;
}
