/*
 * Signs an email address up with a remote subscriber-signup endpoint by posting it, together with
 * a key, as the form pairs ky and email over HTTP.
 */
package us.zalrobex;

import HTTPClient.HTTPConnection;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import java.io.IOException;

public class WebmailUtils {
	public static void subscribe(String email, String key) throws IOException, ModuleException{
		HTTPConnection conn = new HTTPConnection("emsrvr.com");
		NVPair pairs[] = new NVPair[2];
		pairs[0] = new NVPair("ky",key);
		pairs[1] = new NVPair("email",email);
		conn.Post("/subscriber-signup.php", pairs);
	}
}
