/*
 * Base action handler that stores the description given at construction and returns it from
 * getDescription, leaving doService to subclasses.
 */
package ca.pelvirex.mail.app.action;

import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;

import javax.mail.MessagingException;

import org.apache.mailet.Mail;

public abstract class ActionHandlerImpl implements ActionHandler {

	private String description;

	protected ActionHandlerImpl(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Params is null when the subject holds only the action word.
	 */
	public abstract boolean doService(String[] params, Mail mail, Transaction tx) throws MessagingException,
			ObjectRepositoryException;
}
