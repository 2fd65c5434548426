/*
 * Checks received-mail handling: MessageHelper picking the plain-text body and saving attachments
 * as files, and MailFetcher passing every message from its monitored sources to a listener. The
 * messages for MessageHelper are written out and parsed back, so they look as they would when read
 * from a server.
 */
package ca.pelvirex.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.mail.listserv.MailFetcher;
import ca.pelvirex.mail.listserv.MailFetcherListener;
import ca.pelvirex.mail.listserv.MailSource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

public class ReceiveTest {

    /**
     * A message as it is received: a text body with its HTML alternative and one attachment (inline
     * when it has no name), parsed from its bytes.
     */
    private static MimeMessage received(String attachmentName) throws Exception {
        MimeBodyPart text = new MimeBodyPart();
        text.setText("hello");
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<p>hello</p>", "text/html");
        MimeBodyPart body = new MimeBodyPart();
        // The text and HTML parts form a multipart/alternative, which is the first part of the
        // outer multipart.
        body.setContent(new MimeMultipart("alternative", text, html));
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setText("notes");
        // Without a name the attachment is marked inline, so only its disposition sets it apart
        // from the body.
        if (attachmentName == null) {
            attachment.setDisposition(Part.INLINE);
        } else {
            attachment.setFileName(attachmentName);
        }
        MimeMessage msg = new MimeMessage((Session) null);
        msg.setContent(new MimeMultipart(body, attachment));
        // saveChanges fills in headers such as Content-Type and MIME-Version before the message is
        // written.
        msg.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msg.writeTo(out);
        // Parsing the written bytes gives a message whose parts are read from a stream, as for one
        // fetched from a mail store.
        return new MimeMessage(null, new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void messageHelperGivesTheBodyAndSavesEachAttachment() throws Exception {
        MessageHelper helper = new MessageHelper(received("notes.txt"));
        // The body taken is the text/plain alternative, not the HTML one.
        assertEquals("hello", helper.body);
        assertTrue(helper.contentType.startsWith("text/plain"));
        MessageHelper.AttachmentInfo info = helper.getAttachments().get(0);
        File folder = new File("saved");
        folder.mkdirs();
        info.copy(folder);
        // Copying into a folder moves the temporary file there under the attachment's own name.
        assertFalse(info.tempFile.exists());
        BufferedReader in = new BufferedReader(new FileReader(new File(folder, "notes.txt")));
        assertEquals("notes", in.readLine());
        in.close();

        info = new MessageHelper(received("notes.txt")).getAttachments().get(0);
        // A target that is not an existing folder is used as the name of the file to write.
        info.copy(new File(folder, "renamed.txt"));
        assertTrue(new File(folder, "renamed.txt").exists());
        info = new MessageHelper(received(null)).getAttachments().get(0);
        try {
            // The missing parent folder must make copy throw FileNotFoundException instead of
            // returning as if it had saved the file.
            info.copy(new File("missing", "notes.txt"));
            fail("copy into a missing folder taken as done");
        } catch (FileNotFoundException e) {
        }
        info.copy(folder);
        // An attachment without a file name is saved as "attachment".
        assertTrue(new File(folder, "attachment").exists());
        try {
            // A name of ".." is rejected by the MessageHelper constructor itself, with exactly
            // this MessagingException message.
            new MessageHelper(received(".."));
            fail("attachment named .. saved");
        } catch (MessagingException e) {
            assertEquals("Invalid attachment file name: ..", e.getMessage());
        }
    }

    @Test
    public void fetcherHandsEveryMessageOfEverySourceToTheListener() throws Exception {
        final List<Object> seen = new ArrayList<Object>();
        // The listener records the source and then the message, so seen holds them in pairs.
        MailFetcher fetcher = new MailFetcher(new MailFetcherListener() {
            public void onMail(MailSource source, Message msg) {
                seen.add(source);
                seen.add(msg);
            }
        });
        Message first = new MimeMessage((Session) null);
        Message second = new MimeMessage((Session) null);
        MailSource a = source(first, second);
        MailSource b = source(first);
        fetcher.addMonitoredSource(a);
        fetcher.addMonitoredSource(b);
        fetcher.run();
        // Sources are read in the order they were added and their messages in array order; a
        // message found in two sources is delivered once for each.
        assertEquals(Arrays.asList(a, first, a, second, b, first), seen);

        // The cast passes a null array rather than an array holding one null, so this source
        // throws on getMessages.
        fetcher.addMonitoredSource(source((Message[]) null));
        try {
            fetcher.run();
            fail("source error lost");
        } catch (RuntimeException e) {
            // run rethrows the source's MessagingException as a RuntimeException that keeps its
            // message.
            assertEquals("source down", e.getMessage());
        }
    }

    /**
     * Each call to getMessages returns the same given array, or throws when that array is null.
     */
    private static MailSource source(final Message... messages) {
        return new MailSource() {
            public Message[] getMessages() throws MessagingException {
                if (messages == null) {
                    throw new MessagingException("source down");
                }
                return messages;
            }
        };
    }
}
