/*
 * Contract for a named mailing list whose members are MailUserModule objects. Adding a member
 * returns the MailListUser link. sendEmail mails every member for a sender and throws
 * NotInListException when that sender is not permitted.
 */
package ca.pelvirex.mail;

import ca.pelvirex.util.Named;

import java.util.Collection;

import javax.mail.MessagingException;

/**
 * Models a mailing list.
 */
public interface MailList extends Named {

    /**
     * @return Collection <MailUserModule>
     */
    public Collection getRecipients();
    public MailListUser addRecipient(MailUserModule recipient);
    public void removeRecipient(MailUserModule recipient);
    public void sendEmail(String subject, String body,
            String from) throws NotInListException,
            MessagingException;
    /**
     * When true, senders who are not members may also mail the list.
     */
    public void setAllowExternalEmails(boolean allowFromExternal);

}
