/*
 * Exercises PickerActivity against the sample video library that PhoneMedia installs. launch()
 * optionally grants READ_MEDIA_VIDEO before building the activity, and the picker_key extra
 * switches the activity from opening the editor to returning the picked file as a result. The
 * video list is the RecyclerView in the window whose adapter is a MediaFileListAdapter, and titles
 * are read from that adapter's snapshot. Loading is asynchronous, so await() repeatedly idles the
 * main looper and sleeps until the titles or views match.
 */
package com.galdafen.cropvideos.activities

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.media3.MediaFileListAdapter
import bcl.media.MediaStoreObserver
import com.galdafen.cropvideos.R
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.provider.vendor.local.data.file.LocalMediaFile
import com.galdafen.droid.picker.ui.data.media.UiMediaFile
import device.PhoneMedia
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PickerActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun phone() {
        // the app keeps one media store observer; each test has a new application to observe
        MediaStoreObserver::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        PhoneMedia.installSample()
    }

    /**
     * A built but not set-up controller keeps the field non-null until launch() replaces it; the
     * settings test later pauses and resumes it.
     */
    private var controller = Robolectric.buildActivity(PickerActivity::class.java)

    private fun launch(pickerMode: Boolean = false, granted: Boolean = true): PickerActivity {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        val intent = Intent(app, PickerActivity::class.java)
        // The extra's presence switches the mode; launch() without it opens the editor on a pick.
        if (pickerMode) intent.putExtra("picker_key", "picker_value")
        controller = Robolectric.buildActivity(PickerActivity::class.java, intent).setup()
        return controller.get()
    }

    private fun await(what: String, condition: () -> Boolean) {
        // Up to 300 rounds of idling plus a 10 ms sleep, about 3 seconds of real sleep, before
        // failing with a message that names what was awaited.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun <T : View> find(view: View, type: Class<T>, test: (T) -> Boolean = { true }): T? {
        // Pre-order depth-first search: the view is checked before its children, the first match
        // in child order wins, and null means nothing matched.
        if (type.isInstance(view) && test(type.cast(view)!!)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, test)?.let { return it }
        return null
    }

    /**
     * Null while no MediaFileListAdapter is attached, e.g. on the permission prompt.
     */
    private fun list(activity: Activity): RecyclerView? =
        find(activity.window.decorView, RecyclerView::class.java) { it.adapter is MediaFileListAdapter }

    private fun titles(activity: Activity): List<String> {
        // An empty list stands for "no list yet", so awaitVideos keeps waiting instead of failing.
        val adapter = list(activity)?.adapter as? MediaFileListAdapter ?: return emptyList()
        // Every snapshot item must be a UiMediaFile.Content wrapping a LocalMediaFile, otherwise
        // the casts throw.
        return adapter.snapshot().map { ((it as UiMediaFile.Content).media as LocalMediaFile).title }
    }

    private fun awaitVideos(activity: Activity, titles: List<String>) =
        await("the videos $titles") { titles(activity) == titles }

    private fun tap(activity: Activity, title: String) {
        val recycler = list(activity)!!
        // A title missing from the list gives −1, for which no view holder exists, so the wait
        // below times out.
        val position = titles(activity).indexOf(title)
        // A holder exists only once the item is laid out.
        await("the item $title laid out") { recycler.findViewHolderForAdapterPosition(position) != null }
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The sample library in its default order; the preference test expects exactly the reverse.
     */
    private val newestFirst = listOf("beach_3s", "city_walk", "portrait_talk", "concert")

    @Test
    fun listsTheVideosInThePreferredOrder() {
        val activity = launch()
        awaitVideos(activity, newestFirst)
        // commit() writes the preference synchronously; the open list must re-sort without a
        // relaunch.
        app.getSharedPreferences("video_editing_prefs", 0).edit().putString("view_gallery_option", "Oldest First").commit()
        awaitVideos(activity, newestFirst.reversed())
    }

    @Test
    fun aVideoOfFiveSecondsOrMoreOpensTheEditor() {
        val activity = launch()
        awaitVideos(activity, newestFirst)
        tap(activity, "city_walk")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The editor receives the content URI of city_walk.mp4 as a string in the "path" extra,
        // and the picker finishes.
        assertEquals(PhoneMedia.uriOf("city_walk.mp4").toString(), started.getStringExtra("path"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aShorterVideoShowsTheMinimumLengthDialog() {
        val activity = launch()
        awaitVideos(activity, newestFirst)
        tap(activity, "beach_3s")
        // beach_3s is under five seconds, so no activity starts and a dialog shows the
        // minimum-length note.
        assertNull(shadowOf(activity).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertNotNull(find(dialog.window!!.decorView, android.widget.TextView::class.java) {
            it.text.toString() == app.getString(R.string.minimum_5_sec_video_allowed_note)
        })
        // its button: the string the code names by number
        assertNotNull(find(dialog.window!!.decorView, android.widget.TextView::class.java) { it.text.toString() == "Ok" })
    }

    @Test
    fun pickerModeReturnsThePickedFile() {
        val activity = launch(pickerMode = true)
        awaitVideos(activity, newestFirst)
        tap(activity, "portrait_talk")
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        @Suppress("DEPRECATION")
        val files = shadowOf(activity).resultIntent.getParcelableArrayListExtra<MediaFile>("MEDIA_FILES")!!
        assertEquals(PhoneMedia.uriOf("portrait_talk.mp4"), files.single().uri)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutThePermissionThePromptAsksAndAfterARefusalOffersTheSettings() {
        val activity = launch(granted = false)
        // The prompt counts as shown once a visible continueButton exists; the list is still empty
        // then.
        await("the permission prompt") { find(activity.window.decorView, View::class.java) { it.id == R.id.continueButton && it.isShown } != null }
        assertTrue(titles(activity).isEmpty())
        find(activity.window.decorView, View::class.java) { it.id == R.id.continueButton }!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.READ_MEDIA_VIDEO in request.requestedPermissions)
        // refused: the dialog offers the app's settings
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { -1 })
        shadowOf(Looper.getMainLooper()).idle()
        val settings = ShadowDialog.getLatestDialog()
        assertTrue(settings.isShowing)
        settings.findViewById<View>(R.id.ok_btn).performClick()
        // The dialog's ok_btn opens the app's details page in the system settings.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // allowed in the settings: back on the screen, the list loads
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        // Resuming after the grant re-checks the permission, and the list then loads in its
        // default order.
        controller.pause().resume()
        awaitVideos(activity, newestFirst)
    }

    @Test
    fun headerButtonsOpenTheirScreensAndNoAdShows() {
        val activity = launch()
        awaitVideos(activity, newestFirst)
        activity.findViewById<View>(R.id.headerSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.headerPremium).performClick()
        val premium = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PurchasedActivity::class.java.name, premium.intent.component!!.className)
        // The premium screen is started for a result with request code 123, while the camera
        // button opens it with a plain start.
        assertEquals(123, premium.requestCode)
        activity.findViewById<View>(R.id.pickerCameraBtn).performClick()
        assertEquals(PurchasedActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        shadowOf(Looper.getMainLooper()).idle()
        // No view has been added to the ad container after the looper idles.
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.adContainer).childCount)
    }

    @Test
    fun aNewVideoInTheMediaStoreRefreshesTheList() {
        val activity = launch()
        awaitVideos(activity, newestFirst)
        val file = File(android.os.Environment.getExternalStorageDirectory(), "Movies/holiday.mp4")
        // A copy of city_walk under a new name in the Movies folder of external storage.
        PhoneMedia.SAMPLE.resolve("city_walk.mp4").copyTo(file)
        // The inserted row has an 8000 ms duration; the open list must pick up the insert on its
        // own and show holiday first.
        app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, file.path)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.SIZE, file.length())
            put(MediaStore.Video.Media.DURATION, 8000)
        })
        awaitVideos(activity, listOf("holiday") + newestFirst)
    }
}
