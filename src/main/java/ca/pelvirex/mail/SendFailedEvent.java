/*
 * An email event that also keeps the exceptions behind a failed send.
 */
package ca.pelvirex.mail;

import java.util.List;

public class SendFailedEvent extends EmailEvent {

  private final List<Exception> errors;

  public SendFailedEvent(String key, String msg, List<Exception> errors) {
    super(key, msg);
    this.errors = errors;
  }

}
