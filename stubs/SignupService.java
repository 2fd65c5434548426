/*
 * Stand-in for the webmail signup service that us.zalrobex.WebmailUtils.subscribe posts to
 * (POST /subscriber-signup.php on a fixed host that can't be reached from here). A small HTTP
 * server on this machine:
 *
 *   java stubs/SignupService.java PORT
 *
 * The caller's JVM is started with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so its
 * request comes here as a proxy request for the full URL. It takes the form fields ky and email,
 * keeps and prints each signup, and answers 400 when email is missing.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignupService {

    private static final List<String> signups = new ArrayList<String>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String answer;
                int status;
                if (!exchange.getRequestMethod().equals("POST")
                        || !exchange.getRequestURI().getPath().equals("/subscriber-signup.php")) {
                    status = 404;
                    answer = "Not found";
                } else {
                    Map<String, String> form = parseForm(exchange.getRequestBody());
                    String email = form.get("email");
                    if (email == null || email.length() == 0) {
                        status = 400;
                        answer = "email is missing";
                    } else {
                        synchronized (signups) {
                            signups.add(email);
                            System.out.println("Signup " + signups.size() + ": email=" + email + " ky=" + form.get("ky"));
                        }
                        status = 200;
                        answer = "Subscribed " + email;
                    }
                }
                byte[] body = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.out.println("Signup service stand-in listening on 127.0.0.1:" + port);
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, read);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
