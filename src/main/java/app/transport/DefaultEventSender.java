/*
 * Hands events to a background executor, which looks up the backend named in the send context and
 * lets that backend prepare the event. It then stores the prepared event and schedules an upload
 * inside the critical-section guard. The callback receives null on success, an
 * IllegalArgumentException when no backend of that name is registered, or any other exception
 * thrown along the way.
 */
package app.transport;

import app.backends.Backend;
import app.backends.BackendLookup;
import app.client.SendCallback;
import app.runtime.QueuedEvent;
import app.runtime.SendContext;
import app.runtime.SendRuntime;
import app.store.EventRepository;
import app.sync.CriticalSectionGuard;
import app.upload.UploadScheduler;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class DefaultEventSender implements EventSender {
    /**
     * Logs under SendRuntime's logger name rather than this class's name.
     */
    private static final Logger LOGGER = Logger.getLogger(SendRuntime.class.getName());
    private final Executor executor;
    private final BackendLookup backendRegistry;
    private final UploadScheduler scheduler;
    private final EventRepository eventStore;
    private final CriticalSectionGuard guard;

    public DefaultEventSender(Executor executor, BackendLookup backendRegistry, UploadScheduler scheduler, EventRepository eventStore, CriticalSectionGuard guard) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.scheduler = scheduler;
        this.eventStore = eventStore;
        this.guard = guard;
    }

    /**
     * Stores the event first, then schedules it; it returns null only so it can serve as the
     * guarded lambda's result.
     */
    private Object persistAndSchedule(SendContext transportContext, QueuedEvent event) {
        eventStore.persist(transportContext, event);
        scheduler.schedule(transportContext, 1);
        return null;
    }

    private void dispatch(SendContext transportContext, SendCallback callback, QueuedEvent event) {
        try {
            Backend backend = backendRegistry.get(transportContext.getBackendName());
            if (backend == null) {
                String message = String.format("Transport backend '%s' is not registered", transportContext.getBackendName());
                LOGGER.warning(message);
                callback.onScheduled(new IllegalArgumentException(message));
                return;
            }

            QueuedEvent backendEvent = backend.prepare(event);
            // Persisting and scheduling run together under the guard, and what gets stored is the
            // backend's prepared event, not the caller's original.
            guard.runGuarded(() -> {
                return persistAndSchedule(transportContext, backendEvent);
            });

            // Success is reported only after the guarded work has returned without throwing.
            callback.onScheduled(null);
        } catch (Exception exception) {
            LOGGER.warning("Error scheduling event " + exception.getMessage());
            callback.onScheduled(exception);
        }
    }

    @Override
    public void send(SendContext transportContext, QueuedEvent event, SendCallback callback) {
        // Returns at once: lookup, storage and the callback all run on the executor, so callers
        // see failures only through the callback.
        executor.execute(() -> {
            dispatch(transportContext, callback, event);
        });
    }
}
