package ca.pelvirex.mail;

/**
 * An email address component.
 */
public interface EmailAddress {
    /**
     * EmailAddressImpl returns the address rebuilt as user@host.
     */
    public String toString();
    public String getUser();
    public String getHost();
}
