package ca.pelvirex.mail;

import ca.pelvirex.java.util.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;

/**
 * Splits a message into body fields and attachments, which are saved to files in the working
 * directory.
 */
public class MessageHelper {

  public final Message message;
  public String contentType;
  public Object content;
  public String body;

  public class AttachmentInfo {
    public final File tempFile;
    public final BodyPart part;
    
    public AttachmentInfo(File outFile, BodyPart part) {
      this.tempFile = outFile;
      this.part = part;
    }

    /**
     * A directory target gets a copy named after the attachment and the temporary file is deleted.
     * Any other target is renamed to, or copied to where the rename fails.
     */
    public void copy(File outLoc) throws MessagingException, FileNotFoundException, IOException {
      if (outLoc.isDirectory()) {
        File out = new File(outLoc, attachmentName(part.getFileName()));
        out.getParentFile().mkdirs();
        IOUtil.copy(tempFile, out);
        tempFile.delete();
      } else if (!tempFile.renameTo(outLoc)) {
        IOUtil.copy(tempFile, outLoc);
        tempFile.delete();
      }
    }
  }

  private final List<AttachmentInfo> attachments = new ArrayList<AttachmentInfo>();

  public MessageHelper(Message message) throws MessagingException, IOException {
    this.message = message;
    parse();
  }

  private void parse() throws MessagingException, IOException {
    if (message.getContent() instanceof Multipart) {
      // multiparts nested in a body part (alternative, related) are walked after this one
      List<Multipart> multiparts = new ArrayList<Multipart>();
      multiparts.add((Multipart) message.getContent());
      for (int m = 0; m < multiparts.size(); m++) {
        Multipart multipart = multiparts.get(m);

        for (int i = 0; i < multipart.getCount(); i++) {
          BodyPart part = multipart.getBodyPart(i);
          // parts without a disposition are the body, the first of them its text; the rest are
          // saved as attachments
          if (part.getDisposition() == null && part.getContent() instanceof Multipart) {
            multiparts.add((Multipart) part.getContent());
          } else if (part.getDisposition() == null) {
            if (this.body == null) {
              this.contentType = part.getContentType();
              this.content = part.getContent();
              this.body = part.getContent() + "";
            }
          } else {

            // Attachments with the same file name write to the same file.
            File outFile = new File(attachmentName(part.getFileName()));
            IOUtil.copy(part.getInputStream(), new FileOutputStream(outFile));
            AttachmentInfo info = new AttachmentInfo(outFile, part);
            
            outFile.deleteOnExit();
            attachments.add(info);
          }
        }
      }
    } else {
      this.contentType = message.getContentType();
      this.content = message.getContent();
      this.body = message.getContent() + "";
    }
  }
  
  public List<AttachmentInfo> getAttachments() {
    return attachments;
  }

  /**
   * Keeps only the last path segment, treating backslashes as separators. For example,
   * "C:\docs\a.txt" becomes "a.txt", while "dir\.." gives ".." and throws. A part with no file
   * name is named "attachment".
   */
  private static String attachmentName(String fileName) throws MessagingException {
    if (fileName == null) {
      return "attachment";
    }
    String name = new File(fileName.replace('\\', '/')).getName();
    if (name.length() == 0 || name.equals(".") || name.equals("..")) {
      throw new MessagingException("Invalid attachment file name: " + fileName);
    }
    return name;
  }
  
  public InternetAddress getFrom() throws MessagingException {
    // At least one From address must exist, and it must be an InternetAddress.
    return (InternetAddress)message.getFrom()[0];
  }
  public InternetAddress[] getFroms() throws MessagingException {
    return toInternetAddresses(message.getFrom());
  }

  /**
   * Each address must be an InternetAddress or the cast throws ClassCastException.
   */
  private InternetAddress[] toInternetAddresses(Address[] from) {
    InternetAddress[] result = new InternetAddress[from.length];
    for (int i = 0; i < from.length; i++) {
      result[i] = (InternetAddress)from[i];
    }
    return result;
  }
}
