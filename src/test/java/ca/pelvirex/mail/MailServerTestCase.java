package ca.pelvirex.mail;

import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;

/**
 * Starts a GreenMail SMTP server for each test and points the SMTP settings at it.
 */
public abstract class MailServerTestCase {

    static {
        MailUtil.CFG_SMTP_HOST.setValue("localhost");
        MailUtil.CFG_SMTP_PORT.setValue(ServerSetupTest.SMTP.getPort());
    }

    @Rule
    public final GreenMailRule server = new GreenMailRule(ServerSetupTest.SMTP);

    /**
     * Waits until count messages (one per recipient) have come in, and returns them all.
     */
    protected MimeMessage[] received(int count) {
        assertTrue("fewer than " + count + " mails", server.waitForIncomingEmail(10000, count));
        return server.getReceivedMessages();
    }
}
