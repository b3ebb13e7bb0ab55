/*
 * Downloads an HTTP URL into a content URI and exposes whether the device has internet as
 * LiveData. One instance per process holds a lazily built OkHttpClient and a lazily registered
 * network callback. download forwards to downloadFromUrl, which runs on the IO context, executes
 * the request synchronously and copies the body to the destination in 8 KiB chunks. Size and
 * throttled progress callbacks run on the main dispatcher. Exceptions caught along the way come
 * back as Status.Failed, and success returns the destination URI.
 */
package app.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.network.isNetworkConnected
import bcl.util.nullIfBlank
import bcl.util.withIoContext
import bcl.util.withMainContext
import app.network.NetworkStateCallback
import com.galdafen.droid.common.network.data.Progress
import com.galdafen.droid.common.network.data.Status
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class FileDownloader private constructor(val appContext: Context) {

    companion object {
        @Volatile
        private var instance: FileDownloader? = null

        fun getInstance(context: Context): FileDownloader {
            // Returns the cached instance when set; otherwise it builds one under a class-level
            // lock and stores it.
            return instance ?: synchronized(FileDownloader::class) {
                FileDownloader(context.applicationContext)
                    .also { instance = it }
            }
        }
    }

    /**
     * Resolved on first use and throws IllegalStateException there if the platform has no
     * ConnectivityManager.
     */
    private val connectivityManager: ConnectivityManager by lazy {
        ContextCompat.getSystemService(appContext, ConnectivityManager::class.java) ?: throw IllegalStateException(
            "No ConnectivityManager found!"
        )
    }

    /**
     * OkHttp's callTimeout bounds the whole call, including reading the body, so a download
     * running past five minutes fails with an exception that downloadFromUrl catches.
     */
    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(
            3,
            TimeUnit.MINUTES
        ).readTimeout(
            3,
            TimeUnit.MINUTES
        ).writeTimeout(
            5,
            TimeUnit.MINUTES
        ).callTimeout(
            5,
            TimeUnit.MINUTES
        ).build()
    }

    /**
     * The first access seeds the value with the current connectivity and registers a callback for
     * networks with the INTERNET capability, which then updates this LiveData.
     */
    val networkAvailable: LiveData<Boolean> by lazy {
        MutableLiveData(connectivityManager.isNetworkConnected()).also {
            connectivityManager.requestNetwork(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                NetworkStateCallback(it)
            )
        }
    }

    /**
     * Reads false while the LiveData value is still null.
     */
    val isNetworkAvailable: Boolean
        get() = networkAvailable.value ?: false

    suspend fun download(
        url: Uri,
        destinationUri: Uri,
        interval: Long = 1000,
        onFileSizeAvailable: (content: Long) -> Unit = {},
        onProgressUpdate: (content: Progress) -> Unit = {},
    ): Status {
        return downloadFromUrl(
            url = url.toString(),
            destinationUri = destinationUri,
            interval = interval,
            onFileSizeAvailable = onFileSizeAvailable,
            onProgressUpdate = onProgressUpdate
        )
    }

    suspend fun downloadFromUrl(
        url: String,
        destinationUri: Uri,
        interval: Long,
        onFileSizeAvailable: (content: Long) -> Unit,
        onProgressUpdate: (content: Progress) -> Unit,
    ): Status = withIoContext {
        // A blank URL fails here, before any request is made.
        val downloadUrl = url.nullIfBlank()?.toString()
            ?: return@withIoContext Status.Failed(RuntimeException("No valid web url found!"))
        // Holds the byte count at the last progress report, so the final report after the loop is
        // skipped when it would repeat that count.
        var previousWritten = 0L
        var lastUpdate = 0L
        // Stays null on the success path; any failure inside the stream blocks sets it instead of
        // returning.
        var result: Status? = null
        // execute blocks the thread, which is acceptable because this runs in the IO context.
        val request = try {
            httpClient.newCall(
                Request.Builder().url(downloadUrl).build()
            ).execute()
        } catch (e: Exception) {
            return@withIoContext Status.Failed(e)
        }
        try {
            request.use { response ->
                if (response.code != 200)
                    return@withIoContext Status.Failed(RuntimeException("Http Status Code: ${response.code}"))
                val body =
                    response.body ?: return@withIoContext Status.Failed(
                        RuntimeException("No valid response found from server: ${response.message}")
                    )
                body.use {
                    // contentLength is -1 when the server sends no length, and that value is
                    // passed unchanged to the callback and to Progress.
                    val totalSize = body.contentLength()
                    onFileSizeAvailable(totalSize)
                    var totalWritten = 0L
                    body.byteStream().buffered().use { inputStream ->
                        appContext.contentResolver.openOutputStream(destinationUri)?.buffered()
                            ?.use { outputStream ->
                                try {
                                    val buffer = ByteArray(8192)
                                    var read = inputStream.read(buffer)
                                    while (read >= 0) {
                                        // Cancellation is checked once per chunk, so a cancelled
                                        // download stops after at most one more 8 KiB write.
                                        if (!isActive) {
                                            // Cancelled: skip the final progress update and the flush
                                            result = Status.Failed(RuntimeException("Coroutine canceled!"))
                                            // Leaves only the output use block, which closes both
                                            // streams and lets result carry the failure to the
                                            // end.
                                            return@use
                                        }
                                        outputStream.write(buffer, 0, read)
                                        totalWritten += read
                                        read = inputStream.read(buffer)
                                        (System.currentTimeMillis().also {
                                            if (it - lastUpdate < interval) return@also
                                            withContext(Dispatchers.Main) {
                                                onProgressUpdate(
                                                    Progress(
                                                        totalBytes = totalSize,
                                                        downloadedBytes = totalWritten
                                                    )
                                                )
                                            }
                                            previousWritten = totalWritten
                                            lastUpdate = it
                                        })
                                    }
                                    // If the last report was at 16384 of 20000 bytes, this posts
                                    // 20000. With an unknown size of -1, this report is always
                                    // posted.
                                    if (previousWritten != totalSize)
                                        withMainContext {
                                            onProgressUpdate(Progress(totalBytes = totalSize, downloadedBytes = totalWritten))
                                        }
                                    // Reached only when the loop ends at end of stream; a
                                    // cancelled download returns before this flush.
                                    outputStream.flush()
                                } catch (e: Exception) {
                                    result = Status.Failed(e)
                                }
                            }
                            ?: return@withIoContext Status.Failed(RuntimeException("Can not open output stream for: $destinationUri"))
                    }
                }
            }
        } catch (e: Exception) {
            result = Status.Failed(e)
        }
        // A null result means no step failed, so the destination URI is returned as success.
        result ?: Status.Success(destinationUri)
    }
}
