/*
 * Tests mailets and mail applications by handing fake mails straight to their service method and
 * checking logs, console output, stored data and reply mails. Every mailet is set up through init
 * with a fake config, and mail builds a one-recipient message with a fixed sender. The two
 * Listserv tests share the list and member stored by storeList and read replies back through
 * received, in the order those replies arrive. Recorder shows which user a handler runs as, and
 * whether its save outlives the handler depending on its commit flag.
 */
package ca.pelvirex.mail.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.mail.MailListImpl;
import ca.pelvirex.mail.MailServerTestCase;
import ca.pelvirex.mail.MailUserModule;
import ca.pelvirex.mail.mailets.SimpleTestMailet;
import ca.pelvirex.mail.mailets.TestMailet;
import ca.pelvirex.repository.RepositoryManager;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.store.UserModuleImpl;
import ca.pelvirex.security.user.User;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.Arrays;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.base.GenericMailet;
import org.apache.mailet.base.test.FakeMail;
import org.apache.mailet.base.test.FakeMailContext;
import org.apache.mailet.base.test.FakeMailetConfig;
import org.junit.Test;

public class MailetTest extends MailServerTestCase {

    /**
     * The nanoTime suffix gives each load of this class its own list name, and MEMBER is that name
     * at example.org.
     */
    private static final String LIST = "team" + System.nanoTime();
    private static final String MEMBER = LIST + "@example.org";

    /**
     * Builds a message with the given subject and the text "body" on a null Session, addressed to
     * exactly one recipient.
     */
    static Mail mail(String from, String to, String subject) throws MessagingException {
        MimeMessage msg = new MimeMessage((Session) null);
        msg.setSubject(subject);
        msg.setText("body");
        final MailAddress sender = new MailAddress(from);
        // The anonymous subclass makes getSender return the address parsed from from, whatever
        // FakeMail would report otherwise.
        FakeMail mail = new FakeMail(msg) {
            public MailAddress getSender() {
                return sender;
            }
        };
        mail.setRecipients(Arrays.asList(new MailAddress(to)));
        return mail;
    }

    /**
     * Generic so callers keep the concrete type, such as Recorder, and can read its fields after
     * service. The adminEmail set here is the address the unknown-list test expects its admin
     * copies to go to.
     */
    static <M extends GenericMailet> M init(M mailet) throws MessagingException {
        FakeMailetConfig config = new FakeMailetConfig("mailet", new FakeMailContext());
        config.setProperty("adminEmail", "admin@example.org");
        mailet.init(config);
        return mailet;
    }

    @Test
    public void testMailetsLogAndPrint() throws Exception {
        StringWriter log = new StringWriter();
        // Root-logger output from all three mailets lands in log, formatted by SimpleLayout as
        // "LEVEL - message".
        Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush makes the printed text reach the buffer without an explicit flush; the
        // finally block restores the real System.out even when a mailet throws.
        System.setOut(new PrintStream(printed, true));
        try {
            init(new TestMailApplication()).service(mail("ann@example.org", "app@example.org", "hi"));
            init(new TestMailet()).service(mail("ann@example.org", "app@example.org", "hi"));
            init(new SimpleTestMailet()).service(mail("ann@example.org", "app@example.org", "hi"));
        } finally {
            System.setOut(stdout);
        }
        assertTrue(log.toString(), log.toString().contains("INFO - TestHandler.service()"));
        assertTrue(log.toString(), log.toString().contains("INFO - Service called"));
        // Only "Serviced." may be printed, so none of the three mailets may write anything else to
        // System.out.
        assertEquals("Serviced.", printed.toString().trim());
    }

    /**
     * Its handler notes who it runs as and saves a user named "marker", then commits or not.
     */
    static class Recorder extends MailApplication {
        User ranAs;
        boolean commit;
        final String marker = "marker" + System.nanoTime() + "@example.org";

        protected MailHandler getHandlerFor(Mail mail, Transaction tx) {
            return new MailHandler(this, mail, tx) {
                protected boolean doService(Mail mail, Transaction tx) {
                    // Read while the handler runs, so it shows the user the application set for
                    // this mail.
                    ranAs = Security.currentUser();
                    new User("marker", marker).save(tx);
                    // The result decides commit or rollback: with false the marker must not be
                    // found afterwards, and with true it must be.
                    return commit;
                }
            };
        }

        /**
         * Counts users with this instance's marker email through a newly taken transaction, so
         * only committed saves are seen.
         */
        int markers() throws Exception {
            Transaction tx = RepositoryManager.getRepository().takeConnection().getTransaction();
            return JSQLQuery.getObjectByFieldQuery(User.class, "email", marker).getObjects(tx).size();
        }
    }

    @Test
    public void applicationRunsAsTheStoredSenderAndTheHandlerCommitsOrRollsBack() throws Exception {
        Transaction tx = RepositoryManager.getRepository().takeConnection().getTransaction();
        User ann = new User("Ann", "ann" + System.nanoTime() + "@example.org");
        ann.save(tx);
        // Ann is committed before service so that the application can find her by sender address.
        tx.commitTransaction();
        Recorder app = init(new Recorder());

        app.service(mail(ann.getEmail(), "app@example.org", "hi"));
        // assertSame holds only if the application looks Ann up and gets back the very instance
        // saved here.
        assertSame(ann, app.ranAs);
        assertEquals(0, app.markers());
        app.commit = true;
        app.service(mail("stranger@example.org", "app@example.org", "hi"));
        // A sender with no stored user runs as the default user, and the marker count rises from 0
        // to 1 only after commit is set.
        assertSame(Security.getDefaultUser(), app.ranAs);
        assertEquals(1, app.markers());
    }

    /**
     * Saves Ann, her mail module, the list and the list's recipient link to Ann's module in one
     * transaction, committed once.
     */
    private static void storeList() throws Exception {
        Transaction tx = RepositoryManager.getRepository().takeConnection().getTransaction();
        User ann = new User("Ann", MEMBER);
        MailUserModule module = UserModuleImpl.createModule(MailUserModule.class, ann);
        MailListImpl list = new MailListImpl(LIST, "the team");
        ann.save(tx);
        module.save(tx);
        list.save(tx);
        list.addRecipient(module).save(tx);
        tx.commitTransaction();
    }

    @Test
    public void listservAnswersListMailAndManagerActionsToTheSender() throws Exception {
        storeList();
        Listserv listserv = init(new Listserv());
        listserv.service(mail(MEMBER, LIST + "@lists.example", "Hi all"));
        listserv.service(mail(MEMBER, LIST + "-manager@lists.example", "REMOVE me"));
        listserv.service(mail(MEMBER, LIST + "-manager@lists.example", "help"));
        // A null subject still gets a reply; its subject shows that the help action is chosen and
        // that the subject prints as "null".
        listserv.service(mail(MEMBER, LIST + "-manager@lists.example", null));
        MimeMessage[] replies = received(4);
        // Each reply subject is "received", then "list message" or the action name with "manager
        // request", then ": " and the original subject.
        String[] subjects = { "received list message: Hi all", "received remove manager request: REMOVE me",
            "received help manager request: help", "received help manager request: null" };
        for (int i = 0; i < subjects.length; i++) {
            assertEquals(subjects[i], replies[i].getSubject());
            assertEquals(MEMBER, replies[i].getHeader("To", null));
        }
        assertEquals(LIST + "@lists.example", replies[0].getHeader("From", null));
    }

    @Test
    public void listservMailsAnUnknownActionOrListToTheSenderAndTheAdmin() throws Exception {
        storeList();
        Listserv listserv = init(new Listserv());
        // The first address names a real list with the unknown action "bogus"; the second names a
        // list that is not stored.
        String[] recipients = { LIST + "-manager@lists.example", "nolist@lists.example" };
        for (String recipient : recipients) {
            try {
                listserv.service(mail(MEMBER, recipient, "bogus"));
                fail("error not thrown for " + recipient);
            } catch (MessagingException e) {
            }
        }
        // each recipient's mails in the order sent
        MimeMessage[] errors = received(4);
        String[] to = { MEMBER, MEMBER, "admin@example.org", "admin@example.org" };
        for (int i = 0; i < errors.length; i++) {
            assertEquals("An error occured during the processing of your request.", errors[i].getSubject());
            assertEquals(to[i], errors[i].getHeader("To", null));
            // Even indices, the first mail each recipient got, come from the bogus action; odd
            // ones carry the NoSuchObjectException from the missing list.
            assertTrue(((String) errors[i].getContent()).contains(i % 2 == 0
                    ? "Could not find manager action matching: bogus" : "NoSuchObjectException"));
        }
    }
}
