/*
 * Email event whose message reports the given key as sent.
 */
package ca.pelvirex.mail;

public class SentEmailEvent extends EmailEvent {

  public SentEmailEvent(Object key) {
    super(key, "Sent email: " + key);
  }

}
