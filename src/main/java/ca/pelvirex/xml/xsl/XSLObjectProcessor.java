/*
 * Looks up the template through ResourceManager and compiles it into a Transformer. It then sets
 * the given parameters and "part", serializes the context object to XML with XStream, and
 * transforms that XML into a string that toString returns. The template stream is closed whether
 * or not the transform succeeds. Any failure, including the IllegalArgumentException for a missing
 * template, comes out as a RuntimeException that names the part and the template.
 */
package ca.pelvirex.xml.xsl;

import ca.pelvirex.java.packager.resource.ResourceManager;

import com.thoughtworks.xstream.XStream;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Applies an XSL template to an object turned into XML by XStream. The template gets the
 * stylesheet parameter "part" and the params given (may be null).
 */
public class XSLObjectProcessor {

    /**
     * Fixed once in the constructor and never changed afterwards.
     */
    private final String result;

    /**
     * The whole transform runs here, so building the object does all the work and may throw.
     */
    public XSLObjectProcessor(Object context, String template, String part, Map<String, Object> params) {
        try {
            URL url = ResourceManager.getResource(template);
            if (url == null) {
                throw new IllegalArgumentException("Could not find template: " + template);
            }
            InputStream in = url.openStream();
            try {
                // Giving the URL string as system id lets relative includes and imports in the
                // stylesheet resolve against the template's own location.
                Transformer transformer = TransformerFactory.newInstance().newTransformer(
                        new StreamSource(in, url.toString()));
                if (params != null) {
                    for (Map.Entry<String, Object> param : params.entrySet()) {
                        transformer.setParameter(param.getKey(), param.getValue());
                    }
                }
                // Set after the params map, so "part" replaces any entry of the same name in
                // params.
                transformer.setParameter("part", part);
                StringWriter out = new StringWriter();
                String xml = new XStream().toXML(context);
                transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
                result = out.toString();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("Error transforming " + part + " from: " + template, e);
        }
    }

    public String toString() {
        return result;
    }
}
