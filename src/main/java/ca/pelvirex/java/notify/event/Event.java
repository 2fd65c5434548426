package ca.pelvirex.java.notify.event;

/**
 * Something that happened, sent to listeners through the MessageBus.
 */
public abstract class Event {
}
