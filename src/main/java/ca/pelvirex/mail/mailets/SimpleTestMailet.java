/*
 * Mailet that prints a fixed line to standard output for each mail and does nothing else.
 */
package ca.pelvirex.mail.mailets;

import javax.mail.MessagingException;

import org.apache.mailet.base.GenericMailet;
import org.apache.mailet.Mail;

public class SimpleTestMailet extends GenericMailet {

    public void service(Mail mail) throws MessagingException {
        System.out.println("Serviced.");
    }

}
