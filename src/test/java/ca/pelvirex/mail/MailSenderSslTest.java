/*
 * Sends one mail through MailSender with SSL turned on to a GreenMail SMTPS server, and checks
 * that it arrives with its subject. This shows that any provider MailSender installs still lets
 * the JDK's SSL connect.
 */
package ca.pelvirex.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Rule;
import org.junit.Test;

/**
 * MailSender over SMTPS: the provider it installs must leave the JDK's SSL at work.
 */
public class MailSenderSslTest {
    @Rule
    public final GreenMailRule server = new GreenMailRule(ServerSetupTest.SMTPS);

    @Test
    public void sendsOverSslWithTheJdkProvider() throws Exception {
        // GreenMail's certificate is its own, so trust any for this test
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        // setDefault replaces the SSL context for the whole JVM for the rest of the run, so later
        // SSL connections in the same JVM accept any certificate too.
        SSLContext.setDefault(ctx);
        EMail email = new EMail();
        email.addRecipient("ann@example.org");
        email.setSubject("over ssl");
        email.setBody("b");
        MailSender sender = new MailSender("localhost", null, null);
        // The server's SMTPS port replaces the configured SMTP one, and useSMTPSSL is called
        // before send so the connection is made over SSL.
        sender.setSMTPPort(ServerSetupTest.SMTPS.getPort());
        sender.useSMTPSSL();
        sender.send(email);
        // Waits up to 5000 ms for one message to arrive.
        assertTrue(server.waitForIncomingEmail(5000, 1));
        assertEquals("over ssl", server.getReceivedMessages()[0].getSubject());
    }
}
