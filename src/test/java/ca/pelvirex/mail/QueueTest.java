/*
 * Drives the mail queue through three stages: one successful send, ten failed sends after the SMTP
 * server stops, and shutdown of the sender thread. It watches EmailEvents on the MessageBus and
 * the queue files under var/mail. A queued mail's key is its file name there, and the test checks
 * that the file is gone once the mail's event has arrived.
 */
package ca.pelvirex.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.shutdown.ShutdownEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class QueueTest extends MailServerTestCase {

    /**
     * Filled by the listener on the sender's thread and emptied by the test thread; both lock the
     * list itself.
     */
    private final List<EmailEvent> events = new ArrayList<EmailEvent>();

    @Test
    public void queuedMailIsSentOrRetriedThenDroppedUntilShutdown() throws Exception {
        // Files left by earlier runs would be sent as well and produce extra events, so the queue
        // folder is emptied first.
        File[] left = new File("var/mail").listFiles();
        for (int i = 0; left != null && i < left.length; i++) {
            left[i].delete();
        }
        MailSender.CFG_DEFAULT_RETRY_INTERVAL.setValue(10);
        MessageBus.subscribe(EmailEvent.class, new Listener() {
            public boolean onEvent(Object notifier, Event event) {
                synchronized (events) {
                    events.add((EmailEvent) event);
                }
                return true;
            }
        });
        EMail email = new EMail();
        email.addRecipient("ann@example.org");
        email.setSubject("queued");
        email.setBody("body");
        // The true flag marks the attachment for deletion after sending.
        email.addAttachment(SendTest.file("queued.txt"), true);
        // a sender made for its own sends leaves the queue to the shared one
        new MailSender("localhost");
        Object sent = email.queue();

        MimeMessage msg = received(1)[0];
        assertEquals("queued", msg.getSubject());
        // Part 0 is the body, so the attachment is part 1.
        assertEquals("queued.txt", ((Multipart) msg.getContent()).getBodyPart(1).getFileName());
        EmailEvent event = nextEvent();
        assertTrue(event instanceof SentEmailEvent);
        assertEquals(sent, event.key);
        assertFalse(new File("var/mail", (String) sent).exists());

        // With the server stopped each send fails, and each mail must end in a SendFailedEvent
        // with its queue file removed.
        server.stop();
        // mails queued at once, several in the same millisecond, are each kept
        Set<Object> dropped = new HashSet<Object>();
        for (int i = 0; i < 10; i++) {
            dropped.add(email.enqueue());
        }
        // Ten distinct keys show that mails queued in the same millisecond each get their own
        // file.
        assertEquals(10, dropped.size());
        for (int i = 0; i < 10; i++) {
            event = nextEvent();
            assertTrue(event instanceof SendFailedEvent);
            assertTrue(dropped.remove(event.key));
            assertFalse(new File("var/mail", (String) event.key).exists());
        }

        // After the ShutdownEvent the sender is interrupted out of any wait, and it must have
        // ended within the 5000 ms join.
        MessageBus.notify(this, new ShutdownEvent());
        MailSender.getInstance().interrupt();
        MailSender.getInstance().join(5000);
        assertFalse(MailSender.getInstance().isAlive());
    }

    /**
     * Waits for the next event, waking the sender so that it need not sleep out its 30 seconds.
     */
    private EmailEvent nextEvent() throws InterruptedException {
        // 200 polls of 50 ms give about ten seconds. The lock is released before sleeping so the
        // listener can add events, and each empty poll interrupts the sender.
        for (int i = 0; i < 200; i++) {
            synchronized (events) {
                if (!events.isEmpty()) {
                    return events.remove(0);
                }
            }
            MailSender.getInstance().interrupt();
            Thread.sleep(50);
        }
        throw new AssertionError("no event");
    }
}
