/*
 * Read-only view of a mail attachment: its name, its content object and its MIME type.
 */
package ca.pelvirex.mail;

import ca.pelvirex.java.mime.MimeType;

/**
 * A mail Attachment.
 */
public interface Attachment {
    public String getName();
    public Object getObject();
    public MimeType getMimeType();
}
