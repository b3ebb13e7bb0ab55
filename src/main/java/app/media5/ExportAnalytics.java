/*
 * Collects export details in public fields of one shared instance and sends them to Firebase
 * Analytics as two events. Callers fill the aspect, filter and music fields before logExportStart,
 * which sends begin_export. byteSize and exportTime are filled before logExportComplete, whose
 * event name comes from the export status. Nothing here clears the fields, so earlier values stay
 * until overwritten.
 */
package app.media5;

import android.content.Context;
import android.os.Bundle;

import com.galdafen.cropvideos.activities.ExportActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase analytics helper for video export events.
 *
 *
 */
public class ExportAnalytics {

    private static ExportAnalytics instance;
    /**
     * Callers set these strings directly, and a null value goes into the bundle as it is.
     */
    public String aspectRatio, filterCategory, filterName, musicCategory, musicName, byteSize, exportTime;
    private String aspectRatioKey = "aspect_ratio";
    private String filterCategoryKey = "filter_category";
    private String filterNameKey = "filter_name";
    private String musicCategoryKey = "music_category";
    private String musicNameKey = "music_name";
    private String byteSizeKey = "byte_size";
    private String exportTimeKey = "export_time";

    public static ExportAnalytics getInstance() {
        // The whole check runs under the class lock, so concurrent first calls still create only
        // one instance.
        synchronized (ExportAnalytics.class) {
            if (instance == null) {
                instance = new ExportAnalytics();
            }
        }
        return instance;
    }

    public void logExportComplete(Context mContext, ExportActivity.ExportStatus status) {
        Bundle params = new Bundle();
        params.putString(byteSizeKey, this.byteSize);
        params.putString(exportTimeKey, this.exportTime);
        // The status constant is lower-cased into the event name: a status named SUCCESS gives
        // after_export_success.
        FirebaseAnalytics.getInstance(mContext).logEvent("after_export_" + status.name().toLowerCase(), params);
    }

    public void logExportStart(Context mContext) {
        Bundle params = new Bundle();
        params.putString(aspectRatioKey, this.aspectRatio);
        params.putString(filterCategoryKey, this.filterCategory);
        params.putString(filterNameKey, this.filterName);
        params.putString(musicCategoryKey, this.musicCategory);
        params.putString(musicNameKey, this.musicName);
        FirebaseAnalytics.getInstance(mContext).logEvent("begin_export", params);
    }
}
