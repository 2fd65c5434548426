/*
 * Contract for one subject-named action: a description, plus doService, whose true return commits
 * the transaction and false rolls it back.
 */
package ca.pelvirex.mail.app.action;

import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;

import javax.mail.MessagingException;

import org.apache.mailet.Mail;

public interface ActionHandler {
	String getDescription();
	boolean doService(String[] params, Mail mail, Transaction tx) throws MessagingException, ObjectRepositoryException;
}
