/*
 * Contract for storage of events keyed by an EventContext: persisting, loading, counting, deleting
 * and marking them for retry, plus a last timestamp for each context; close() releases the store.
 */
package app.store;

import events.EventContext;
import events.EventRecord;

import java.io.Closeable;

public interface EventStore extends Closeable {
    void deleteEvents(Iterable events);
    StoredEvent persist(EventContext transportContext, EventRecord eventInternal);
    void markFailed(Iterable eventsToRetry);
    boolean hasEvents(EventContext transportContext);
    Iterable loadAll();
    int getEventCount();
    Iterable loadEvents(EventContext transportContext);
    void setLastTimestamp(EventContext transportContext, long nextCallTimestamp);
    long getLastTimestamp(EventContext transportContext);
}
