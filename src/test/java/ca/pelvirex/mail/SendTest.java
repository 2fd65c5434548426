/*
 * Sends mail through the GreenMail server of MailServerTestCase in each way the package offers:
 * EMail with MailSender, EMail.send, MailUtil's helpers and TemplatedEMail. It checks the received
 * headers, parts and errors. It also covers debug output, outbound settings, address parsing and
 * MailException's message.
 */
package ca.pelvirex.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;
import ca.pelvirex.web.mail.TemplatedEMail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.mailet.MailAddress;
import org.apache.mailet.base.test.FakeMail;
import org.junit.Test;

public class SendTest extends MailServerTestCase {

    @Test
    public void sendsWithHeadersReplyToAndAttachmentsDeletingThoseMarked() throws Exception {
        File kept = file("kept.txt");
        File dropped = file("dropped.txt");
        EMail email = new EMail();
        email.addRecipient("ann@example.org", "Ann");
        // The sender becomes the Reply-To header, with its name.
        email.setSender("bob@example.org", "Bob");
        email.setSubject("Hello");
        email.setBody("<b>hi</b>", "text/html");
        email.addHeader("X-Tag", "t1");
        email.addAttachment(kept);
        // true marks dropped.txt for deletion once it is sent; kept.txt has no flag and must still
        // exist afterwards.
        email.addAttachment(dropped, true);
        MailSender sender = new MailSender("localhost");
        // 3025 is the port of the test server that MailServerTestCase configures.
        sender.setSMTPPort(3025);
        sender.send(email);

        MimeMessage msg = received(1)[0];
        assertEquals("Hello", msg.getSubject());
        assertEquals("Ann <ann@example.org>", msg.getHeader("To", null));
        assertEquals("Bob <bob@example.org>", msg.getHeader("Reply-To", null));
        assertEquals("t1", msg.getHeader("X-Tag", null));
        Multipart parts = (Multipart) msg.getContent();
        // The body is part 0 and the attachments follow in the order they were added, so
        // dropped.txt is part 2.
        assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
        assertEquals("<b>hi</b>", parts.getBodyPart(0).getContent());
        assertEquals("dropped.txt", parts.getBodyPart(2).getFileName());
        assertTrue(kept.exists());
        assertFalse(dropped.exists());
    }

    /**
     * Writes a small file in the working directory; QueueTest uses it too.
     */
    static File file(String name) throws Exception {
        File file = new File(name);
        FileWriter out = new FileWriter(file);
        out.write("contents of " + name);
        out.close();
        return file;
    }

    @Test
    public void theSmtpDialogueIsPrintedOnlyWhenDebugIsAskedFor() throws Exception {
        EMail email = new EMail();
        email.addRecipient("ann@example.org");
        email.setBody("body");
        MailSender sender = new MailSender("localhost");
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each print reach the buffer at once, and the finally block restores
        // System.out so later tests print normally.
        System.setOut(new PrintStream(printed, true));
        try {
            sender.send(email);
            MailUtil.sendMail("ann@example.org", "util", "body");
            // Neither a plain send nor MailUtil.sendMail prints JavaMail's SMTP debug lines.
            assertFalse(printed.toString(), printed.toString().contains("DEBUG SMTP"));
            // The debug lines appear only after setDebug.
            sender.setDebug();
            sender.send(email);
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("DEBUG SMTP"));
    }

    @Test
    public void withoutRecipientsTheCurrentUserGetsItIfTheUserHasAnEmail() throws Exception {
        final EMail email = new EMail();
        email.setSubject("to me");
        email.setBody("body");
        try {
            // An address without @ is refused as soon as it is added.
            email.addRecipient("ann");
            fail("address without @ taken");
        } catch (MessagingException e) {
            assertEquals("Invalid email: ann", e.getMessage());
        }
        try {
            // With no recipients, send falls back to the current user, here the default one, who
            // has no email address.
            email.send();
            fail("sent with no recipient");
        } catch (MessagingException e) {
            assertEquals("default has no email address.", e.getMessage());
        }
        // Runnable.run cannot throw MessagingException, so any such exception is caught into this
        // array and checked afterwards.
        final Exception[] error = new Exception[1];
        Security.runAs(new User("Ann", "ann@example.org"), new Runnable() {
            public void run() {
                try {
                    email.send();
                } catch (MessagingException e) {
                    error[0] = e;
                }
            }
        });
        assertNull(error[0]);
        // Ann, the user runAs made current, gets the mail, with her name in the To header.
        assertEquals("Ann <ann@example.org>", received(1)[0].getHeader("To", null));
    }

    @Test
    public void mailUtilSendsEachWaySettingTheHeadersGiven() throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Tag", "t2");
        String[] to = { "a@example.org" };
        // Six sendMail overloads, two sendMailBG calls and replyAsException each send one mail
        // with its own subject, so received waits for nine.
        MailUtil.sendMail(to, "1", "text/plain", "body", "me@example.org", headers);
        MailUtil.sendMail(to, "2", "body");
        MailUtil.sendMail("a@example.org", "3", "body");
        MailUtil.sendMail(to, "4", "body", "me@example.org");
        MailUtil.sendMail("a@example.org", "5", "body", "me@example.org");
        MailUtil.sendMail("a@example.org", "6", "text/html", "body", "me@example.org");
        MailUtil.sendMailBG("a@example.org", "7", "body");
        MailUtil.sendMailBG("a@example.org", "8", "body", "me@example.org");
        MimeMessage request = new MimeMessage((javax.mail.Session) null);
        request.setSubject("please");
        MailAddress admin = new MailAddress("admin@example.org");
        MailUtil.replyAsException(new Exception("it broke"), new FakeMail(request), admin, admin);

        Set<String> subjects = new TreeSet<String>();
        // The TreeSet keeps only distinct subjects, so a size of 9 shows that each of the nine
        // sends arrived.
        for (MimeMessage msg : received(9)) {
            subjects.add(msg.getSubject());
            // Only the first call passed the header map.
            if (msg.getSubject().equals("1")) {
                assertEquals("t2", msg.getHeader("X-Tag", null));
            }
            // The error reply's text body includes the exception's message.
            if (msg.getSubject().startsWith("An error")) {
                assertTrue(((String) msg.getContent()).contains("it broke"));
            }
        }
        assertEquals(9, subjects.size());
        assertEquals(admin, MailUtil.getFirstAddress(Arrays.asList(admin)));
    }

    @Test
    public void outboundSettingsAreCopiedSetAndTested() throws Exception {
        OutboundMailSettings settings = new OutboundMailSettings();
        // A new settings object picks up the configured port, 3025 from MailServerTestCase, and
        // test returns null when its send succeeds.
        assertEquals(3025, settings.port);
        assertNull(settings.test());
        ServerSocket closed = new ServerSocket(0);
        // A port that was bound and then closed has nothing listening on it.
        settings.port = closed.getLocalPort();
        closed.close();
        // set writes the port back into the configuration, which the next assertion reads.
        settings.set();
        assertEquals(settings.port, MailUtil.CFG_SMTP_PORT.getIntValue());
        assertTrue(settings.test().startsWith("Error sending: "));
        // The port is put back so that later tests in this run still reach the server.
        MailUtil.CFG_SMTP_PORT.setValue(3025);
    }

    @Test
    public void addressIsSplitAtTheFirstAtAndMustHaveOne() {
        // The part before @ is the user and the part after it the host; an address with no @
        // throws FormatError.
        EmailAddressImpl address = new EmailAddressImpl("ann@example.org");
        assertEquals("ann", address.getUser());
        assertEquals("example.org", address.getHost());
        try {
            new EmailAddressImpl("ann");
            fail("address without @ taken");
        } catch (FormatError e) {
        }
    }

    @Test
    public void mailExceptionMessageCarriesTheNestedOne() {
        // The nested exception's message follows " -- Nested exception message: ".
        assertEquals("send failed -- Nested exception message: timeout",
                new MailException("send failed", new Exception("timeout")).getMessage());
    }

    @Test
    public void templatedEmailTakesSubjectAndHtmlBodyFromItsTemplate() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("greeting", "Welcome");
        // The "welcome" template builds the subject and HTML body from the user and the params,
        // giving "Welcome Ann" here.
        TemplatedEMail email = new TemplatedEMail(new User("Ann", "ann@example.org"), "welcome", params);
        assertEquals("Welcome Ann", email.getSubject());
        // contentType is read through the cast to EMail.
        assertEquals("text/html", ((EMail) email).contentType);
        assertTrue(email.body, email.body.contains("<p>Welcome Ann, ann@example.org</p>"));
        try {
            // A template that cannot be found fails with a RuntimeException whose message ends in
            // var/templates/email/, the name and .xsl.
            new TemplatedEMail(email, "missing");
            fail("missing template taken");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().endsWith("var/templates/email/missing.xsl"));
        }
    }
}
