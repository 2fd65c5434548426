package ca.pelvirex.mail.app;

import ca.pelvirex.mail.MailUtil;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.apache.mailet.Mail;
import org.apache.mailet.MailetException;

public abstract class MailHandler implements Runnable {
  protected static Logger log = Logger.getLogger(MailHandler.class);
	private Mail mail = null;
	private final Transaction tx;
	private final MailApplication src;
	/**
	 * Basic sanity check and transaction setup. Do not calc anything in the
	 * constructor... you are inside a transaction here, so it may be fast and
	 * lightweight.
	 *
	 * @param toHandle the mail to process
	 */
	protected MailHandler(MailApplication src, Mail toHandle, Transaction tx) {
		this.src = src;
		mail = toHandle;
		this.tx = tx;
	}

	/**
	 * Do not overwrite this method! If you want to customize behaviour use the
	 * doService(Mail, Transaction) method.
	 *
	 * Overwriting this method breaks exception handling and transactional
	 * behaviour.
	 */
	final public void run() {
		try {
			boolean commit = false;
			// the try block is a bit jacky. We want a commit or rollback when the TX is done.
			// doService decides: true commits, false rolls back; exceptions roll back.
			try {
				try {
					commit = doService(mail, tx);
				} catch (MailHandlerException e) {
					log.warn("Error in mail list request... emailing sender.", e);
					MailUtil.replyAsException(e, mail, mail.getSender(), src.getAdminEmail());
					return;
				} catch (MessagingException e) {
					log.warn("Low level error in listserv processing... emailing sender and administrator.", e);
					MailUtil.replyAsException(e, mail, mail.getSender(), src.getAdminEmail());
					MailUtil.replyAsException(e, mail, src.getAdminEmail(), src.getAdminEmail());
					throw e;
				} catch (ObjectRepositoryException e) {
					log.warn("Low level error in listserv processing... emailing sender and administrator.", e);
					MailUtil.replyAsException(e, mail, mail.getSender(), src.getAdminEmail());
					MailUtil.replyAsException(e, mail, src.getAdminEmail(), src.getAdminEmail());
					throw new MailetException("Error communicating with repository", e);
				}
			} finally {
				if (commit) {
					tx.commitTransaction();
				} else {
					tx.rollbackTransaction();
				}
			}
		} catch(Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Here real handling of the email happens.
	 *
	 * @return true to commit the current transaction... false to rollback
	 * Typically returns false, but can return true when only real processing is completed.
	 */
	protected abstract boolean doService(Mail mail, Transaction tx)
			throws MessagingException, ObjectRepositoryException;
}
