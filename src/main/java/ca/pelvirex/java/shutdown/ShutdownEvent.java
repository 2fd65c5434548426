package ca.pelvirex.java.shutdown;

import ca.pelvirex.java.notify.event.Event;

/**
 * Tells listeners that the process is shutting down.
 */
public class ShutdownEvent extends Event {
}
