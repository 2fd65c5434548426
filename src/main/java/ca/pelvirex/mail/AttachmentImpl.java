/*
 * Persistable attachment that keeps a name, an untyped content object and a MIME type. All three
 * are set once through the package-private constructor and are read back only through the getters.
 * The protected no-argument constructor leaves every field null.
 */
package ca.pelvirex.mail;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.util.PersistentObjectImpl;

/**
 * An implementation of an attachment.
 */
public class AttachmentImpl extends PersistentObjectImpl implements Attachment {
    
    /**
     * Limited to 256 characters by StringLength and marked Searchable in the field mapping.
     */
    @StringLength(256)
    @JSQLFieldMapping.Searchable
    private String name;
    /**
     * Stored as given; getObject returns it unchanged, with no check against the MIME type.
     */
    private Object contents;
    private MimeType type;
    
    /**
     * Package-private, so attachments are created only from within ca.pelvirex.mail.
     */
    AttachmentImpl(String name, Object toAttach, MimeType mimeType) {
        super();
        this.name = name;
        this.contents = toAttach;
        this.type = mimeType;
    }
    
    // for dao
    protected AttachmentImpl() {}

    public String getName() {
        return name;
    }
    
    public Object getObject() {
        return contents;
    }

    public MimeType getMimeType() {
        return type;
    }
    
}
