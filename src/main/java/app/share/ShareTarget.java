/*
 * Lists Android package names used as share targets; toString returns the stored package name, so
 * a constant prints as the package itself.
 */
package app.share;

public enum ShareTarget {

    SHARE_PACKAGE_INSTA("com.instagram.android"),
    SHARE_PACKAGE_MESSENGER("com.facebook.orca"),
    SHARE_PACKAGE_MAIL("com.google.android.gm"),
    SHARE_PACKAGE_FB("com.facebook.katana");

    private final String packageName;

    ShareTarget(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        return getPackageName();
    }

}
