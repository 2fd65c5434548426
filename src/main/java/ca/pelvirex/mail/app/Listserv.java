/*
 * Routes incoming mail by the local part of its first recipient: an address ending in "-manager",
 * in any letter case, goes to a handler that dispatches on the subject's first word, and any other
 * address goes to a plain list handler. The list named by the address is looked up within the
 * caller's transaction before either handler is built. Each handler here sends a one-line notice
 * quoting the subject through MailUtil.sendMail and returns false, which MailHandler.run turns
 * into a rollback.
 */
package ca.pelvirex.mail.app;

import ca.pelvirex.mail.MailException;
import ca.pelvirex.mail.MailList;
import ca.pelvirex.mail.MailListException;
import ca.pelvirex.mail.MailListImpl;
import ca.pelvirex.mail.MailUtil;
import ca.pelvirex.mail.app.action.ActionBasedMailHandler;
import ca.pelvirex.mail.app.action.ActionHandlerImpl;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.mapping.JSQLQuery;

import javax.mail.MessagingException;

import org.apache.mailet.Mail;

/**
 * simple -manager remove -manager help
 *
 * manager arguments
 */

/**
 * @deprecated
 */
@Deprecated
public class Listserv extends MailApplication {

	private final String MANAGER = "MANAGER";

	/**
	 * Picks the handler from the first recipient only, so extra recipients do not affect routing.
	 */
	protected MailHandler getHandlerFor(Mail mail, Transaction tx)
			throws ObjectRepositoryException, MailException {
		String recipUser = MailUtil.getFirstAddress(mail.getRecipients())
				.getUser();

		log.debug("Getting handler for: " + recipUser);

		// Uppercasing first makes "dev-Manager" match as well as "dev-manager"; the suffix tested
		// is "-MANAGER".
		boolean mgrMessage = recipUser.toUpperCase().endsWith("-" + MANAGER);

		String listName = recipUser;
		// Drops the suffix and its dash: for "dev-manager" the length 11 minus 8 leaves "dev".
		if (mgrMessage) {
			// trim manager off
			listName = recipUser.substring(0, recipUser.length()
					- (MANAGER.length() + 1));
		}

		// Runs the name lookup inside tx, the same transaction the chosen handler later commits or
		// rolls back.
		MailList list = JSQLQuery.getObjectByFieldQuery(MailListImpl.class, "name", listName)
				.getObject(tx);
		if (mgrMessage) {
			return new ManagerMailHandler(this, list, mail, tx);
		}
		return new ListMailHandler(this, list, mail, tx);
	}

	/**
	 * This class handles all mail list requests.
	 */
	public class ListMailHandler extends MailHandler {
		private final MailList list;

		/**
		 * Basic sanity check and transaction setup. Do not calc anything in the
		 * constructor... you are inside a transaction here, so it may be fast
		 * and lightweight.
		 * 
		 * @param toHandle
		 *            the mail to process
		 */
		public ListMailHandler(MailApplication src, MailList list,
				Mail toHandle, Transaction tx) {
			super(src, toHandle, tx);
			this.list = list;
		}

		/**
		 * Here real handling of the email happens.
		 */
		protected boolean doService(Mail mail, Transaction tx)
				throws MessagingException, ObjectRepositoryException,
				MailListException {
			String msg = "received list message: "
					+ mail.getMessage().getSubject();
			MailUtil.sendMail(mail.getSender().toString(), msg, msg,
					mail.getRecipients().iterator().next() + "");
			// False makes MailHandler.run roll the transaction back.
			return false;
		}
	}

	public class ManagerMailHandler extends ActionBasedMailHandler {
		private final MailList list;

		public ManagerMailHandler(MailApplication src, MailList list,
				Mail toHandle, Transaction tx) {
			super(src, toHandle, tx);
			this.list = list;
			// Action names are stored uppercased, so a subject starting "Remove" or "REMOVE"
			// reaches this handler.
			addActionHandler("remove", new RemoveHandler());
			addActionHandler("help", new HelpHandler());
			// A blank or missing subject falls back to help instead of failing with a
			// missing-action error.
			addDefaultHandler(new HelpHandler());
		}

		public class RemoveHandler extends ActionHandlerImpl {
			public RemoveHandler() {
				super("Remove yourself from this mail list.");
			}

			public boolean doService(String[] params, Mail mail, Transaction tx)
					throws MessagingException, ObjectRepositoryException {
				String msg = "received remove manager request: "
						+ mail.getMessage().getSubject();
				MailUtil.sendMail(mail.getSender().toString(), msg, msg,
						mail.getRecipients().iterator().next() + "");
				return false;
			}

		}

		public class HelpHandler extends ActionHandlerImpl {
			public HelpHandler() {
				super("Shows this help message.");
			}

			public boolean doService(String[] params, Mail mail, Transaction tx)
					throws MessagingException, ObjectRepositoryException {
				String msg = "received help manager request: "
						+ mail.getMessage().getSubject();
				MailUtil.sendMail(mail.getSender().toString(), msg, msg,
						mail.getRecipients().iterator().next() + "");
				return false;
			}

		}

	}

}
