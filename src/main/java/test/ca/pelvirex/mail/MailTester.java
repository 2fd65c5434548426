/*
 * Command-line tool that sends one fixed test email to the --to address through MailSender, using
 * MailSender's default configuration and no SMTP arguments of its own.
 */
package test.ca.pelvirex.mail;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.mail.EMail;
import ca.pelvirex.mail.MailSender;

public class MailTester extends Application {
	static {
		Application.mainClass = MailTester.class;
	}
	private Argument toArg;
	public MailTester(){
		super("Sends a mail using the default configuration, found in etc/config/ca.pelvirex.mail.xml");
	}
	@Override
	protected void specifyArguments(ArgumentSpecification spec) {
		toArg = spec.specArg("--to", "Email address to send to");
	}
	
	@Override
	protected void run(ArgumentContext ctx) throws Throwable {
		EMail email = new EMail();
		email.addRecipient(toArg.getStringValue(ctx));
		email.setBody("test message");
		email.setSubject("Test Email");
		// Any send failure propagates out of run, which declares Throwable.
		MailSender.sendNow(email);	
	}
}
