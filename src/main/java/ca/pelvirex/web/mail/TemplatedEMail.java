/*
 * Email whose subject and HTML body are rendered from an XSL template applied to a context object.
 * The constructor builds the template path, checks that the resource exists, then renders once;
 * rendering drops the context so the object no longer holds it.
 */
package ca.pelvirex.web.mail;

import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.mail.EMail;
import ca.pelvirex.xml.xsl.XSLObjectProcessor;

import java.net.URL;
import java.util.Map;

public class TemplatedEMail extends EMail {
	private static final long serialVersionUID = 1L;
	private transient Object context;
	private final transient String template;
	private final transient Map<String, Object> params;

	public TemplatedEMail(Object context, String templateName){
		this(context,templateName,null);
	}
	public TemplatedEMail(Object context, String templateName, Map<String,Object> xslParams){
		this.context = context;
		this.params = xslParams;
		// Example: templateName "welcome" gives var/templates/email/welcome.xsl.
		this.template="var/templates/email/"+templateName+".xsl";
		URL res;
		try {
			res = ResourceManager.getResource(this.template);
			if(res == null)
				throw new NullPointerException("Could not find template: "+this.template+".  " +
						"Ensure it's available, and registration has been done.");
		} catch (Exception e) {
			// A missing template raises the NullPointerException above, which is wrapped here as
			// well, so callers see a RuntimeException in both cases.
			throw new RuntimeException("Error transforming from: " + this.template,e);
		}
		compose();
	}
	
	private void compose(){
		if(context != null){
			this.subject = new XSLObjectProcessor(context, template, "subject", params).toString();
			String body = new XSLObjectProcessor(context, template, "body", params).toString();
			super.setBody(body,MimeType.TEXT_HTML.toString());
			// Clearing context makes compose work only once; a null context at construction leaves
			// subject and body unset.
			context = null;
		}
	}
}
