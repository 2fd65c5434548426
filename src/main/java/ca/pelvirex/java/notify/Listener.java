package ca.pelvirex.java.notify;

import ca.pelvirex.java.notify.event.Event;

/**
 * Receives the events of the classes it is subscribed to on the MessageBus.
 */
public interface Listener {
    public boolean onEvent(Object notifier, Event event);
}
