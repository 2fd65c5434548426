/*
 * Mailing list held in memory as an ordered list of MailUserModule members, loaded through
 * MailListUser link records by populate or populateUsers. sendEmail accepts a sender whose address
 * equals some member owner's email, or any sender when external mail is allowed. It then passes
 * every member owner's email to MailUtil.sendMail. The external flag also has an int form, 0 or 1.
 */
package ca.pelvirex.mail;

import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.util.NamedImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.mail.MessagingException;

/**
 * An implementation of a MailList using a list of MailUserModules.
 */
public class MailListImpl extends NamedImpl implements MailList {

    /**
     * Duplicates are allowed; nothing stops the same member being added twice.
     */
    private final List<MailUserModule> users               = new ArrayList<MailUserModule>();
    /**
     * By default only members may send.
     */
    private boolean allowFromExternal = false;

    /**
     * for DAO only
     */
    protected MailListImpl() {
        super();
    }

    public MailListImpl(String name, String description) {
        super(name, description);
    }

    /**
     * Adds the member in memory and returns a new link object; this method does not store the
     * link.
     */
    public MailListUser addRecipient(MailUserModule recipient) {
        users.add(recipient);
        return new MailListUser(recipient, this);
    }

    public Collection getRecipients() {
        return users;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Removes the first equal element per List.remove; no repository record is changed.
     */
    public void removeRecipient(MailUserModule recipient) {
        this.users.remove(recipient);
    }

    public void sendEmail(String subject, String body, String from)
            throws NotInListException, MessagingException {
                // Compares from exactly and case-sensitively against each owner's email, without
                // stopping at a match. A null from throws NullPointerException, provided the list
                // has at least one member.
                boolean member = false;
                for (MailUserModule user : users) {
                    member |= from.equals(user.getOwner().getEmail());
                }
                if (allowFromExternal || member) {
                    // Recipients follow list order, so a sender who is a member also receives the
                    // mail.
                    String[] recipients = new String[users.size()];
                    for (int i = 0; i < recipients.length; i++) {
                        recipients[i] = users.get(i).getOwner().getEmail();
                    }
                    MailUtil.sendMail(recipients, subject, body, from);
                } else {
                    throw new NotInListException(this, from);
                }
            }

    public void setAllowExternalEmails(boolean allowFromExternal) {
        this.allowFromExternal = allowFromExternal;
    }
    
    /**
     * Provide method to populate list of owners (users).
     */
    public void populate(Transaction tx) throws ObjectRepositoryException {
        populateUsers(tx);
    }
    
    /**
     * A dao populator.
     */
    public void populateUsers(Transaction tx) throws ObjectRepositoryException {
        // Appends without clearing, so calling it on a list that already has members duplicates
        // them.
        this.users.addAll(MailListUser.getUsersFor(this, tx));
    }

    /**
     * Int form of the flag: true maps to 1 and false to 0.
     */
    private int getAllowFromExternalAsInt() {
        return this.allowFromExternal ? 1 : 0;
    }
    
    /**
     * Any positive value sets the flag, so 2 reads as true and 0 or -1 as false.
     */
    private void setAllowFromExternalAsInt(int val) {
        this.allowFromExternal = val > 0;
    }

}
