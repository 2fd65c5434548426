package ca.pelvirex.mail.listserv;

/**
 * This has no methods, so any class can be a monitored source.
 */
public interface MailSource {
}
