/*
 * Persistent link record joining one MailUserModule to one MailList; these records are how list
 * membership is stored. The static lookups query links by the listKey or userKey field through
 * JSQLQuery and collect the opposite end of each link. removeFromList selects the link for one
 * list and user pair and deletes it in the given transaction. Lists and users are cast to
 * PersistentObject to read their keys, so other implementations fail with ClassCastException.
 */
package ca.pelvirex.mail;

import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.repository.util.PersistentObjectImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The table of users that need to get emails when a list mail is sent.
 */
public class MailListUser extends PersistentObjectImpl {

    protected static Logger log = Logger.getLogger(MailListUser.class);

    /**
     * Both ends of the link; they stay null when the object is built through the protected
     * constructor.
     */
    private MailList          list = null;
    private MailUserModule    user = null;

    /**
     * for DAO only
     */
    protected MailListUser() {
        super();
    }

    /**
     * Package-private, so only code in ca.pelvirex.mail links a user to a list, as
     * MailListImpl.addRecipient does.
     */
    MailListUser(MailUserModule user, MailList list) {
        this.user = user;
        this.list = list;
        log.debug("Mail list user created: " + this + " user:" + user
                + " list:" + list);
    }

    public static Collection<MailUserModule> getUsersFor(MailList list,
            Transaction tx) throws ObjectRepositoryException {
                // Matches the listKey field against the list's repository key.
                QueryContext<MailListUser> query = JSQLQuery
                .getObjectByFieldQuery(MailListUser.class, "listKey", ((PersistentObject) list)
                        .getKey());
                List<MailListUser> mailListUsers = query
                .getObjects(tx);
                // Results keep query order; no matches yields an empty collection rather than
                // null.
                Collection<MailUserModule> results = new ArrayList<MailUserModule>();
                Iterator<MailListUser> i = mailListUsers.iterator();
                while (i.hasNext()) {
                    MailListUser curr = i.next();
                    // Reads the user end of each link directly from its private field.
                    results.add(curr.user);
                }
                return results;
            }

    /**
     * Mirror of getUsersFor: it matches on userKey and collects the list end of each link.
     */
    public static Collection<MailList> getListsFor(MailUserModule user,
            Transaction tx) throws ObjectRepositoryException {
                QueryContext<MailListUser> query = JSQLQuery
                .getObjectByFieldQuery(MailListUser.class, "userKey", ((PersistentObject) user)
                        .getKey());
                List<MailListUser> mailListUsers = query
                .getObjects(tx);
                Collection<MailList> results = new ArrayList<MailList>();
                Iterator<MailListUser> i = mailListUsers.iterator();
                while (i.hasNext()) {
                    MailListUser curr = i.next();
                    results.add(curr.list);
                }
                return results;
            }

    /**
     * Remove this user from this list, failing with a MailException if the
     * user is not subscribed.
     */
    public static void removeFromList(MailUserModule user, MailList list,
            ObjectRepositoryConnection conn, Transaction tx)
            throws ObjectRepositoryException, MailException {
        // Matches listKey and userKey together, so only the link for this exact pair is selected.
        QueryContext<MailListUser> query = JSQLQuery.getObjectByFieldsQuery(MailListUser.class,
                new String[] { "listKey", "userKey" }, 
                new Object[] {  ((PersistentObject) list).getKey(),
                ((PersistentObject) user).getKey()});
        try {
            // When no link matches, getObject throws NoSuchObjectException, which is turned into a
            // MailException naming the email and the list. Other repository errors propagate
            // unchanged.
            MailListUser mlu = query.getObject(tx);
            mlu.remove(tx);
            log.debug("Removed " + user.getOwner().getEmail() + " from " + list.getName());
        } catch(NoSuchObjectException e) {
            throw new MailException(user.getOwner().getEmail() +
                    " is not subscribed to " + list.getName());
        }
    }

}
