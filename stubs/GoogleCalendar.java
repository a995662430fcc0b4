/*
 * A stand-in for Google's ClientLogin and Calendar feed servers, which are gone. It answers only the
 * two calls that MailHandlerServlet makes: a ClientLogin sign-in for one account, and the post of an
 * event to a feed with the token that sign-in gave. Each event is kept and printed.
 * Start: java stubs/GoogleCalendar.java PORT EMAIL PASSWORD
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleCalendar {
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public GoogleCalendar(int port, String email, String password) throws IOException {
	server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
	server.createContext("/accounts/ClientLogin", x -> {
	    Map<String, String> form = new HashMap<>();
	    for (String pair : read(x).split("&")) {
		String[] kv = pair.split("=", 2);
		form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
	    }
	    if (!email.equals(form.get("Email")) || !password.equals(form.get("Passwd"))) {
		answer(x, 403, "text/plain", "Error=BadAuthentication\n");
		return;
	    }
	    String token = UUID.randomUUID().toString();
	    tokens.add(token);
	    answer(x, 200, "text/plain", "SID=" + UUID.randomUUID() + "\nLSID=" + UUID.randomUUID() + "\nAuth=" + token + "\n");
	});
	server.createContext("/calendar/feeds/", x -> {
	    String auth = x.getRequestHeaders().getFirst("Authorization");
	    if (auth == null || !tokens.contains(auth.replace("GoogleLogin auth=", ""))) {
		answer(x, 401, "text/plain", "Token invalid\n");
		return;
	    }
	    String feed = x.getRequestURI().getPath();
	    String entry = read(x);
	    int at = entry.indexOf('>', entry.indexOf("<entry")) + 1;
	    synchronized (events) {
		// The stub only inserts a numbered id into the posted entry and echoes it back, whereas
		// Google's Calendar service returned the stored entry with further server-set elements
		// such as published and updated times and edit links.
		entry = entry.substring(0, at) + "<id>http://" + x.getRequestHeaders().getFirst("Host") + feed + "/" + (events.size() + 1) + "</id>" + entry.substring(at);
		events.add(entry);
	    }
	    System.out.println(feed + "\n" + entry);
	    answer(x, 201, "application/atom+xml", entry);
	});
	server.start();
    }

    public int port() {
	return server.getAddress().getPort();
    }

    public void stop() {
	server.stop(0);
    }

    private static String read(HttpExchange x) throws IOException {
	return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange x, int status, String type, String body) throws IOException {
	byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
	x.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
	x.sendResponseHeaders(status, bytes.length);
	try (OutputStream out = x.getResponseBody()) {
	    out.write(bytes);
	}
    }

    public static void main(String[] args) throws IOException {
	new GoogleCalendar(Integer.parseInt(args[0]), args[1], args[2]);
    }
}
