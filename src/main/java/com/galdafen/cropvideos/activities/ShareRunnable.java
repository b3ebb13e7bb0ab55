/*
 * Holds a target package and a scanned URI so that ShareActivity.shareVideo can run on the UI
 * thread after a media scan finishes.
 */
package com.galdafen.cropvideos.activities;

import android.net.Uri;

class ShareRunnable implements Runnable {

    final String packageName;
    final ShareActivity activity;
    final Uri uri;

    ShareRunnable(ShareActivity activity, String packageName, Uri uri) {
        this.activity = activity;
        this.packageName = packageName;
        this.uri = uri;
    }

    @Override
    public void run() {
        activity.shareVideo(this.packageName, this.uri);
    }
}
