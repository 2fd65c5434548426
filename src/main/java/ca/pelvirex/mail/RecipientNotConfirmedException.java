/*
 * Signals that a user cannot join a mail list until their email is confirmed.
 */
package ca.pelvirex.mail;

public class RecipientNotConfirmedException extends MailListException {

  public RecipientNotConfirmedException(MailList src, MailUserModule recipient) {
    super("The email '" + recipient.getOwner().getEmail() + "' must be confirmed before the user" +
        " may be added to '" + src.getName() + "'");
  }

}
