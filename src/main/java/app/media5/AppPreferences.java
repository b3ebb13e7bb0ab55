package app.media5;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The app's settings, kept in the shared preferences file "video_editing_prefs". A value that
 * callers read under several names is stored under one key.
 */
public class AppPreferences {

    public static final String FILE_NAME = "video_editing_prefs";
    /** The picker's sort order; the first settings tab shows and writes it. */
    public static final String KEY_SORT_ORDER = "view_gallery_option";
    public static final String SORT_NEWEST_FIRST = "Newest First";

    private static final String KEY_ONBOARDING_SHOWN = "onboarding_shown";
    private static final String KEY_FIRST_RUN_STATE = "first_run_state";
    private static final String KEY_UPGRADE_STATE = "upgrade_state";
    private static final String KEY_SAVED_VERSION_CODE = "saved_version_code";
    private static final String KEY_SAVED_PATH = "saved_path";
    private static final String KEY_SECOND_TAB = "second_tab";
    private static final String KEY_LAST_VIDEO_URI = "last_video_uri";
    private static final String KEY_SHOW_CAPTURE_DIALOG = "show_capture_dialog";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_SUBSCRIPTION = "subscription";
    private static final String KEY_SUBTITLE = "subtitle";

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public boolean isOnboardingComplete() {
        return preferences.getBoolean(KEY_ONBOARDING_SHOWN, false);
    }

    public void setOnBoardingShown(boolean shown) {
        preferences.edit().putBoolean(KEY_ONBOARDING_SHOWN, shown).apply();
    }

    public int getFirstRunState() {
        return preferences.getInt(KEY_FIRST_RUN_STATE, 0);
    }

    public void setFirstRunState(int state) {
        preferences.edit().putInt(KEY_FIRST_RUN_STATE, state).apply();
    }

    public int getUpgradeState() {
        return preferences.getInt(KEY_UPGRADE_STATE, 0);
    }

    public void setUpgradeState(int state) {
        preferences.edit().putInt(KEY_UPGRADE_STATE, state).apply();
    }

    public long getSavedVersionCode() {
        return preferences.getLong(KEY_SAVED_VERSION_CODE, 0L);
    }

    public void setSavedVersionCode(long versionCode) {
        preferences.edit().putLong(KEY_SAVED_VERSION_CODE, versionCode).apply();
    }

    public String getSavedPath() {
        return preferences.getString(KEY_SAVED_PATH, "");
    }

    public void setSavedPath(String path) {
        preferences.edit().putString(KEY_SAVED_PATH, path).apply();
    }
    public String getSortOrder() {
        return preferences.getString(KEY_SORT_ORDER, SORT_NEWEST_FIRST);
    }

    public String getFirstTab() {
        return getSortOrder();
    }

    public void saveFirstTab(String sortOrder) {
        preferences.edit().putString(KEY_SORT_ORDER, sortOrder).apply();
    }

    public String getSecondTab() {
        return preferences.getString(KEY_SECOND_TAB, "");
    }

    public void saveSecondTab(String value) {
        preferences.edit().putString(KEY_SECOND_TAB, value).apply();
    }

    /** The last opened video, read back when a screen finds the edit session without a source. */
    public void setLastVideoPath(Uri uri) {
        preferences.edit().putString(KEY_LAST_VIDEO_URI, uri == null ? "" : uri.toString()).apply();
    }

    public Uri getLastVideoUri() {
        return Uri.parse(preferences.getString(KEY_LAST_VIDEO_URI, ""));
    }

    public Uri getSavedUri() {
        return getLastVideoUri();
    }

    public Uri getSavedVideoUri() {
        return getLastVideoUri();
    }

    /** "true" or "false" as text: whether a capture asks for confirmation first. */
    public String getShowCaptureDialog() {
        return preferences.getString(KEY_SHOW_CAPTURE_DIALOG, "true");
    }

    public void setShowCaptureDialog(String show) {
        preferences.edit().putString(KEY_SHOW_CAPTURE_DIALOG, show).apply();
    }

    public int getLaunchCount() {
        return preferences.getInt(KEY_LAUNCH_COUNT, 0);
    }

    public void setLaunchCount(int count) {
        preferences.edit().putInt(KEY_LAUNCH_COUNT, count).apply();
    }

    /** The share screen counts its launches, one per finished export: the free-export count. */
    public int getExportCount() {
        return preferences.getInt(KEY_LAUNCH_COUNT, 0);
    }

    public String getSavedSubtitle() {
        return preferences.getString(KEY_SUBTITLE, "");
    }

    public String getSubscription() {
        return preferences.getString(KEY_SUBSCRIPTION, "");
    }

    public void saveSubscription(String sku) {
        preferences.edit().putString(KEY_SUBSCRIPTION, sku).apply();
    }
}
