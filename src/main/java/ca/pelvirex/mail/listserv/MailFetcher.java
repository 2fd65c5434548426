/*
 * Polls registered MailSource objects on demand: addMonitoredSource collects them, and each run()
 * call walks them in insertion order, handing every message with its source to the single listener
 * given at construction.
 */
package ca.pelvirex.mail.listserv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.mail.Message;
import javax.mail.MessagingException;

public class MailFetcher implements Runnable {
	private MailFetcherListener listener;
	private Collection sources;
	public MailFetcher(MailFetcherListener l){
		this.sources = new ArrayList();
		listener = l;
	}
	public void addMonitoredSource(MailSource src){
		this.sources.add(src);
	}
	/**
	 * One pass: hands every message of every source to the listener, with its source.
	 */
	public void run() {
		try {
			for (Iterator i = sources.iterator(); i.hasNext();) {
				MailSource src = (MailSource) i.next();
				Message[] messages = src.getMessages();
				for (int j = 0; j < messages.length; j++) {
					listener.onMail(src, messages[j]);
				}
			}
		} catch (MessagingException e) {
			// A failure in any source ends the rest of the pass, so later sources are not visited;
			// it is rethrown unchecked because run() cannot declare it.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
