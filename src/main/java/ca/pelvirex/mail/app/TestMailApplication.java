/*
 * Minimal mail application whose getHandlerFor always returns a handler that only logs a line and
 * returns false, so every message runs through MailApplication's security and transaction path and
 * is then rolled back.
 */
package ca.pelvirex.mail.app;

import ca.pelvirex.mail.MailException;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;

import javax.mail.MessagingException;

import org.apache.mailet.Mail;

public class TestMailApplication extends MailApplication {

	public class TestHandler extends MailHandler {

		public TestHandler(MailApplication src, Mail toHandle, Transaction tx) {
			super(src, toHandle,tx);
		}

		protected boolean doService(Mail mail, Transaction tx) throws MessagingException, ObjectRepositoryException, MailHandlerException {
			log.info("TestHandler.service()");
			// False rolls back.
			return false;
		}
	}
	
	protected MailHandler getHandlerFor(Mail mail, Transaction tx)
			throws ObjectRepositoryException, MailException {
		log.info("Returning handler.");
		return new TestHandler(this,mail, tx);
	}
}
