/*
 * Opens the share screen on a sample video saved on the shadowed phone and walks one non-buyer
 * session through it. The session covers preview playback, a share target whose app is missing,
 * one that is installed, the plain share sheet, the info toast and the purchase link. Every click
 * is followed by a 600 ms idle so the half-second click guard is past before the next click.
 * Shared intents arrive wrapped in a chooser, which sent() unwraps.
 */
package com.galdafen.cropvideos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import com.galdafen.cropvideos.R;

import app.media5.AppPreferences;
import device.PhoneMedia;
import device.PhoneScanner;

/** The share screen as the export screen opens it, for a non-buyer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneScanner.class)
public class ShareActivityTest {

    /**
     * Set by the test before any helper that reads it is called.
     */
    private ShareActivity activity;

    private void click(int id) {
        activity.findViewById(id).performClick();
        // the buttons take one click each half second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private Intent sent() {
        // Takes the next started intent, requires it to be a chooser and returns the share intent
        // carried inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void previewsAndSharesTheSavedVideo() {
        PhoneMedia.installSample();
        Context context = RuntimeEnvironment.getApplication();
        Uri saved = PhoneMedia.uriOf("city_walk.mp4");
        // The saved video's content uri is passed as a string in the path extra.
        activity = Robolectric.buildActivity(ShareActivity.class, new Intent(context, ShareActivity.class).putExtra("path", saved.toString()))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // each opening counts one finished export (the editor's free-export count)
        assertEquals(1, new AppPreferences(context).getExportCount());
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.vv));
        // The preview plays the same uri the screen was opened with.
        assertEquals(saved.toString(), video.getVideoURIString());

        // The play button toggles: the first click starts playback and the second pauses it.
        click(R.id.play_button);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        click(R.id.play_button);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());

        // Facebook is not installed: the store page is offered
        click(R.id.image_facebook);
        // With the package missing the screen shows an install dialog. Its install button opens
        // the store page for that package.
        Dialog install = ShadowDialog.getLatestDialog();
        assertEquals("Facebook is not Installed on your Device.", ((TextView) install.findViewById(R.id.tv_dialog_title)).getText().toString());
        install.findViewById(R.id.btn_install).performClick();
        assertEquals(Uri.parse("market://details?id=com.facebook.katana"), shadowOf(activity).getNextStartedActivity().getData());

        // Registering the package with the shadow package manager makes the screen share straight
        // to it. The send intent names that package and streams the video from the media store.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(context.getPackageManager()).installPackage(instagram);
        click(R.id.image_insta);
        Intent send = sent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().startsWith("content://media/external/"));

        // Direct share sends an intent with no package, which leaves the target to the user.
        click(R.id.btn_direct_share);
        assertEquals(null, sent().getPackage());

        click(R.id.info_image);
        assertEquals(activity.getString(R.string.share_screen_scanning_text), ShadowToast.getTextOfLatestToast());

        // The purchase label opens the purchase screen even from the share screen.
        click(R.id.purchase_label);
        assertEquals(PurchasedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
