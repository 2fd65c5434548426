/*
 * Mailet that only logs one info line per mail through BasicMailet's shared logger.
 */
package ca.pelvirex.mail.mailets;

import javax.mail.MessagingException;

import org.apache.mailet.Mail;

public class TestMailet extends BasicMailet {

	public void service(Mail mail) throws MessagingException {
		log.info("Service called");
	}

}
