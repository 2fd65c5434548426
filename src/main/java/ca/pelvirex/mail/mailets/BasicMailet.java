/*
 * Base for mailets that share one static log4j logger and an optional admin address read at init.
 */
package ca.pelvirex.mail.mailets;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.apache.mailet.base.GenericMailet;
import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.MailetConfig;

public abstract class BasicMailet extends GenericMailet {
	protected static Logger log = Logger.getLogger(BasicMailet.class); 
	/**
	 * Read from the mailet's init parameter adminEmail; null when it is not given.
	 */
	protected MailAddress adminEmail = null;
	public void init(MailetConfig newConfig) throws MessagingException {
		// Must run first, since getInitParameter reads from the config that GenericMailet stores
		// here.
		super.init(newConfig);
		String admin = getInitParameter("adminEmail");
		if (admin != null) {
			// An unparseable address makes MailAddress throw, so init fails.
			adminEmail = new MailAddress(admin);
		}
	}
	public abstract void service(Mail mail) throws MessagingException;
	public MailAddress getAdminEmail(){
		return adminEmail;
	}
	
}
