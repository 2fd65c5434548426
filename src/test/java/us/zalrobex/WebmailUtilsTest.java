/*
 * Checks that WebmailUtils.subscribe posts its key and email to the signup service. It starts a
 * local HttpServer, makes it the JVM's HTTP proxy through system properties, calls subscribe and
 * compares the single recorded request with the expected method, absolute URL and form body.
 */
package us.zalrobex;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WebmailUtilsTest {

    @Test
    public void subscribePostsKeyAndEmailToTheSignupServiceThroughTheProxy() throws Exception {
        final List<String> posted = new ArrayList<String>();
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Only the first line of the body is kept, enough for a form body without line
                // breaks.
                String form = new BufferedReader(new InputStreamReader(exchange.getRequestBody())).readLine();
                // Length -1 sends 200 with no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                // The handler runs on the server's thread, so the list is guarded against the test
                // thread reading it.
                synchronized (posted) {
                    posted.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form);
                }
            }
        });
        proxy.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + proxy.getAddress().getPort());
        try {
            WebmailUtils.subscribe("ann@example.org", "k1");
            // The request is recorded after the response is sent, so subscribe can return first;
            // this waits up to 100 × 50 ms = 5 seconds.
            for (int i = 0; i < 100 && posted.isEmpty(); i++) {
                Thread.sleep(50);
            }
        } finally {
            proxy.stop(0);
        }
        // Through a proxy the request line carries the full URL with port 80, and the @ in the
        // email is form-encoded as %40.
        assertEquals("[POST http://emsrvr.com:80/subscriber-signup.php ky=k1&email=ann%40example.org]",
                posted.toString());
    }
}
