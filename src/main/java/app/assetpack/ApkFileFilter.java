/*
 * Accepts APK file names made of the prefix, a hyphen and more: with prefix "base", "base-x.apk"
 * passes but "base.apk" fails.
 */
package app.assetpack;

import java.io.File;
import java.io.FilenameFilter;

public final class ApkFileFilter implements FilenameFilter {
    public final String prefix;

    public ApkFileFilter(String prefix){
        this.prefix = prefix;
    }
    @Override
    public final boolean accept(File file, String name) {
        return name.startsWith(prefix + "-") && name.endsWith(".apk");
    }
}
