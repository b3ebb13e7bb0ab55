/*
 * Injection factory that builds an UploadSchedulerConfig on each get() by pulling a TimeSource
 * from its source and passing it to ConfigModule. The result goes through
 * NullChecks.requireNonNull with the @Provides message.
 */
package app.transport;

import app.di.InstanceFactory;
import app.di.NullChecks;
import app.inject.InstanceSource;
import app.time.TimeSource;
import app.upload.UploadSchedulerConfig;

public final class ConfigFactory implements InstanceFactory {
    private final InstanceSource inputProvider;

    public ConfigFactory(InstanceSource input) {
        this.inputProvider = input;
    }

    public static UploadSchedulerConfig provideConfig(TimeSource input) {
        return (UploadSchedulerConfig) NullChecks.requireNonNull(ConfigModule.provideConfig(input), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ConfigFactory create(InstanceSource input) {
        return new ConfigFactory(input);
    }

    @Override
    public UploadSchedulerConfig get() {
        // The source is asked again on every call, so this factory caches no config.
        return provideConfig((TimeSource) this.inputProvider.get());
    }
}
