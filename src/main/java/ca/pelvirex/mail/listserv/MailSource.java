package ca.pelvirex.mail.listserv;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * A source of mail that a MailFetcher monitors.
 */
public interface MailSource {
	/**
	 * The messages the source holds now.
	 */
	public Message[] getMessages() throws MessagingException;
}
