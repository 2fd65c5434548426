package ca.pelvirex.mail.app.action;

import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.mail.MailListException;
import ca.pelvirex.mail.app.MailApplication;
import ca.pelvirex.mail.app.MailHandler;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;

import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.mailet.Mail;

/**
 * Dispatches mail to the action handler named by the first word of the subject.
 *
 */
public class ActionBasedMailHandler extends MailHandler {

	private static final String DEFAULT_KEY = "-DEFAULT-";
	private final Map handlers = new HashMap();

	/**
	 * Basic sanity check and transaction setup. Do not calc anything in the
	 * constructor... you are inside a transaction here, so it may be fast and
	 * lightweight.
	 *
	 * @param toHandle the mail to process
	 */
	public ActionBasedMailHandler(MailApplication src, Mail toHandle, Transaction tx) {
		super(src, toHandle, tx);
	}

	protected void addActionHandler(String onAction, ActionHandler handler) {
		handlers.put(onAction.toUpperCase(), handler);
	}

	protected void addDefaultHandler(ActionHandler handler) {
		addActionHandler(DEFAULT_KEY, handler);
	}

	/**
	 * Here real handling of the email happens.
	 */
	protected boolean doService(Mail mail, Transaction tx) throws MessagingException, ObjectRepositoryException {
		if (handlers.isEmpty()) {
			log.warn("Hrm, seems you have an action handler with no handlers defined.  You may want to " +
					"call addActionHandler(onAction,handler).");
		}
		// extract manager message
		// 'list-manager' subject processing
		String subject = mail.getMessage().getSubject();
		String full = subject == null ? null : subject.trim();

		final ActionHandler handler;
		String action = null;
		String[] params = null;
		if (full != null && full.length() > 0) {
			//parse stuff
			int pos = full.indexOf(" ");
			if (pos > -1) {
				action = full.substring(0, pos);
				params = TextUtil.csvToArray(full.substring(pos + 1));
			} else {
				action = full;
			}
			handler = getActionHandler(action);
		} else {
			//passed null or blank (helpinfo)
			handler = getActionHandler(DEFAULT_KEY);
		}
		return handler.doService(params, mail, tx);
	}

	/**
	 * @param action the string value of the action
	 * @return a listener to handle it.
	 */
	private ActionHandler getActionHandler(String action) throws MailListException {
		ActionHandler handler = (ActionHandler) handlers.get(action.toUpperCase());
		if (handler == null) {
			//no manager handler.
			if (action.equals(DEFAULT_KEY)) {
				throw new MailListException("Please specify something for the manager to do.");
			} else {
				throw new MailListException("Could not find manager action matching: " + action);
			}
		}
		return handler;
	}
}
