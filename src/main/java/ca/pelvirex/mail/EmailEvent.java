package ca.pelvirex.mail;

import ca.pelvirex.java.notify.event.Event;

/**
 * An Event about an email, identified by key, with a message.
 */
public class EmailEvent extends Event {
    /**
     * Any object type is accepted as the key for the email.
     */
    public final Object key;
    public final String msg;
    public EmailEvent(Object key, String msg) {
        this.key = key;
        this.msg = msg;
    }
}
