/*
 * Delivers events by class: subscribe files a listener under a class, and notify collects every
 * listener whose class the event is an instance of, so a listener under Event hears every event.
 * Notify copies the matching listeners while holding the class lock and calls them after releasing
 * it, so a listener may subscribe without deadlock.
 */
package ca.pelvirex.java.notify;

import ca.pelvirex.java.notify.event.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands each event to every listener subscribed to a class that the event is an instance of.
 */
public class MessageBus {

    private static final Map<Class, List<Listener>> listeners = new HashMap<Class, List<Listener>>();

    /**
     * A listener subscribed twice under one class is called twice for each event.
     */
    public static synchronized void subscribe(Class eventClass, Listener listener) {
        List<Listener> subscribed = listeners.get(eventClass);
        if (subscribed == null) {
            subscribed = new ArrayList<Listener>();
            listeners.put(eventClass, subscribed);
        }
        subscribed.add(listener);
    }

    public static void notify(Object notifier, Event event) {
        List<Listener> toNotify = new ArrayList<Listener>();
        synchronized (MessageBus.class) {
            for (Map.Entry<Class, List<Listener>> entry : listeners.entrySet()) {
                if (entry.getKey().isInstance(event)) {
                    toNotify.addAll(entry.getValue());
                }
            }
        }
        for (Listener listener : toNotify) {
            listener.onEvent(notifier, event);
        }
    }
}
