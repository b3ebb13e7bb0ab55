/*
 * Injection factory that yields an UploadScheduler on each get(). It draws a context, an event
 * store, a config and a clock from four sources, casts each one and passes them to
 * SchedulerModule. The result goes through NullChecks.requireNonNull with the @Provides message,
 * and nothing is kept between calls.
 */
package app.transport;

import app.di.InstanceFactory;
import app.di.NullChecks;
import app.inject.InstanceSource;

import android.content.Context;

import app.store.EventRepository;
import app.time.TimeSource;
import app.upload.UploadScheduler;
import app.upload.UploadSchedulerConfig;

public final class SchedulerFactory implements InstanceFactory {
    private final InstanceSource contextProvider;
    private final InstanceSource eventStoreProvider;
    private final InstanceSource configProvider;
    private final InstanceSource clockProvider;

    public SchedulerFactory(InstanceSource context, InstanceSource eventStore, InstanceSource config, InstanceSource clock) {
        this.contextProvider = context;
        this.eventStoreProvider = eventStore;
        this.configProvider = config;
        this.clockProvider = clock;
    }

    public static SchedulerFactory create(InstanceSource context, InstanceSource eventStore, InstanceSource config, InstanceSource clock) {
        return new SchedulerFactory(context, eventStore, config, clock);
    }

    public static UploadScheduler provideScheduler(Context context, EventRepository eventStore, UploadSchedulerConfig config, TimeSource clock) {
        return (UploadScheduler) NullChecks.requireNonNull(SchedulerModule.provideScheduler(context, eventStore, config, clock), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public UploadScheduler get() {
        // The four sources are read in parameter order, and a value of the wrong type fails here
        // with ClassCastException.
        return provideScheduler((Context) contextProvider.get(), (EventRepository) eventStoreProvider.get(), (UploadSchedulerConfig) configProvider.get(), (TimeSource) clockProvider.get());
    }
}
