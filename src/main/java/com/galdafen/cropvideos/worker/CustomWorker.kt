/*
 * Runs a video export as a WorkManager coroutine job and publishes its progress and result. doWork
 * reads fps, quality and a caller id from the input data. exportVideo then suspends until the
 * exporter's listener reports completion, error or cancellation, and the Uri it resumes with
 * becomes the output data. While the export runs, progress goes both to WorkManager and to an
 * ongoing notification. The companion object observes the unique work named "CustomWorker" for as
 * long as the process lives and forwards its WorkInfo into one shared LiveData.
 */
package com.galdafen.cropvideos.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.androidext.getAppContext
import app.androidext.mainHandler
import com.galdafen.cropvideos.R
import com.galdafen.cropvideos.activities.ExportActivity
import callbacks.ExportListener
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import media.AudioExporter
import media.SizeCalculator
import video.Rotation
import app.media5.VideoEditSession

class CustomWorker(context: Context, workerParameters: WorkerParameters) : CoroutineWorker(context, workerParameters) {

    /**
     * Assigned only inside createNotificationBuilder, so it stays null until the first progress
     * update or completion builds a notification; onError and onCancel then cancel nothing.
     */
    private var notificationManager: NotificationManager? = null

    companion object{

        init {
            // Posted to the main thread because observeForever must run there; this happens once,
            // when the companion object is first loaded.
            mainHandler().post( ::observeUniqueWork )
        }

        // live data holder
        private val liveDataHolder = lazy(LiveDataFactory())

        // get live data of the worker
        fun getWorkInfoLiveData(): LiveData<WorkInfo> {

            // The lazy holder creates one MutableLiveData through LiveDataFactory on first access
            // and returns that same instance afterwards; WorkInfoForwarder casts it back in order
            // to write to it.
            return liveDataHolder.value
        }

        // api to observe unique work
        private fun observeUniqueWork() {

            // get control of work manager
            val workManager: WorkManager = WorkManager.getInstance(getAppContext())

            // get live data for work info
            val liveDataInfo: LiveData<List<WorkInfo>> = workManager.getWorkInfosForUniqueWorkLiveData("CustomWorker")

            // observe live data for info result
            liveDataInfo.observeForever(ObserverWrapper(WorkInfoForwarder()))
        }

        fun cancelExport() {
            // Uses the same unique name that observeUniqueWork watches. The running worker notices
            // isStopped only at its next progress callback.
            WorkManager.getInstance(getAppContext()).cancelUniqueWork("CustomWorker")
        }

    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "ExportingServiceChannel"
            val channel = NotificationChannel(
                channelId,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager: NotificationManager = applicationContext.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    override suspend fun doWork(): Result {

        // A missing key falls back to a default: 24 fps, quality id 1, or an empty id.
        val fps: Int = inputData.getInt("fpsValue", 24)
        val customWorkId: String = inputData.getString("custom_work_id") ?: ""
        val quality: Int = inputData.getInt("exportQualityId", 1)

        val uri = exportVideo(fps, quality, customWorkId)

        // A null Uri stands for both an error and a cancellation, so both end as a failure with no
        // output. On success the id is echoed back so observers can match the result to their
        // request.
        return if (uri != null) {
            val outputData = Data.Builder()
                .putString("video_uri", uri.toString())
                .putString("custom_work_id", customWorkId)
                .build()
            Result.success(outputData)
        } else {
            Result.failure()
        }
    }

    /**
     * The coroutine stays suspended until one of the listener's terminal callbacks resumes it.
     */
    suspend fun exportVideo(fps: Int, exportQualityId: Int, customWorkId: String): Uri? = suspendCoroutine {continuation ->

        val session = VideoEditSession.getInstance()

        // For example, a 1080 by 1920 crop gives 0.5625.
        val aspectRatio = session.cropWidth.toFloat() / session.cropHeight

        // A quarter turn swaps the output's width and height, so the ratio is inverted; 0.5625
        // becomes about 1.78.
        val finalRatio = if (session.rotation == Rotation.ROTATION_90.rotation.toFloat() || session.rotation == Rotation.ROTATION_270.rotation.toFloat()) {
            1 / aspectRatio
        } else {
            aspectRatio
        }

        val exporter = AudioExporter.AudioExporterBuilder.forContext(applicationContext)
            .setFps(fps)
            .setOutputSize(SizeCalculator.createSize(finalRatio, exportQualityId))
            .build()

        exporter.setListener(object : ExportListener {
            override fun onProgress(progress: Double) {

                // If work is cancelled, cancel the export, and remove the notification

                if (isStopped) {
                    // This is the only place that checks isStopped, so cancellation takes effect
                    // at the exporter's next progress report.
                    exporter.cancel()
                    notificationManager?.cancel(100)
                } else {

                    // send progress
                    val progressData = Data.Builder()
                        .putDouble("export_progress", progress)
                        .putString("custom_work_id", customWorkId)
                        .build()

                    // update notification, progress mapped from 0..1 to 0..100
                    val notificationBuilder = createNotificationBuilder().setProgress(100, ((progress - 0.0) * (100.0 - 0.0) / 1.0 + 0.0).toInt(), false)
                    // Progress 0.42 maps to 42 on the 0 to 100 bar. Reusing id 100 makes each
                    // update replace the previous one. The field is non-null here because
                    // createNotificationBuilder has just set it.
                    notificationManager!!.notify(100, notificationBuilder.build())
                    // This makes the progress visible to observers of WorkInfo.progress.
                    setProgressAsync(progressData)
                }
            }

            override fun onComplete(uri: Uri?) {

                // Create a notification builder
                val notificationBuilder = createNotificationBuilder().apply {
                    setContentTitle("Video Crop")
                    setContentText("Your video is ready.")
                    setSmallIcon(R.mipmap.ic_launcher)
                    setOngoing(false)
                }

                // RESUMED means an activity of the app is in front. In that case the ongoing
                // notification is only removed; otherwise it is replaced by a dismissible "ready"
                // notice.
                val isInForeground = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

                if(isInForeground) {
                    notificationManager?.cancel(100)
                } else {
                    notificationManager?.cancel(100)
                    notificationManager?.notify(100, notificationBuilder.build())
                }

                // The uri may itself be null, and doWork then reports failure.
                continuation.resume(uri)
            }

            override fun onError(message: String?) {
                notificationManager?.cancel(100)
                // The message is dropped; the caller sees only a failed result.
                continuation.resume(null)
            }

            override fun onCancel() {
                notificationManager?.cancel(100)
                continuation.resume(null)
            }

        })

        exporter.start()

    }

    // create the export notification builder
    fun createNotificationBuilder(): NotificationCompat.Builder {

        val exportActivityIntent = Intent(applicationContext,
            ExportActivity::class.java).apply { flags = (Intent.FLAG_ACTIVITY_NEW_TASK) }

        createNotificationChannel()

        // Tapping the notification opens ExportActivity. Request code 0 means every call gets the
        // same PendingIntent.
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, exportActivityIntent, PendingIntent.FLAG_IMMUTABLE)!!

        // This reassigns the shared field each time a builder is created, and progress updates
        // depend on that.
        notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        return NotificationCompat.Builder(applicationContext, "ExportingServiceChannel")
            .setContentTitle("Exporting videos")
            .setSmallIcon(R.drawable.ic_undo)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOngoing(true)
    }

}
