/*
 * Sends SMTP mail through JavaMail in one of two ways: at once on the caller's thread, or through
 * a folder of serialized messages in var/mail that one shared background thread works through.
 * enqueue writes each EMail to a uniquely named .mail file and interrupts that thread. The thread
 * scans the folder on each pass, reads each file back and sends it. It keeps per-file retry state
 * in a static map until the send succeeds or the retry limit is reached, then publishes a sent or
 * failed event. send builds session properties from the SMTP settings, assembles a multipart
 * message and runs the network step in a SendThread, waiting at most 10 s.
 */
package ca.pelvirex.mail;

import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.shutdown.ShutdownEvent;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * Sends mail, either directly or through a file queue (var/mail) that a background thread sends with retries.
 */
public class MailSender extends Thread implements Listener
{
    private static final Logger log = Logger.getLogger (MailSender.class);
    /** Number of attempts at sending message */
    public static final IntegerConfigurationEntry CFG_DEFAULT_RETRIES = new IntegerConfigurationEntry ("defaultRetries",
        3, "Number of retries before message sending is cancelled");
    /** The number of milliseconds between retries */
    public static final IntegerConfigurationEntry CFG_DEFAULT_RETRY_INTERVAL = new IntegerConfigurationEntry (
        "retryInterval", 1000 * 60, "Number of milliseconds before message retry");
    /**
     * Shared by every instance. run sets it and a ShutdownEvent clears it. The loop checks it only
     * at the top of each pass, so a shutdown takes effect once the current pass and its sleep end.
     */
    private static boolean running = false;
    /** An instance to the mail sender */
    private static MailSender sender;
    /** Infos on the retries of sendings of mail files */
    private static final Map<File, TryInfo> tryInfoByFile = new HashMap<File, TryInfo> ();
    /**
     * These connection settings are read on every send call. The private constructor fills them
     * from MailUtil configuration; the public constructors and setters then override single
     * values.
     */
    String smtpHost;
    int smtpPort = MailUtil.CFG_SMTP_PORT.getIntValue ();
    String smtpUser;
    String smtpPasswd;
    boolean smtpUseSSL;
    boolean smtpUseStartTLS;
    /**
     * Passed to Session.setDebug, so JavaMail's protocol trace covers each message this instance
     * sends; only setDebug turns it on.
     */
    private boolean debug;

    /**
     * Create an instance based on the config settings
     */
    private MailSender ()
    {
        super ("MailSender");
        this.debug = false;
        smtpHost = MailUtil.CFG_SMTP_HOST.getStringValue ();
        smtpPort = MailUtil.CFG_SMTP_PORT.getIntValue ();
        smtpUser = MailUtil.CFG_SMTP_USER.getStringValue ();
        smtpPasswd = MailUtil.CFG_SMTP_PASS.getStringValue ();
        smtpUseSSL = MailUtil.CFG_SMTP_SSL.getBooleanValue ();
        smtpUseStartTLS = MailUtil.CFG_SMTP_STARTTLS.getBooleanValue ();
        // Every instance subscribes, including those built through the public constructors, and
        // each one's onEvent clears the same static running flag.
        MessageBus.subscribe (ShutdownEvent.class, this);
    }

    /**
     * Create a mail sender with given host and user info
     */
    public MailSender (final String host, final String user, final String pass)
    {
        // Chaining to the private constructor loads every setting from configuration first. Port,
        // SSL and STARTTLS still come from configuration; only host and credentials are replaced.
        this ();
        smtpHost = host;
        smtpUser = user;
        smtpPasswd = pass;
    }

    /**
     * Create a mail sender with the given host
     */
    public MailSender (final String host)
    {
        // Only the host is replaced, so authentication is still used whenever the configured user
        // is non-null.
        this ();
        smtpHost = host;
    }

    /**
     * @see ca.pelvirex.java.notify.Listener#onEvent(java.lang.Object, ca.pelvirex.java.notify.event.Event)
     */
    public boolean onEvent (final Object notifier, final Event event)
    {
        // Any instance receiving a ShutdownEvent stops the shared thread's loop, because running
        // is static; other event types are only logged.
        if (event instanceof ShutdownEvent)
        {
            running = false;
        }
        else
        {
            log.warn ("Unexpected event: " + event);
        }
        return true;
    }

    public void run ()
    {
        // Set here rather than in the constructor, so the flag is true only while a run loop is
        // active.
        running = true;
        try
        {
            // we will check this often
            while (running)
            {
                // Find all the files in the queue
                final List<File> toSend = new ArrayList<File> ();
                // Only names ending in .mail are taken, the suffix enqueue gives to
                // createTempFile; other files in the folder are left alone.
                for (final File curr : getQueueDir ().listFiles ())
                    if (curr.getName ().endsWith (".mail"))
                    {
                        toSend.add (curr);
                    }
                // send em
                if (!toSend.isEmpty ())
                    for (final File curr : toSend)
                        // Have we tried sending this already?
                        {
                            // Retry state lives only in memory, keyed by File, so a file found
                            // again on a later pass keeps its counters. After a restart, every
                            // queued file starts over with a fresh TryInfo.
                            TryInfo tryInfo = tryInfoByFile.get (curr);
                            if (tryInfo == null)
                            {
                                tryInfo = new TryInfo ();
                                tryInfoByFile.put (curr, tryInfo);
                            }
                            // Is it too soon to retry?
                            if (tryInfo.retryTime > System.currentTimeMillis ())
                                continue;
                            try
                            {
                                // The file is closed before sending even when deserialization
                                // throws, so the stream is released and the file can be deleted
                                // afterwards.
                                final FileInputStream in = new FileInputStream (curr);
                                final EMail anEmail;
                                try
                                {
                                    anEmail = (EMail) new ObjectInputStream (in).readObject ();
                                }
                                finally
                                {
                                    in.close ();
                                }
                                // Sending is left to the EMail object; any exception from reading
                                // or sending reaches the catch below and counts as one failed
                                // attempt.
                                anEmail.send ();
                                log.info ("Sent mail: " + curr.getName ());
                                MessageBus.notify (this, new SentEmailEvent (curr.getName ()));
                                // The file and its TryInfo are removed only after a successful
                                // send, so a failed attempt leaves the file for a later pass.
                                curr.delete ();
                                tryInfoByFile.remove (curr);
                            }
                            catch (final Exception e)
                            {
                                // Errors collect across every attempt for the same file and are
                                // all handed to SendFailedEvent when the message is given up.
                                tryInfo.errors.add (e);
                                log.warn ("Error sending message: " + curr.getName (), e);
                                // Setup retry info for this message
                                if (!tryInfo.retry ())
                                {
                                    log.warn ("Too many retries, forgetting message: " + curr.getName ());
                                    // Deleting the abandoned file means it is never tried again,
                                    // even after a restart.
                                    curr.delete ();
                                    tryInfoByFile.remove (curr);
                                    MessageBus.notify (this, new SendFailedEvent (curr.getName (),
                                        "Sending of mail failed.", tryInfo.errors));
                                }
                                else
                                {
                                    // With the default limit of 3, this logs 1 of 3 after the
                                    // first failure and 2 of 3 after the second.
                                    log.info ("Will retry: " + curr.getName () + " (" + tryInfo.retries + " of "
                                        + MailSender.CFG_DEFAULT_RETRIES.getIntValue () + ") at "
                                        + new Date (tryInfo.retryTime));
                                }
                            }
                        }
                synchronized (this)
                {
                    // Wait 30 seconds or until a message comes in
                    try
                    {
                        // An interrupt from enqueue ends this sleep early, so a new file is picked
                        // up at once instead of after up to 30 s. If the interrupt lands while
                        // send is waiting on this thread, send restores the flag, so this sleep
                        // throws at once.
                        Thread.sleep (1000 * 30);
                    }
                    catch (final InterruptedException e)
                    {
                    }
                }
            }
        }
        finally
        {
            // Leaves running false when an exception escapes the loop.
            running = false;
        }
    }

    /**
     * Puts a message in the queue to be send
     * 
     * @param email The email to send
     * @return a handle to the queued message (the name of its queue file)
     */
    public static Object enqueue (final EMail email) throws MessagingException
    {
        // Create the queue file, under a name no other message has, even one queued in the same ms
        final File outFile;
        try
        {
            // The name is the current milliseconds, a dash, the random part that createTempFile
            // adds so names never collide, and the .mail suffix.
            outFile = File.createTempFile (System.currentTimeMillis () + "-", ".mail", getQueueDir ());
            final ObjectOutputStream out = new ObjectOutputStream (new FileOutputStream (outFile));
            try
            {
                out.writeObject (email);
            }
            finally
            {
                // flush and close run even if writeObject throws, so the stream is released before
                // the error becomes a MessagingException.
                out.flush ();
                out.close ();
            }
        }
        catch (final IOException e)
        {
            throw new MessagingException ("Error queuing message", e);
        }
        // wake up the sender if he's asleep.
        final MailSender instance = MailSender.getInstance ();
        // getInstance starts the shared thread on first use, so enqueueing alone gets the folder
        // processed.
        instance.interrupt ();
        // This name is also what the later SentEmailEvent or SendFailedEvent carries, which lets
        // callers match outcomes to queued messages.
        return outFile.getName ();
    }

    /**
     * Synchronized so concurrent first calls create and start exactly one shared thread.
     */
    public static synchronized MailSender getInstance ()
    {
        if (sender == null)
        {
            // Only the shared instance runs the queue; a sender made with a public constructor
            // sends what it is given and does not replace it.
            sender = new MailSender ();
            sender.start ();
        }
        return sender;
    }

    /**
     * The path is relative, so the folder sits under the process working directory; it is
     * recreated on use if missing.
     */
    private static File getQueueDir ()
    {
        final File dir = new File ("var/mail");
        if (!dir.exists ())
            dir.mkdirs ();
        return dir;
    }

    /**
     * Sends on the caller's thread with the shared instance's configured settings, blocking up to
     * the 10 s limit. It bypasses the folder and its retries, and still starts the shared thread
     * if none exists.
     */
    public static void sendNow (final EMail email) throws MessagingException
    {
        getInstance ().send (email);
    }

    public void send (final EMail email) throws MessagingException
    {
        // Default the Reply-To header to the sender
        if (!email.headers.containsKey ("Reply-To"))
        {
            // This writes into the caller's EMail, so the header stays if the same object is sent
            // again.
            email.headers.put ("Reply-To", email.sender);
        }
        // Runs before any session is built, so an exception from validate stops send before any
        // connection is made.
        email.validate ();
        Authenticator auth = null;
        final Properties props = new Properties ();
        if (props.get ("mail.smtp.host") == null)
        {
            props.put ("mail.smtp.host", smtpHost);
        }
        // Port 25 is left out, leaving JavaMail's default. Any other port is set for both the
        // transport and the socket factory.
        if (smtpPort != 25)
        {
            props.put ("mail.smtp.port", "" + smtpPort);
            props.put ("mail.smtp.socketFactory.port", "" + smtpPort);
        }
        // A non-null user turns on SMTP AUTH. The anonymous authenticator reads smtpUser and
        // smtpPasswd only when the session asks for them.
        if (smtpUser != null)
        {
            props.put ("mail.smtp.auth", "true");
            auth = new Authenticator ()
            {
                @Override
                protected PasswordAuthentication getPasswordAuthentication ()
                {
                    return new PasswordAuthentication (smtpUser, smtpPasswd);
                }
            };
        }
        if (smtpUseStartTLS)
        {
            props.put ("mail.smtp.starttls.enable", "true");
        }
        if (smtpUseSSL)
        {
            // Security.addProvider returns -1 and changes nothing when a provider of that name is
            // already installed, so repeated SSL sends add it once.
            Security.addProvider (new Provider ());
            // With fallback off, the socket is SSL from the start, and the connection fails rather
            // than dropping to plain text.
            props.put ("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put ("mail.smtp.socketFactory.fallback", "false");
        }
        // A new Session per call means values changed through the setters apply to the next send.
        final Session session = Session.getInstance (props, auth);
        session.setDebug (debug);
        final MimeMessage msg = new MimeMessage (session);
        // set the from and to address
        final InternetAddress addressFrom = new InternetAddress (email.sender);
        msg.setFrom (addressFrom);
        // Every recipient goes in the To header.
        final InternetAddress[] addressTo = new InternetAddress[email.recipients.size ()];
        for (int i = 0; i < email.recipients.size (); i++)
            addressTo[i] = new InternetAddress (email.recipients.get (i));
        msg.setRecipients (Message.RecipientType.TO, addressTo);
        // set the Subject and Content Type
        msg.setSubject (email.subject);
        // Like Reply-To, the default content type is written back into the EMail.
        if (email.contentType == null)
        {
            email.contentType = "text/plain";
        }
        // Deal with content
        final MimeBodyPart part = new MimeBodyPart ();
        // The body is always the first part of a multipart, even when there are no attachments.
        part.setContent (email.body, email.contentType);
        final MimeMultipart mp = new MimeMultipart ();
        mp.addBodyPart (part);
        // if there are attachments, add those now
        for (final EMail.AttachmentInfo ai : email.getAttachments ())
        {
            final MimeBodyPart apart = new MimeBodyPart ();
            try
            {
                // An IO failure on any attachment aborts the whole send before anything is
                // transmitted.
                apart.attachFile (ai.file);
                mp.addBodyPart (apart);
            }
            catch (final IOException e)
            {
                throw new MessagingException ("Error adding body part", e);
            }
        }
        msg.setSentDate (new Date ());
        msg.setContent (mp);
        // Headers are set after setContent, so a header in the map, such as Content-Type,
        // overrides what the multipart set.
        if (email.headers != null && !email.headers.isEmpty ())
        {
            for (final Iterator<String> i = email.headers.keySet ().iterator (); i.hasNext ();)
            {
                final String key = i.next ();
                msg.setHeader (key, email.headers.get (key));
            }
        }
        String recips = "";
        for (final String recip : email.recipients)
            recips += recip + " ";
        // The property dump is built only when debug logging is on, and it holds the user name but
        // not the password.
        if (log.isDebugEnabled ())
        {
            String propStr = "";
            for (final Object key : props.keySet ())
            {
                final String v = props.getProperty ((String) key);
                propStr += "\t" + key + ": " + v + "\n";
            }
            if (smtpUser != null)
            {
                propStr += "\tsmtpUser: " + smtpUser;
            }
            log.debug ("Sending mail from: " + email.sender + " to " + recips + " using properties: " + propStr);
        }
        // Send
        final Transport transport = session.getTransport ("smtp");
        final SendThread st = new SendThread (msg, transport, smtpHost, smtpUser, smtpPasswd);
        st.start ();
        // Waits at most 10 s. SendThread calls notifyAll when it finishes, which ends the wait
        // early; an interrupt (enqueue waking this thread) does not, and is kept for the caller.
        final long until = System.currentTimeMillis () + 10000;
        boolean interrupted = false;
        synchronized (st)
        {
            // The loop re-checks isAlive and the deadline, so an interrupt or spurious wakeup does
            // not shorten the budget. For example, an interrupt at 4 s leads to a further wait of
            // about 6 s.
            while (st.isAlive () && System.currentTimeMillis () < until)
            {
                try
                {
                    st.wait (Math.max (1, until - System.currentTimeMillis ()));
                }
                catch (final InterruptedException e)
                {
                    interrupted = true;
                }
            }
        }
        if (interrupted)
        {
            Thread.currentThread ().interrupt ();
        }
        // running is still true only if the thread has not reached its finally block, which is
        // reported as a timeout. The thread is not stopped and may still deliver later.
        if (st.running)
            throw new MessagingException ("Timeout sending message to smtp server: " + props.get ("mail.smtp.host")
                + ":" + props.get ("mail.smtp.port"));
        else if (st.error != null)
            throw st.error;
        log.info ("Sent mail: " + email.subject + " to: " + recips + " from:" + email.sender);
        // Attachments marked deleteOnSend are removed only after success, so a failed or timed-out
        // send leaves them for another attempt.
        for (final EMail.AttachmentInfo ai : email.getAttachments ())
            if (ai.deleteOnSend)
            {
                ai.file.delete ();
            }
    }

    /**
     * @param port The port to send smtp messages on
     */
    public void setSMTPPort (final int port)
    {
        smtpPort = port;
    }

    /**
     * Applies from the next send; a null user turns authentication off.
     */
    public void setSMTPUserInfo (final String user, final String passwd)
    {
        smtpUser = user;
        smtpPasswd = passwd;
    }

    public void useSMTPSSL ()
    {
        smtpUseSSL = true;
    }

    public void useStartTLS ()
    {
        smtpUseStartTLS = true;
    }

    public void setDebug ()
    {
        debug = true;
    }

    /**
     * Returns a fixed user name and password whenever a JavaMail session asks for credentials.
     */
    public static class SMTPAuthenticator extends Authenticator
    {
        private final String user;
        private final String pass;

        public SMTPAuthenticator (final String user, final String pass)
        {
            this.user = user;
            this.pass = pass;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication ()
        {
            return new PasswordAuthentication (user, pass);
        }
    }

    /**
     * Sends the given message in a separate thread so that dropped connections don't
     * hang the caller thread.
     */
    public static class SendThread extends Thread
    {
        private final Message msg;
        /**
         * Both fields are volatile because send reads them from another thread after waiting.
         * running is true from the start of run until the finally block.
         */
        public volatile boolean running;
        public volatile MessagingException error;
        private final Transport transport;

        public SendThread (final Message msg, final Transport transport, final String host, final String user,
            final String pass)
        {
            this.msg = msg;
            this.transport = transport;
        }

        public void run ()
        {
            this.running = true;
            try
            {
                transport.connect ();
                transport.sendMessage (msg, msg.getAllRecipients ());
            }
            catch (final MessagingException e)
            {
                // The error is stored before notifying, so the waiting send sees it when it wakes
                // and rethrows it.
                error = e;
                this.running = false;
                synchronized (this)
                {
                    this.notifyAll ();
                }
            }
            finally
            {
                this.running = false;
                try
                {
                    // Closing in finally releases the connection after success or failure; a close
                    // error is only printed, so it never replaces the send result.
                    transport.close ();
                }
                catch (final MessagingException e)
                {
                    e.printStackTrace ();
                }
                synchronized (this)
                {
                    // This notify wakes send on the success path too, once the connection is
                    // closed.
                    this.notifyAll ();
                }
            }
        }
    }

    public class TryInfo
    {
        public int retries = 0;
        /**
         * Zero until the first failure, so a new file is sent on its first pass.
         */
        public long retryTime;
        public List<Exception> errors = new ArrayList<Exception> ();

        /** Returns true if retry is not abandoned */
        public boolean retry ()
        {
            // Set even when the message is abandoned. With the default 60000 ms interval and 30 s
            // sleeps, the next attempt comes on the first pass at least 60 s later.
            retryTime = System.currentTimeMillis () + MailSender.CFG_DEFAULT_RETRY_INTERVAL.getIntValue ();
            // The +1 counts the send attempt that just failed
            if (retries + 1 >= MailSender.CFG_DEFAULT_RETRIES.getIntValue ())
                return false;
            // With the default limit of 3, the first failure gives 0+1<3 and retries 1, and the
            // second gives 1+1<3 and retries 2. The third gives 2+1>=3 and returns false, so each
            // message gets three attempts in all.
            retries++;
            return true;
        }
    }
}
