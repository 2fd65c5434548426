package ca.pelvirex.mail.listserv;

import java.util.ArrayList;
import java.util.Collection;

public class MailFetcher implements Runnable {
	private MailFetcherListener listener;
	private Collection sources;
	public MailFetcher(MailFetcherListener l){
		this.sources = new ArrayList();
		listener = l;
	}
	/**
	 * Sources keep the order they were added in, and adding the same one twice stores it twice.
	 */
	public void addMonitoredSource(MailSource src){
		this.sources.add(src);
	}
	public void run() {
		
	}
}
