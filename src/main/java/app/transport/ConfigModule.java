/*
 * Provider method that creates the upload scheduler config from a clock via
 * UploadSchedulerConfig.create.
 */
package app.transport;

import app.time.TimeSource;
import app.upload.UploadSchedulerConfig;

public abstract class ConfigModule {

    static UploadSchedulerConfig provideConfig(TimeSource clock) {
        return UploadSchedulerConfig.create(clock);
    }
}
