/*
 * Stores a mail list with one member in the repository and reads the links back through a fresh
 * connection. It then checks who may post, and removes the member both in memory and in storage.
 */
package ca.pelvirex.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.RepositoryManager;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.security.store.UserModuleImpl;
import ca.pelvirex.security.user.User;

import java.util.Arrays;
import java.util.Collections;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class MailListTest extends MailServerTestCase {

    @Test
    public void listsAreStoredAndOnlyMembersPostUnlessOutsidersAreAllowed() throws Exception {
        Transaction tx = RepositoryManager.getRepository().takeConnection().getTransaction();
        // nanoTime keeps the address and the list name unique across runs, because stored objects
        // outlive a test.
        String email = "ann" + System.nanoTime() + "@example.org";
        User ann = new User("Ann", email);
        MailUserModule module = UserModuleImpl.createModule(MailUserModule.class, ann);
        MailListImpl list = new MailListImpl("team" + System.nanoTime(), "the team");
        MailListUser link = list.addRecipient(module);
        ann.save(tx);
        module.save(tx);
        list.save(tx);
        link.save(tx);
        // The user, the module, the list and the link between list and module are all saved in one
        // transaction before it commits.
        tx.commitTransaction();

        // A separate repository connection sees only committed data, so these lookups show that
        // the commit stored the links.
        Transaction next = new ObjectRepository().takeConnection().getTransaction();
        assertEquals(email, MailListUser.getUsersFor(list, next).iterator().next().getOwner().getEmail());
        assertEquals(list.getName(), MailListUser.getListsFor(module, next).iterator().next().getName());
        // Posting is checked against the sender address: a member's post goes through, while an
        // outsider's throws NotInListException until external emails are allowed.
        list.sendEmail("from a member", "body", email);
        try {
            list.sendEmail("from outside", "body", "eve@example.org");
            fail("outsider posted");
        } catch (NotInListException e) {
        }
        list.setAllowExternalEmails(true);
        list.sendEmail("from outside", "body", "eve@example.org");
        // Both accepted posts reach the single member, in the order they were sent.
        MimeMessage[] received = received(2);
        assertEquals("from a member", received[0].getSubject());
        assertEquals(email, received[0].getHeader("To", null));
        assertEquals("from outside", received[1].getSubject());

        // removeRecipient changes only the in-memory list. populate reloads it from storage, where
        // the link still exists, so the member reappears.
        list.removeRecipient(module);
        assertTrue(list.getRecipients().isEmpty());
        list.populate(tx);
        assertEquals(Arrays.asList(module), list.getRecipients());
        MailListUser.removeFromList(module, list, null, tx);
        tx.commitTransaction();
        // Once removeFromList is committed no users remain linked, and a second removal throws
        // MailException naming the address and the list.
        assertEquals(Collections.emptyList(), MailListUser.getUsersFor(list, tx));
        try {
            MailListUser.removeFromList(module, list, null, tx);
            fail("removed twice");
        } catch (MailException e) {
            assertEquals(email + " is not subscribed to " + list.getName(), e.getMessage());
        }
    }
}
