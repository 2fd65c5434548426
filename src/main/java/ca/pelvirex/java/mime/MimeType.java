/*
 * A MIME content type held as its text, which toString returns; the constructor is private, so
 * only constants declared here, such as TEXT_HTML, exist.
 */
package ca.pelvirex.java.mime;

import java.io.Serializable;

/**
 * A MIME content type such as "text/html".
 */
public class MimeType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final MimeType TEXT_HTML = new MimeType("text/html");

    private final String type;

    private MimeType(String type) {
        this.type = type;
    }

    public String toString() {
        return type;
    }
}
