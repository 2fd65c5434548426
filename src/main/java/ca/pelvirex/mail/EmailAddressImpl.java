/*
 * Splits an address string at its first @ into a user part and a host part, throwing FormatError
 * when there is no @.
 */
package ca.pelvirex.mail;

public class EmailAddressImpl implements EmailAddress {

    private String user;
    private String host;

    public EmailAddressImpl(String address) throws FormatError {
        // Example: "a@b@c" gives user "a" and host "b@c", while "@x" gives an empty user; a null
        // address throws NullPointerException.
        int pos = address.indexOf("@");
        if (pos == -1) {
            throw new FormatError("Could not find @ in: " + address);
        }
        this.user = address.substring(0, pos);
        this.host = address.substring(pos + 1);
    }

    public String getHost() {
        return this.host;
    }

    public String getUser() {
        return this.user;
    }

    public String toString() {
        return user + "@" + host;
    }
}
