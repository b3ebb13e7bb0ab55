/*
 * Context extensions for reading the app label, resolving colours and drawables, formatting
 * durations, checking permissions and network state, opening the app's settings screen, and
 * running the media scanner as a suspending call. Duration formatting produces either
 * plural-resource text or a clock-style string. Media scanning gathers the scanner's per-file
 * callbacks into one map and returns it after the last requested path has reported.
 */
package app.androidext

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import app.download.FileDownloader
import com.galdafen.droid.common.permission.data.Permission
import com.galdafen.droid.common.permission.data.PermissionResult
import java.io.File
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import mediascan.MediaScannerRequest
import com.galdafen.cropvideos.R
import com.galdafen.droid.common.startup.StartupInitializationProvider

/**
 * Returns the human-readable app name, or "" if it cannot be determined.
 */
val Context.appName: String
    get() {
        // Result unused
        appNameOrUnknown
        // Without application info the name is an empty string, whereas appNameOrUnknown falls
        // back to "Unknown".
        val info = applicationInfo ?: return ""
        val labelRes = info.labelRes
        // A labelRes of 0 means there is no string resource, so the plain nonLocalizedLabel is
        // used instead.
        return if (labelRes == 0) info.nonLocalizedLabel.toString() else getString(labelRes)
    }
val Context.application: Application
    get() = applicationContext as Application

/**
 * The application context, as StartupInitializationProvider stored it when the app started.
 */
fun getAppContext(): Context = StartupInitializationProvider.requireApplication()
val Context.appNameOrUnknown: String
    get() {
        val info = applicationInfo
        val labelRes = info?.labelRes ?: 0
        return (if (labelRes == 0) info?.nonLocalizedLabel?.toString() else getString(
            labelRes
        )) ?: "Unknown"
    }

fun Context.colorCompat(@ColorRes res: Int): Int = ContextCompat.getColor(this, res)

fun Context.drawableCompat(@DrawableRes res: Int): Drawable? =
    ContextCompat.getDrawable(this, res)

// Layout inflater shorthand
fun Context.inflater(): LayoutInflater = LayoutInflater.from(this)

@SuppressLint("DefaultLocale")
fun Context.formatDuration(milliseconds: Number, inWords: Boolean = false): String {
    val ms = milliseconds.toDouble()
    // Negative durations are shown as a single dash in both modes.
    if (ms < 0) return "-"

    // Local helper: the count is used both to select the plural form and as its format argument.
    fun String(arg: Int, text: Int) = resources.getQuantityString(text, arg, arg)

    // Human readable output
    if (inWords) {
        // Each step divides by the next unit and stops at the first unit under its limit; 90000 ms
        // gives 90 seconds, then 1.5 minutes, so R.plurals.minutes is used with 1.
        val seconds = ms / 1000
        if (seconds < 60) return String(seconds.toInt(), R.plurals.seconds)

        val minutes = seconds / 60
        if (minutes < 60) return String(minutes.toInt(), R.plurals.minutes)

        val hours = minutes / 60
        if (hours < 24) return String(hours.toInt(), R.plurals.hours)

        val days = hours / 24
        if (days < 7) return String(days.toInt(), R.plurals.days)

        val weeks = days / 7
        return String(weeks.toInt(), R.plurals.weeks)
    }

    // Machine/standard output
    val minutesTotal = (ms / 1000 / 60).toInt()
    // For example, 3725000 ms gives minutesTotal 62 and seconds 5, which becomes hours 1, minutes
    // 2 and "01:02:05"; 75000 ms stays under an hour and gives "01:15".
    val seconds = (ms / 1000 % 60).toInt()

    if (minutesTotal < 60) {
        return String.format(Locale.getDefault(), "%02d:%02d", minutesTotal, seconds)
    }

    val hours = (minutesTotal.toDouble() / 60).toInt()
    val minutes = minutesTotal % 60
    return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
}

fun Context.checkPermission(permission: Permission): PermissionResult =
    PermissionResult.resolveResult(this, permission)

/**
 * Duplicates are dropped by toSet, so the result can be shorter than the input; the order follows
 * each permission's first occurrence.
 */
fun Context.checkPermissions(permissions: Collection<Permission>): List<PermissionResult> =
    permissions.toSet().map {
        checkPermission(it)
    }

val Context.isNetworkAvailable: Boolean
    get() = FileDownloader.getInstance(this).isNetworkAvailable

// Permissions
fun Context.checkPermissionStates(permissions: Collection<String>): Map<String, Boolean> =
    permissions.toSet().associateWithTo(HashMap<String, Boolean>()) { (isPermissionGranted(it)) }

fun Context.isPermissionGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

fun Context.openAppSettings(packageName: String = this.packageName) {
    // Open the app's details screen in the system settings
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).run {
        data = Uri.fromParts("package", packageName, null)
        startActivity(this)
    }
}

// Media/scanning
/**
 * Scans the files of [request] with the media scanner and returns the content [Uri]
 * reported for each scanned file.
 */

suspend fun Context.scanMediaFiles(request: MediaScannerRequest): Map<File, Uri?> =
    suspendCoroutine { continuation ->
        val fileMap = request.fileMap.keys.associateBy { it.path }.toMutableMap()
        val paths = fileMap.keys.toTypedArray()
        val mimes = request.fileMap.values.toTypedArray()
        val result = HashMap<File, Uri?>()
        // With no paths the scanner would never call back, so the empty map is returned at once.
        if (paths.isEmpty()) {
            continuation.resume(result)
            return@suspendCoroutine
        }

        // The callback runs once per scanned path; each reported path is removed from fileMap and,
        // if it was requested, its Uri (possibly null) is recorded.
        MediaScannerConnection.scanFile(applicationContext, paths, mimes) { path, uri ->
            val file = fileMap.remove(path)
            if (file != null) {
                result[file] = uri
            }
            // Resuming only when fileMap is empty means the continuation resumes a single time,
            // after the last path reports; resuming twice would throw.
            if (fileMap.isEmpty()) {
                continuation.resume(result)
            }
        }
    }

suspend fun Context.scanMedia(request: (MediaScannerRequest.Builder).() -> Unit) =
    scanMediaFiles(MediaScannerRequest.Builder().apply(request).build())
