/*
 * Callback through which MailFetcher delivers each fetched message with its source.
 */
package ca.pelvirex.mail.listserv;

import javax.mail.Message;

public interface MailFetcherListener {
	public void onMail(MailSource source, Message msg);
}
