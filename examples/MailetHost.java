/*
 * Does the mail server's part for one mail, as Apache James does for a mailet: creates the named
 * mailet, calls init with the init parameter adminEmail and a mailet context, and hands it one
 * mail from FROM to TO with SUBJECT and BODY.
 *
 *   java -cp "target/classes:target/lib/*" examples/MailetHost.java MAILET FROM TO SUBJECT [BODY]
 *
 * MAILET is a class name, in full or in ca.pelvirex.mail.app or ca.pelvirex.mail.mailets.
 */
import java.util.Arrays;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.mailet.MailAddress;
import org.apache.mailet.Mailet;
import org.apache.mailet.base.test.FakeMail;
import org.apache.mailet.base.test.FakeMailContext;
import org.apache.mailet.base.test.FakeMailetConfig;

public class MailetHost {

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: MailetHost MAILET FROM TO SUBJECT [BODY]");
            System.exit(1);
        }
        Mailet mailet = null;
        String[] packages = { "", "ca.pelvirex.mail.app.", "ca.pelvirex.mail.mailets." };
        for (int i = 0; mailet == null && i < packages.length; i++) {
            try {
                mailet = (Mailet) Class.forName(packages[i] + args[0]).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        if (mailet == null) {
            System.err.println("No mailet named " + args[0]);
            System.exit(1);
        }
        FakeMailetConfig config = new FakeMailetConfig(args[0], new FakeMailContext());
        config.setProperty("adminEmail", "postmaster@localhost");
        mailet.init(config);

        final MailAddress from = new MailAddress(args[1]);
        MimeMessage message = new MimeMessage((Session) null);
        message.setFrom(from.toInternetAddress());
        message.setRecipients(MimeMessage.RecipientType.TO, args[2]);
        message.setSubject(args[3]);
        message.setText(args.length > 4 ? args[4] : "");
        FakeMail mail = new FakeMail(message) {
            public MailAddress getSender() {
                return from;
            }
        };
        mail.setRecipients(Arrays.asList(new MailAddress(args[2])));
        mailet.service(mail);
        System.out.println(args[0] + " serviced the mail from " + args[1] + " to " + args[2]);
    }
}
