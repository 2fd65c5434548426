package ca.pelvirex.mail;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.entry.BooleanConfigurationEntry;
import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;

/**
 * Sends mail over SMTP using the shared configuration entries below, and checks that those
 * settings can connect.
 */
public class MailUtil {
  
  private static Logger log = Logger.getLogger(MailUtil.class);
  
  public static final StringConfigurationEntry CFG_SMTP_HOST = new StringConfigurationEntry(
      "smtpHost", "mail", "SMTP host for sending", 
      ConfigurationEntry.Relevance.Required);
  
  public static final IntegerConfigurationEntry CFG_SMTP_PORT = new IntegerConfigurationEntry(
      "smtpPort", 25, "SMTP port for sending", 
      ConfigurationEntry.Relevance.Required);
  
  public static final StringConfigurationEntry CFG_SMTP_USER = new StringConfigurationEntry(
      "smtpUser", null, "SMTP user for sending", 
      ConfigurationEntry.Relevance.Required);
  
  public static final StringConfigurationEntry CFG_SMTP_PASS = new StringConfigurationEntry(
      "smtpPass", null, "SMTP host for sending", 
      ConfigurationEntry.Relevance.Required);
  
  public static final BooleanConfigurationEntry CFG_SMTP_SSL = new BooleanConfigurationEntry(
      "smtpSSL", false, "Use SSL when connecting to smtp server (ie smtp.gmail.com)", 
      ConfigurationEntry.Relevance.Common);
  
  public static final BooleanConfigurationEntry CFG_SMTP_STARTTLS = new BooleanConfigurationEntry(
      "smtpStartTLS", false, "Use StartTLS when connecting to smtp server (ie smtp.gmail.com)", 
      ConfigurationEntry.Relevance.Common);
  
  public static final StringConfigurationEntry CFG_DEFAULT_SENDER = new StringConfigurationEntry(
      "defaultSender", "mailer@localhost", "default email sender.", 
      ConfigurationEntry.Relevance.Common);

  public static void sendMail(String[] recipients, String subject, String message)
      throws MessagingException {
    sendMail(recipients, subject, message, CFG_DEFAULT_SENDER.getStringValue());
  }
  
  public static void sendMail(String recipient, String subject, String message)
      throws MessagingException {
    sendMail(new String[]{recipient}, subject, message, CFG_DEFAULT_SENDER.getStringValue());
  }

  public static void sendMail(String[] recipients, String subject, String message, String from)
      throws MessagingException {
    sendMail(recipients, subject, "text/plain", message, from, null);
  }

  public static void sendMail(String recipient, String subject, String message, String from)
      throws MessagingException {
    sendMail(new String[]{recipient}, subject, "text/plain", message, from, null);
  }
  
  public static void sendMail(String recipient, String subject, String contentType, String message, String from)
      throws MessagingException {
    sendMail(new String[]{recipient}, subject, contentType, message, from, null);
  }

  /**
   * Properties are rebuilt from the configuration on every call, so changed settings apply to the
   * next send. recipients must hold at least one address because the final log line reads
   * recipients[0].
   */
  public static void sendMail(String[] recipients, String subject, String contentType, String message, String from, Map headers)
      throws MessagingException {
    
    Authenticator auth = null;
    Properties props = new Properties();
    
    // props starts empty here, so the host always comes from CFG_SMTP_HOST.
    if (props.get("mail.smtp.host") == null) {
      props.put("mail.smtp.host", CFG_SMTP_HOST.getStringValue());
    }
    
    // props is empty at this point, so the configured port is always set.
    if (props.get("mail.smtp.port") == null || !CFG_SMTP_PORT.isDefault()) {
      props.put("mail.smtp.port", CFG_SMTP_PORT.getIntValue());
    }
    
    // PROPS... 
    // "mail.smtp.host" (Specifies the host to connect to when using the SMTP protocol for send)
    // "mail.smtp.port" (port)
    // OPTIONS... 
    // "mail.smtp.auth" : [Set this to true to enable SMTP authentication.] 
    // "mail.smtp.socketFactory.class : Specifies a SocketFactory class to create SMTP sockets.
    // "mail.smtp.socketFactory.fallback" [Specifies whether to fall back (use a regular socket)
      //if an attempt to create a socket using a socket factory fails.] 
    // "mail.smtp.socketFactory.port" [Specifies the port to connect to when using a socket factory,
      // if the "mail.smtp.socketFactory.class" property is set.]
    // "mail.smtp.starttls.enable" [Set this to true to enable the 
    //    use of the STARTTLS command (if supported by the server) to 
    //    switch a plain-text connection to a secure, TLS-encrypted, 
    //    connection. 
    // 

    if (!CFG_SMTP_USER.isDefault()) {
      props.put("mail.smtp.auth", "true");
      auth = new SMTPAuthenticator(CFG_SMTP_USER.getStringValue(), CFG_SMTP_PASS.getStringValue());
    }
    
    if (CFG_SMTP_SSL.getBooleanValue()) {
      // This copies the port set above, so it must stay after the port step.
      props.put("mail.smtp.socketFactory.port", props.get("mail.smtp.port"));
      props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
      // With fallback off, a failed SSL socket ends the send instead of retrying over a plain
      // socket.
      props.put("mail.smtp.socketFactory.fallback", "false");
    }
    
    if (CFG_SMTP_STARTTLS.getBooleanValue()) {
      props.put("mail.smtp.starttls.enable","true");
    }

    // getInstance makes a new session each time rather than reusing a cached one with older
    // properties.
    Session session = Session.getInstance(props, auth);
    
    if (log.isDebugEnabled()) {
      String paramStr = "";
      for (Iterator keys = props.keySet().iterator(); keys.hasNext(); ) {
        Object key = keys.next();
        paramStr += key + "=" + props.get(key);
        if (keys.hasNext()) {
          paramStr += ",";
        }
      }
      log.debug("mail properties: " + paramStr);
      session.setDebug(true);
      
    }

    Message msg = new MimeMessage(session); 
    
    // A malformed from or recipient address throws AddressException, a MessagingException, before
    // anything is sent.
    InternetAddress addressFrom = new InternetAddress(from); 
    msg.setFrom(addressFrom); 
    
    InternetAddress[] addressTo = new InternetAddress[recipients.length]; 
    for (int i = 0; i < recipients.length; i++)  {  
      addressTo[i] = new InternetAddress(recipients[i]);  
    } 
    msg.setRecipients(Message.RecipientType.TO, addressTo);
    msg.setSubject(subject); 
    msg.setContent(message, contentType);  
    if (headers != null) {
      for (Iterator keys = headers.keySet().iterator(); keys.hasNext(); ) {
        String key = (String) keys.next();
        msg.setHeader(key, (String) headers.get(key));
      }
    }

    // send in a separate thread so a hanging smtp server times out after 10 seconds
    SendThread sendThread = new SendThread(msg);
    sendThread.start();
    // The caller waits at most 10000 ms (10 seconds), and is woken early by the notifyAll in
    // SendThread; a thread that has already ended is not waited for.
    synchronized(sendThread) {
      try {
        if (sendThread.isAlive()) {
          sendThread.wait(10000);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    // If the send is still running, the caller gets a timeout, but the send thread is not stopped
    // and may still deliver.
    if (sendThread.running) {
      throw new MessagingException("Timeout sending message to smtp server: " +
          props.get("mail.smtp.host") + ":" + props.get("mail.smtp.port"));
    }
    
    // This rethrows the failure from the send thread in the caller's thread.
    if (sendThread.error != null) {
      throw sendThread.error;
    }

    log.info("Sent mail: " + subject + " to: " + recipients[0] + (recipients.length > 1 ? " (and " + (recipients.length - 1) + " others)" : "") + " from:" + from);
  }

  /**
   * Mails the stack trace of e, followed by the subject, sender, date and description of the
   * original message, as plain text.
   */
  public static void replyAsException(Exception e, Mail src, 
      MailAddress to, MailAddress from) throws MessagingException {
    String subject = "An error occured during the processing of your request.";
    String body = "An error occured during the processing of your recent request:\n\r  ";
    
    StringWriter strWriter = new StringWriter();
    e.printStackTrace(new PrintWriter(strWriter));
    
    body += strWriter + "----- your request follows --- \n\r";
    body += "subject: " + src.getMessage().getSubject() + "\n\r";
    body += "from: " + src.getMessage().getSender() + "\n\r";
    body += "sent: " + src.getMessage().getSentDate() + "\n\r";
    body += "body: " + src.getMessage().getDescription();
    
    sendMail(new String[]{to.toString()}, subject, body, from.toString());
  }

  /**
   * Returns null for a null or empty collection. The first element must be a MailAddress or the
   * cast fails.
   */
  public static MailAddress getFirstAddress(Collection list) {
    
    return list == null || list.isEmpty() ? null : 
        (MailAddress)list.iterator().next();
    
  }
  public static void sendMailBG(final String to, final String subject, final String message) {
    sendMailBG(to, subject, message, CFG_DEFAULT_SENDER.getStringValue());
  }
  /**
   * Sends without blocking the caller. A MessagingException is only logged, so the caller never
   * learns that the send failed.
   */
  public static void sendMailBG(final String to, final String subject, final String message, final String from) {
    (new Thread() {

      public void run() {
        try {
          sendMail(to, subject, message, from);
        } catch (MessagingException e) {
          log.warn("Error sending mail in bg", e);
        }
      }
      
    }).start();
  }

  /**
   * This writes into the JVM-wide system properties. getDefaultInstance returns the first session
   * it created, so later calls with other settings do not change that session.
   */
  public static void send(String smtpServer, int smtpPort,
      String smtpUser, String smtpPass,
      String to, String from, String subject, String body)
      throws MessagingException {
    // Get system properties
    Properties props = System.getProperties();
    
    props.put("mail.smtp.host", smtpServer);
    
    // A port of zero or less leaves any existing mail.smtp.port in place.
    if (smtpPort > 0) {
      props.put("mail.smtp.port", smtpPort);
    }
    SMTPAuthenticator auth = null;
    if (smtpUser != null) {
      props.put("mail.smtp.auth", "true");
      auth = new SMTPAuthenticator(smtpUser, smtpPass);
    }
    
    // Using the javax.mail.Session object
    Session session = Session.getDefaultInstance(props, auth);

    if (log.isDebugEnabled()) {
      session.setDebug(true);
    }
    
    // Creating a new MIME message
    Message msg = new MimeMessage(session);

    // Set sender and recipient
    msg.setFrom(new InternetAddress(from));
    // The non-strict parse accepts a comma-separated list of recipients in to.
    msg.setRecipients(Message.RecipientType.TO,
                      InternetAddress.parse(to, false));

    // Set subject and text in new message
    msg.setSubject(subject);
    msg.setText(body);

    // Optional Message headers
    msg.setHeader("X-Mailer", MailUtil.class.getName());
    msg.setSentDate(new Date());

    // Transport the message via SMTP
    Transport.send(msg);

    System.out.println("Message sent OK.");
  }
   
  /**
   * Gives the same user and password for every authentication request.
   */
  public static class SMTPAuthenticator extends Authenticator
  {
      private final String user;
      private final String pass;
      public SMTPAuthenticator(String user, String pass) {
        this.user = user;
        this.pass = pass;
      }
      protected PasswordAuthentication getPasswordAuthentication()
      {
         return new PasswordAuthentication(user, pass);
      }
  }

  /**
   * Runs Transport.send so the caller can wait with a limit. running is true while the send is in
   * progress, and error holds its failure.
   */
  public static class SendThread extends Thread {
    private final Message msg;
    public volatile boolean running;
    public volatile MessagingException error;

    public SendThread(Message msg) {
      this.msg = msg;
    }

    public void run() {
      running = true;
      try { 
        Transport.send(msg);
      } catch (MessagingException e) {
        error = e;
      } finally {
        running = false;
        synchronized(this) {
          this.notifyAll();
        }
      }
    }
  }
  
  /**
   * Builds the same session as sendMail, then connects and disconnects without sending. It throws
   * if the connection or login fails.
   */
  public static void validate() throws MessagingException {
    
    Authenticator auth = null;
    Properties props = new Properties();
    
    if (props.get("mail.smtp.host") == null) {
      props.put("mail.smtp.host", CFG_SMTP_HOST.getStringValue());
    }
    
    if (props.get("mail.smtp.port") == null || !CFG_SMTP_PORT.isDefault()) {
      props.put("mail.smtp.port", CFG_SMTP_PORT.getIntValue());
    }
    
    // PROPS... 
    // "mail.smtp.host" (Specifies the host to connect to when using the SMTP protocol for send)
    // "mail.smtp.port" (port)
    // OPTIONS... 
    // "mail.smtp.auth" : [Set this to true to enable SMTP authentication.] 
    // "mail.smtp.socketFactory.class : Specifies a SocketFactory class to create SMTP sockets.
    // "mail.smtp.socketFactory.fallback" [Specifies whether to fall back (use a regular socket)
      //if an attempt to create a socket using a socket factory fails.] 
    // "mail.smtp.socketFactory.port" [Specifies the port to connect to when using a socket factory,
      // if the "mail.smtp.socketFactory.class" property is set.]
    // "mail.smtp.starttls.enable" [Set this to true to enable the 
    //    use of the STARTTLS command (if supported by the server) to 
    //    switch a plain-text connection to a secure, TLS-encrypted, 
    //    connection. 
    // 

    if (!CFG_SMTP_USER.isDefault()) {
      props.put("mail.smtp.auth", "true");
      auth = new SMTPAuthenticator(CFG_SMTP_USER.getStringValue(), CFG_SMTP_PASS.getStringValue());
    }
    
    if (CFG_SMTP_SSL.getBooleanValue()) {
      props.put("mail.smtp.socketFactory.port", props.get("mail.smtp.port"));
      props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
      props.put("mail.smtp.socketFactory.fallback", "false");
    }
    
    if (CFG_SMTP_STARTTLS.getBooleanValue()) {
      props.put("mail.smtp.starttls.enable","true");
    }

    Session session = Session.getInstance(props, auth);
    
    if (log.isDebugEnabled()) {
      String paramStr = "";
      for (Iterator keys = props.keySet().iterator(); keys.hasNext(); ) {
        Object key = keys.next();
        paramStr += key + "=" + props.get(key);
        if (keys.hasNext()) {
          paramStr += ",";
        }
      }
      log.debug("mail properties: " + paramStr);
      session.setDebug(true);
      
    }
    Transport transport = null;
    
    try {
      // smtps opens an SSL connection from the start, matching the socket factory set above.
      if (CFG_SMTP_SSL.getBooleanValue()) {
        transport = session.getTransport("smtps");
      } else {
        transport = session.getTransport("smtp");
      }
      
      transport.connect(CFG_SMTP_HOST.getStringValue(), 
          CFG_SMTP_USER.getStringValue(), CFG_SMTP_PASS.getStringValue());
    } finally {
      // The connection is closed even when connect throws, and a failed getTransport leaves
      // transport null.
      if (transport != null) {
        transport.close();
      }
    }
    
  }
}
