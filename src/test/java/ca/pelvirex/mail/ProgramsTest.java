/*
 * Each program runs in a child JVM started by run, which collects its combined output and checks
 * its exit code. The socket watcher is tried on a listening port, on two ports that cannot be
 * reached and must each produce a mail, and without a required option. The mail tester is tried
 * with a good and a bad recipient.
 */
package ca.pelvirex.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * Runs the programs as their users do, from the repository root, and reads their exit codes.
 */
public class ProgramsTest extends MailServerTestCase {

    private static final String WATCHER = "ca.pelvirex.mail.watcher.SocketWatcher";
    private static final String TESTER = "test.ca.pelvirex.mail.MailTester";

    /**
     * Uses the running JVM's java binary and classpath, with the basedir system property as
     * working directory, and merges stderr into stdout. All output is read before waitFor, so the
     * child cannot block on a full pipe. The output is the assertion message, so a wrong exit code
     * shows what the program printed.
     */
    private static String run(int exitCode, String... mainAndArgs) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(mainAndArgs));
        Process process = new ProcessBuilder(command).directory(new File(System.getProperty("basedir")))
                .redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        IOUtil.copy(process.getInputStream(), output);
        assertEquals(output.toString(), exitCode, process.waitFor());
        return output.toString();
    }

    @Test
    public void socketWatcherMailsWhenThePortIsDown() throws Exception {
        // 3025 is the GreenMail SMTP port that MailServerTestCase sets up, so the watched port is
        // listening and the watcher exits 0.
        assertTrue(run(0, WATCHER, "--host", "localhost", "--port", "3025", "--email", "ops@example.org",
                "--smtp-host", "localhost", "--smtp-port", "3025").contains("It's up."));
        // Binding port 0 takes a free port, and closing it at once leaves nothing listening there,
        // so the connect fails.
        ServerSocket closed = new ServerSocket(0);
        String port = "" + closed.getLocalPort();
        closed.close();
        assertTrue(run(255, WATCHER, "--host", "localhost", "--port", port, "--email", "ops@example.org",
                "--smtp-host", "localhost", "--smtp-port", "3025", "--prefix", "[mon]").contains("It's down!"));
        MimeMessage msg = received(1)[0];
        // The subject is the --prefix value followed by host:port and the failure.
        assertEquals("[mon] localhost:" + port + " could not connect", msg.getSubject());
        assertEquals("ops@example.org", msg.getHeader("To", null));
        // another I/O error: the kernel connects no TCP socket to the broadcast address
        assertTrue(run(255, WATCHER, "--host", "255.255.255.255", "--port", "80", "--email", "ops@example.org",
                "--smtp-host", "localhost", "--smtp-port", "3025", "--prefix", "[mon]").contains("It's down!"));
        // received returns every message so far, so the second one is the broadcast-address
        // report.
        assertEquals("[mon] 255.255.255.255:80 could not connect", received(2)[1].getSubject());

        // Leaving out --email ends with exit code 1 and the usage text, which puts a tab between
        // each option and its help.
        String usage = run(1, WATCHER, "--host", "localhost");
        assertTrue(usage, usage.contains("Missing required argument: --email"));
        assertTrue(usage, usage.contains("--smtp-host VALUE\tHost to send mail via."));
    }

    @Test
    public void mailTesterSendsThroughTheShippedSettings() throws Exception {
        // No SMTP options are passed, so the mail goes out through the settings the program reads
        // itself.
        run(0, TESTER, "--to", "bob@example.org");
        MimeMessage msg = received(1)[0];
        assertEquals("Test Email", msg.getSubject());
        assertEquals("bob@example.org", msg.getHeader("To", null));
        assertTrue(run(1, TESTER, "--to", "bob").contains("Invalid email: bob"));
    }
}
