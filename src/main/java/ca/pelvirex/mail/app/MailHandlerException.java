package ca.pelvirex.mail.app;

import ca.pelvirex.mail.MailException;

/**
 * This exception is always handled as an email to the sender.
 *
 */
public class MailHandlerException extends MailException {

	public MailHandlerException(String message) {
		super(message);
	}

	public MailHandlerException(String message, Throwable nested) {
		super(message, nested);
	}
}
