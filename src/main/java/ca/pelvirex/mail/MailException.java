package ca.pelvirex.mail;

import java.io.PrintWriter;

import javax.mail.MessagingException;

/**
 * Exception derived from MessagingExceptions.
 * 
 * Carries a nested exception whose message and stack trace are reported
 * along with this one.
 */
public class MailException extends MessagingException {

    private static final long serialVersionUID = 1L;
    private Throwable nested;

    public MailException(String message) {
        super(message);
    }
    
    public MailException(String message, Throwable nested) {
        // Delegates to the one-argument form, then keeps the cause. A null cause behaves like the
        // plain constructor.
        this(message);
        this.nested = nested;
    }
    
    public Throwable getNestedException() {
        return nested;
    }    

    /**
     * Prints the stack trace to a PrintWriter, followed by that of the nested exception.
     */
    public void printStackTrace(PrintWriter out) {
        super.printStackTrace(out);
        if(nested != null) {
            out.println("nested exception: ");
            nested.printStackTrace(out);
        }
    }
    
    /**
     * Gets the exception message along with the nested exception's message
     * 
     * @see javax.mail.MessagingException#getMessage()
     */
    public String getMessage() {
        // Appends the nested message, e.g. "send failed -- Nested exception message: timeout".
        // With no nested exception the message is unchanged.
        String result = super.getMessage();
        if(nested != null) {
            result += " -- Nested exception message: " + nested.getMessage();
        }
        return result;
    }

}
