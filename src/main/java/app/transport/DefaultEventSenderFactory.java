/*
 * Injection factory for DefaultEventSender. It keeps one instance source per constructor
 * dependency, five in all. On each get() it pulls a value from every source, casts each to its
 * expected type and builds a new sender through createSender.
 */
package app.transport;

import app.backends.BackendLookup;
import app.di.InstanceFactory;
import app.inject.InstanceSource;
import app.store.EventRepository;
import app.sync.CriticalSectionGuard;
import app.upload.UploadScheduler;

import java.util.concurrent.Executor;

public final class DefaultEventSenderFactory implements InstanceFactory {
    private final InstanceSource executorProvider;
    private final InstanceSource backendRegistryProvider;
    private final InstanceSource schedulerProvider;
    private final InstanceSource eventStoreProvider;
    private final InstanceSource guardProvider;

    public DefaultEventSenderFactory(InstanceSource executorProvider, InstanceSource backendRegistryProvider, InstanceSource schedulerProvider, InstanceSource eventStoreProvider, InstanceSource guardProvider) {
        this.executorProvider = executorProvider;
        this.backendRegistryProvider = backendRegistryProvider;
        this.schedulerProvider = schedulerProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.guardProvider = guardProvider;
    }

    public static DefaultEventSenderFactory create(InstanceSource executorProvider, InstanceSource backendRegistryProvider, InstanceSource schedulerProvider, InstanceSource eventStoreProvider, InstanceSource guardProvider) {
        return new DefaultEventSenderFactory(executorProvider, backendRegistryProvider, schedulerProvider, eventStoreProvider, guardProvider);
    }

    /**
     * Builds a sender from dependencies that are already resolved, with no factory instance
     * needed.
     */
    public static DefaultEventSender createSender(Executor executor, BackendLookup backendRegistry, UploadScheduler scheduler, EventRepository eventStore, CriticalSectionGuard guard) {
        return new DefaultEventSender(executor, backendRegistry, scheduler, eventStore, guard);
    }

    @Override
    public DefaultEventSender get() {
        // The sources are read in constructor order, a source that yields the wrong type fails
        // here with ClassCastException, and every call returns a new sender.
        return createSender((Executor) executorProvider.get(), (BackendLookup) backendRegistryProvider.get(), (UploadScheduler) schedulerProvider.get(), (EventRepository) eventStoreProvider.get(), (CriticalSectionGuard) guardProvider.get());
    }
}
