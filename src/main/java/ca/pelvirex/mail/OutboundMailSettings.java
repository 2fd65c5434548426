/*
 * Carries SMTP settings in editable public fields, filled from MailUtil's configuration entries
 * when constructed. set() writes them back to those entries and test() checks the server, so call
 * set() first: validate reads the entries, not these fields.
 */
package ca.pelvirex.mail;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

public class OutboundMailSettings {
  
  private static final Logger log = Logger.getLogger(OutboundMailSettings.class);

  public boolean ssl = MailUtil.CFG_SMTP_SSL.getBooleanValue();
  public boolean startTLS = MailUtil.CFG_SMTP_STARTTLS.getBooleanValue();
  public String host = MailUtil.CFG_SMTP_HOST.getStringValue();
  public int port = MailUtil.CFG_SMTP_PORT.getIntValue();
  public String user = MailUtil.CFG_SMTP_USER.getStringValue();
  public String pass = MailUtil.CFG_SMTP_PASS.getStringValue();
  
  public OutboundMailSettings() {
    
  }
 
  public void set() {
    MailUtil.CFG_SMTP_SSL.setValue(ssl);
    MailUtil.CFG_SMTP_STARTTLS.setValue(startTLS);
    MailUtil.CFG_SMTP_HOST.setValue(host);
    // A port of zero or below is stored as 25, the entry's default.
    if (port > 0) {
      MailUtil.CFG_SMTP_PORT.setValue(port);
    } else {
      MailUtil.CFG_SMTP_PORT.setValue(25);
    }
    MailUtil.CFG_SMTP_USER.setValue(user);
    MailUtil.CFG_SMTP_PASS.setValue(pass);
  }

  public String test() {
    try {
      MailUtil.validate();
      // A null result means the connection succeeded; otherwise the error text is returned.
      return null;
    } catch (MessagingException e) {
      log.warn("Error testing", e);
      return "Error sending: " + e.getMessage();
    }
  }
}
