/*
 * Contract for handing an event and its send context to a transport, with the outcome reported
 * through a callback.
 */
package app.transport;

import app.client.SendCallback;
import app.runtime.QueuedEvent;
import app.runtime.SendContext;

public interface EventSender {
    void send(SendContext transportContext, QueuedEvent event, SendCallback callback);
}
