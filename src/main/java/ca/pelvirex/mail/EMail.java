/*
 * Builds an outgoing message from recipients, a subject, a body with its content type, a sender,
 * extra headers and file attachments. It then hands itself to MailSender, either to send at once
 * through send or to queue through queue or enqueue. Addresses given to addRecipient, setFrom and
 * setSender must contain an @, and they are wrapped as "Name <address>" when a full name is
 * supplied. validate fills in the current user when there are no recipients and requires a sender.
 */
package ca.pelvirex.mail;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * An email that may be sent using the MailSender.
 */
public class EMail implements Serializable {

    private static final long serialVersionUID = 1L;

    final List<String> recipients   = new ArrayList<String>();
    protected String subject;
    protected String body;
    /**
     * Starts from the configured default. setSender never stores null because getFullEmail rejects
     * it, so validate fails on the sender only when that default is null.
     */
    String sender = MailUtil.CFG_DEFAULT_SENDER.getStringValue();  // default sender
    /**
     * Keyed by header name; a repeated key replaces the earlier value, which is how addReplyTo
     * overwrites Reply-To.
     */
    Map<String,String> headers = new HashMap<String,String>();
    /**
     * Null until setBody is called.
     */
    String contentType;

    /**
     * Always true, so getFullEmail rejects every address that lacks an @.
     */
    final boolean enforceAt = true;         // require an @ in email addresses

    private final List<AttachmentInfo> attachments = new ArrayList<AttachmentInfo>();
    
    private static final Logger log = Logger.getLogger(EMail.class);


    /**
     * Sets the Reply-To header.
     */
    public void addReplyTo(String email) {
        headers.put("Reply-To", email);
    }

    public void send() throws MessagingException {
        MailSender.sendNow(this);
    }
    
    /**
     * This check changes the message: with no recipients it adds the current user as "Name
     * <email>". Once a recipient is present, a second call adds nothing.
     */
    public void validate() throws MessagingException {
        if(sender == null) {
            throw new MessagingException("A sender was not given.");
        }
        if(recipients.isEmpty()) {
            User currUser = Security.currentUser();
            String currEmail = currUser.getEmail();
            if(currEmail == null)
                throw new MessagingException(currUser.getName() +
                        " has no email address.");
            recipients.add(currUser.getName() + " <" + currEmail + ">");
        }        
    }
    
    public Object queue() throws MessagingException {
        return MailSender.enqueue(this);
    }

    
    /**
     * Alias of queue; it returns whatever MailSender.enqueue returns.
     */
    public Object enqueue() throws MessagingException {
        return queue();
    }
    
    public void addRecipient(String recipientEmail) throws MessagingException {
        addRecipient(recipientEmail, null);
    }
    
    public void addRecipient(String recipientEmailAddr, String fullName) throws MessagingException {
        recipients.add(getFullEmail(recipientEmailAddr, fullName));
    }
    
    
    public void setSubject(String subject) {
        this.subject = subject;
    }
    
    public void setFrom(String email) throws MessagingException {
        setSender(email, null);
    }
    
    public void setSender(String email, String fullName) throws MessagingException {
        this.sender = getFullEmail(email, fullName);
    }
    
    private String getFullEmail(String email, String fullName) throws MessagingException {
        if ((email == null) || (enforceAt && !email.contains("@"))) {
            throw new MessagingException("Invalid email: " + email);
        }
        if(fullName == null) {
            return email;
        } else {
            return fullName + " <" + email + ">";
        }
    }

    public void setBody(String body) {
        // Defaults the content type to text/plain.
        setBody(body, "text/plain");
    }
    
    public void setBody(String body, String contentType) {
        this.body = body;
        this.contentType = contentType;
    }

    public void addHeader(String key, String val) {
        headers.put(key, val);
    }
    

    /**
     * Adds in array order; an invalid entry throws after the earlier entries have already been
     * added.
     */
    public void addRecipients(String[] recipients) throws MessagingException {
        for(String r : recipients)
            addRecipient(r);
    }


    public String getSubject() {
        return subject;
    }

    /**
     * Returns the live list, so changes made by the caller alter what is sent.
     */
    public List<String> getRecipients() {
        return recipients;
    }
    
    /**
     * Stores only the file reference and the flag; the file is not read here.
     */
    public void addAttachment(File attachment, boolean deleteOnSend) {
        attachments.add(new AttachmentInfo(attachment, deleteOnSend));
    }
    
    public void addAttachment(File attachment) {
        addAttachment(attachment, false);
    }

    public List<AttachmentInfo> getAttachments() {
        return attachments;
    }

    /**
     * Uses the user's name as the display name; throws if the user's email is null or lacks an @.
     */
    public void addRecipient(User user) throws MessagingException {
        addRecipient(user.getEmail(), user.getName());
    }
    
    /**
     * A file attached to the email, and whether it is deleted once sent.
     */
    public class AttachmentInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Because AttachmentInfo is a non-static inner class, each instance also holds a reference
         * to the EMail that created it.
         */
        public final File file;
        public final boolean deleteOnSend;
        public AttachmentInfo(File attachment, boolean deleteOnSend) {
            this.file = attachment;
            this.deleteOnSend = deleteOnSend;
        }
    }

}
