/*
 * Provides the upload scheduler implementation by building a JobUploadScheduler from the given
 * context, event repository and scheduler config.
 */
package app.transport;

import android.content.Context;

import app.store.EventRepository;
import app.time.TimeSource;
import app.upload.JobUploadScheduler;
import app.upload.UploadScheduler;
import app.upload.UploadSchedulerConfig;

public abstract class SchedulerModule {

    static UploadScheduler provideScheduler(Context context, EventRepository eventStore, UploadSchedulerConfig config, TimeSource clock) {
        return new JobUploadScheduler(context, eventStore, config);
    }
}
