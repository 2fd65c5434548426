/*
 * Signals that a sender outside a mail list posted where outside senders are denied.
 */
package ca.pelvirex.mail;

public class NotInListException extends MailListException {

  public NotInListException(MailList src, String sender) {
    super("Could not send email to '" + src.getName() + "' from '" + sender +
        "' as sender is not in the mail list and outside senders are denied.");
  }

}
