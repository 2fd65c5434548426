package ca.pelvirex.mail.app;

import ca.pelvirex.mail.MailException;
import ca.pelvirex.mail.MailUtil;
import ca.pelvirex.mail.mailets.BasicMailet;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.RepositoryManager;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.apache.mailet.Mail;
import org.apache.mailet.MailetException;

/**
 * TODO: hide 'run as' behaviour here?
 *
 */
public abstract class MailApplication extends BasicMailet {
	protected static Logger log = Logger.getLogger(MailApplication.class);

	/**
	 * MailApplications are implemented as a barebones handler for security and
	 * transaction logic... pluggable services are added as Handlers. This is
	 * for message processing. Overrides should create or retrieve a
	 * MailHandler in getHandlerFor(Mail, Transaction).
	 *
	 * @param mail
	 */
	final public void service(Mail mail) throws MessagingException {
		try {
			log.debug("got mail from: " + mail.getSender() + ".  Resolving to user...");
			ObjectRepositoryConnection conn = null;
			Transaction tx = null;
			try {
				//could just use transaction context? don't wanna annihilate objects tho...
				conn = RepositoryManager.getRepository().takeConnection();
				tx = conn.getTransaction();

				try {
					MailHandler handler = getHandlerFor(mail, tx);
					if (handler != null) {
						User user;
						try {
							user = Security.getUserByEmail(mail.getSender().toString());
						} catch (SecurityException e) {
							user = Security.getDefaultUser();
						}
						log.debug("Running as: " + user);
						Security.runAs(user, handler);
						return;// handler decides when/if to commit the
								// transaction
					} else {
						log.warn("could not handle message... no handlers found");
					}
				} catch (Throwable t) {
					tx.rollbackTransaction();
					throw t;
				}
			} catch (ObjectRepositoryException e) {
				log("Low level error in listserv processing... emailing sender and administrator.", e);
				MailUtil.replyAsException(e, mail, mail.getSender(), adminEmail);
				MailUtil.replyAsException(e, mail, adminEmail, adminEmail);
				throw new MailetException("Error communicating with repository", e);
			} finally {
				if (conn != null) {
					RepositoryManager.getRepository().returnConnection(conn);
				}

			}
		} catch (Throwable e) {
			log.warn("Caught throwable:", e);
			if( e instanceof MessagingException ) {
				throw (MessagingException)e;
			}
			throw new MailException("An error occured during processing", e);
		}

	}

	protected abstract MailHandler getHandlerFor(Mail mail, Transaction tx)
			throws ObjectRepositoryException, MailException;
}
