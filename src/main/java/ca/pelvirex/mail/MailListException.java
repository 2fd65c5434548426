/*
 * MailException subtype for mailing-list errors; the nested cause, if given, has its message
 * appended to this one.
 */
package ca.pelvirex.mail;

/**
 * Exception for MailList's.
 */
public class MailListException extends MailException {

    private static final long serialVersionUID = 1L;

    public MailListException(String message) {
        super(message);
    }
    public MailListException(String message, Throwable nested) {
        super(message, nested);
    }

}
