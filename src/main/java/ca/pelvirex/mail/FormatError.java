/*
 * Unchecked exception for a malformed address, thrown by EmailAddressImpl when no @ is found.
 */
package ca.pelvirex.mail;

public class FormatError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FormatError(String msg) {
        super(msg);
    }
}
