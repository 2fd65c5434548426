/*
 * Command-line check that tries one TCP connection to a host and port and, when that fails, emails
 * a notice over SMTP. specifyArguments fills the argument fields that run() later reads from the
 * context, so it must come first. The outcome is reported through the process exit status: 0 when
 * the socket is reachable, -1 after a notice is sent, -2 for a malformed address.
 */
package ca.pelvirex.mail.watcher;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.IntegerArgument;
import ca.pelvirex.mail.MailUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

public class SocketWatcher extends Application {
	static {
		// Set in a static block so the value is in place as soon as the class loads.
		mainClass = SocketWatcher.class;
	}
	private Argument hostArg;
	private IntegerArgument portArg;
	private Argument emailArg;
	private Argument prefixArg;
	
	private IntegerArgument smtpPortArg;
	private Argument smtpHostArg;
	private Argument smtpUserArg;
	private Argument smtpPassArg;
	private Argument senderArg;
	
	public SocketWatcher(){
		super("emails on unreachable sockets.");
	}
	@Override
	protected void specifyArguments(ArgumentSpecification spec) {
		hostArg = spec.specArg("--host", "host to connect to");
		portArg = (IntegerArgument)spec.specArg("--port", "port on host to connect to", Integer.class);
		// Port 80 is preset, so --port only needs giving for other ports.
		portArg.setInstanceValue(80);
		emailArg = spec.specArg("--email", "Email address to receive notification");
		prefixArg = spec.specArg("--prefix", "Prefix for subject of email");
		prefixArg.setIsOptional();
		senderArg = spec.specArg("--sender", "Email address of sender");
		senderArg.setInstanceValue("noreply@sender.example");
		smtpHostArg = spec.specArg("--smtp-host", "Host to send mail via.");
		smtpPortArg = (IntegerArgument)spec.specArg("--smtp-port", "Port smtp is listening on", Integer.class);
		smtpUserArg = spec.specArg("--smtp-user", "User to use when connecting to smtp server");
		smtpUserArg.setIsOptional();
		smtpPassArg = spec.specArg("--smtp-pass", "Password for smtp user");
		smtpPassArg.setIsOptional();
	}
	@Override
	protected void run(ArgumentContext ctx) throws Throwable {
		String host = hostArg.getValueAsString(ctx);
		int port = portArg.getIntValue(ctx);
		String recipient = emailArg.getValueAsString(ctx);
		String subjectPrefix = prefixArg.getValueAsString(ctx);
		String sender = senderArg.getValueAsString(ctx);
		
		// SMTP settings go into MailUtil's shared configuration; user and password are copied only
		// when --smtp-user is given, and then as default values.
		MailUtil.CFG_SMTP_HOST.setValue(smtpHostArg.getValueAsString(ctx));
		MailUtil.CFG_SMTP_PORT.setValue(smtpPortArg.getIntValue(ctx));
		if(smtpUserArg.isProvided(ctx)){
			MailUtil.CFG_SMTP_USER.setDefaultValue(smtpUserArg.getValueAsString(ctx));
			MailUtil.CFG_SMTP_PASS.setDefaultValue(smtpPassArg.getValueAsString(ctx));
		}
		System.out.println("Checking: "+host+":"+port);
		boolean doRun = false;
		String subject = null;
		try {
			Socket sock = new Socket();
			// Waits at most 5000 ms, that is 5 seconds; a slower handshake lands in the
			// SocketTimeoutException branch.
			sock.connect(new InetSocketAddress(host,port),5000);
			sock.close();
			System.out.println("It's up.");
		} catch(UnknownHostException e){
			System.err.println("Unknown host: "+host);
			doRun = true;
			subject = "unknown host";
		} catch (SocketTimeoutException e) {
			System.err.println("Timeout connecting to: "+host+":"+port+" at "+new Date());
			doRun = true;
			subject = "timed out";
		} catch (ConnectException e) {
			System.err.println("Could not connect to: "+host+":"+port+" at "+new Date());
			doRun = true;
			subject = "could not connect";
		} catch (MalformedURLException e) {
			System.err.println("Malformed: "+host);
			// Exits at once, without sending any mail.
			System.exit(-2);
		} catch (IOException e) {
			e.printStackTrace();
			doRun = true;
			subject = "could not connect";
		}
		if(doRun){
			System.err.println("It's down!\nSending email to: "+recipient);
			// Example: prefix [prod], host db1, port 5432 and a timeout give the subject "[prod]
			// db1:5432 timed out".
			subject = subjectPrefix+" "+host+":"+port+" "+subject;
			String body = "Could not reach "+host+":"+port;
			// The SMTP settings are passed here directly as well as through the MailUtil
			// configuration set above.
			MailUtil.send(smtpHostArg.getValueAsString(ctx),smtpPortArg.getIntValue(ctx),
					smtpUserArg.getValueAsString(ctx),smtpPassArg.getValueAsString(ctx),
					recipient,sender,subject,body);
			System.exit(-1);
		}
		System.exit(0);
	}
}
