package ca.pelvirex.mail.mailets;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.apache.mailet.base.GenericMailet;
import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.MailetConfig;

public abstract class BasicMailet extends GenericMailet {
	/**
	 * All subclasses share this one static logger, which is named after BasicMailet.
	 */
	protected static Logger log = Logger.getLogger(BasicMailet.class); 
	/**
	 * Stays null unless a subclass assigns it.
	 */
	protected MailAddress adminEmail = null;
	public void init(MailetConfig newConfig) throws MessagingException {
		super.init(newConfig);
	}
	public abstract void service(Mail mail) throws MessagingException;
	public MailAddress getAdminEmail(){
		return adminEmail;
	}
	
}
