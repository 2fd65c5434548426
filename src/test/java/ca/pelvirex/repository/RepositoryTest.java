/*
 * Checks how the repository handles a User and its MailUserModule. Saves stay invisible to queries
 * until commit, and a rollback discards them. Committed objects come back as the same instances,
 * also when looked up by owner key, and a new ObjectRepository loads the data again from storage.
 * After a committed remove, a lookup throws NoSuchObjectException.
 */
package ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.mail.MailUserModule;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.security.store.UserModuleImpl;
import ca.pelvirex.security.user.User;

import org.junit.Test;

public class RepositoryTest {

    @Test
    public void savesWaitForCommitAndAreFoundByTheNextLoad() throws Exception {
        String email = "u" + System.nanoTime() + "@example.org";
        Transaction tx = RepositoryManager.getRepository().takeConnection().getTransaction();
        User user = new User("u", email);
        MailUserModule module = UserModuleImpl.createModule(MailUserModule.class, user);
        QueryContext<User> byEmail = JSQLQuery.getObjectByFieldQuery(User.class, "email", email);
        user.save(tx);
        module.save(tx);
        // Saved but not yet committed, so the query must still find nothing.
        assertTrue(byEmail.getObjects(tx).isEmpty());
        tx.rollbackTransaction();
        // After the rollback there is nothing left for this commit to store.
        tx.commitTransaction();
        assertTrue(byEmail.getObjects(tx).isEmpty());

        user.save(tx);
        module.save(tx);
        tx.commitTransaction();
        // Lookup returns the saved instance itself, not an equal copy.
        assertSame(user, byEmail.getObject(tx));
        // ownerKey names no field: it is the key of the user in the superclass's field "owner"
        QueryContext<MailUserModule> byOwner = JSQLQuery.getObjectByFieldQuery(MailUserModule.class,
                "ownerKey", user.getKey());
        assertSame(module, byOwner.getObject(tx));

        Transaction next = new ObjectRepository().takeConnection().getTransaction();
        // A new ObjectRepository loads from storage, so the owner is compared by email, not by
        // identity.
        assertEquals(email, byOwner.getObject(next).getOwner().getEmail());

        // The removal counts only once committed; after that getObject must throw
        // NoSuchObjectException rather than return null.
        user.remove(tx);
        tx.commitTransaction();
        try {
            byEmail.getObject(tx);
            fail("removed user found");
        } catch (NoSuchObjectException e) {
        }
    }
}
