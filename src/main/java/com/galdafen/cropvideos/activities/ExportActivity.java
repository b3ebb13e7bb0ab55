/*
 * Runs one video export as background work and closes when that work ends. onCreate either
 * restores the followed work id after recreation or, on a fresh launch carrying export extras,
 * enqueues a new request. It then observes the worker's live state. onWorkInfo drops updates for
 * other work, draws progress while the work runs and hands each final state to finishExport.
 * finishExport records timing and file size for analytics, then chooses between the share screen
 * and a cancelled result.
 */
package com.galdafen.cropvideos.activities;

import R.AppBaseActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.worker.CustomWorker;

import java.io.File;
import java.util.UUID;

import app.media.FrameRate;
import app.media.MediaUtils;
import app.media4.MediaStoreHelper;
import app.media5.ExportAnalytics;

/**
 * The export screen. Started by the editor with the chosen frame rate and quality, it runs
 * CustomWorker as the unique work "CustomWorker" and shows its progress with a cancel (back also
 * cancels). A finished export opens ShareActivity with the saved video ("path"); a failed or
 * cancelled one returns RESULT_CANCELED with its status ("failed" or "canceled"). Opened from the
 * worker's notification (no extras), it follows the export that is running.
 */
public class ExportActivity extends AppBaseActivity {

    public enum ExportStatus {
        DONE, FAILED, CANCELED
    }

    /**
     * Its defaults match the fallbacks startExport reads, and both use the same extra keys
     * "fpsValue" and "exportQualityId".
     */
    public static class ExportIntentBuilder {
        private int fps = FrameRate.fromId(MediaUtils.DEFAULT_FPS).getFps();
        private int qualityId = MediaUtils.DEFAULT_QUALITY;

        public ExportIntentBuilder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public ExportIntentBuilder setQualityId(int qualityId) {
            this.qualityId = qualityId;
            return this;
        }

        public Intent createIntent(Activity activity) {
            Intent intent = new Intent(activity, ExportActivity.class);
            intent.putExtra("fpsValue", fps);
            intent.putExtra("exportQualityId", qualityId);
            return intent;
        }
    }

    private ProgressBar progressBar;
    private TextView percentView;
    /** The export this screen follows; null follows whichever runs. */
    private UUID workId;
    /**
     * This is set per instance, so after recreation the measured export time counts only from the
     * new instance.
     */
    private final long startTime = SystemClock.elapsedRealtime();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        progressBar = findViewById(R.id.export_progress_bar);
        percentView = findViewById(R.id.export_percent);
        findViewById(R.id.cancel_button).setOnClickListener(v -> CustomWorker.Companion.cancelExport());

        // Saved state is checked first, so a recreated screen never enqueues a second export.
        // Under REPLACE, a second export would cancel the running one.
        if (savedInstanceState != null) {
            workId = (UUID) savedInstanceState.getSerializable("work_id");
        } else if (getIntent().hasExtra("fpsValue")) {
            startExport();
        }
        // The observer is attached after workId is settled, so the filter in onWorkInfo applies
        // from the first update.
        CustomWorker.Companion.getWorkInfoLiveData().observe(this, this::onWorkInfo);
    }

    private void startExport() {
        Data input = new Data.Builder()
                .putInt("fpsValue", getIntent().getIntExtra("fpsValue", 24))
                .putInt("exportQualityId", getIntent().getIntExtra("exportQualityId", 1))
                .putString("custom_work_id", UUID.randomUUID().toString())
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CustomWorker.class).setInputData(input).build();
        // The request's own id is kept, so only updates from this exact request pass the check in
        // onWorkInfo.
        workId = request.getId();
        // REPLACE cancels any earlier export still queued or running under the same unique name.
        WorkManager.getInstance(this).enqueueUniqueWork("CustomWorker", ExistingWorkPolicy.REPLACE, request);
    }

    private void onWorkInfo(WorkInfo info) {
        // A null workId, as on a launch from the notification, accepts updates from any work.
        if (workId != null && !workId.equals(info.getId())) return;
        // ENQUEUED and BLOCKED states fall through and change nothing.
        switch (info.getState()) {
            case RUNNING:
                // Progress is a fraction from 0 to 1. For example, 0.456 becomes 45.6, which
                // rounds to 46 and shows as "46%".
                int percent = (int) Math.round(info.getProgress().getDouble("export_progress", 0) * 100);
                progressBar.setProgress(percent);
                percentView.setText(percent + "%");
                break;
            case SUCCEEDED:
                finishExport(ExportStatus.DONE, info.getOutputData().getString("video_uri"));
                break;
            case FAILED:
                finishExport(ExportStatus.FAILED, null);
                break;
            case CANCELLED:
                finishExport(ExportStatus.CANCELED, null);
                break;
        }
    }

    private void finishExport(ExportStatus status, String videoUri) {
        ExportAnalytics analytics = ExportAnalytics.getInstance();
        analytics.exportTime = String.valueOf(SystemClock.elapsedRealtime() - startTime);
        // Without a uri, path stays null, and so does byteSize on the next line.
        String path = videoUri == null ? null : MediaStoreHelper.getFilePath(this, Uri.parse(videoUri));
        analytics.byteSize = path == null ? null : String.valueOf(new File(path).length());
        analytics.logExportComplete(this, status);
        if (status == ExportStatus.DONE) {
            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("path", videoUri);
            startActivity(intent);
            setResult(RESULT_OK);
        } else {
            // Lowercasing the enum name gives "failed" or "canceled".
            setResult(RESULT_CANCELED, new Intent().putExtra("status", status.name().toLowerCase()));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen directly. The screen closes only
        // through finishExport, once an observed final state arrives.
        CustomWorker.Companion.cancelExport();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // workId may be null here. In that case a recreated screen keeps following whichever
        // export runs.
        outState.putSerializable("work_id", workId);
    }
}
