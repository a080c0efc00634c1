/*
 * Stand-in for the web service that mails a file: an HTTP server on loopback. Each POST to
 * /sendFileTo (form fields to, subject, body, fileName, attachment in Base64) is written as a
 * folder of the outbox: mail.txt (to, subject, body) and the attachment under its file name.
 *
 *   java stubs/mail/MailStandIn.java PORT OUTBOX_FOLDER
 *
 * The app finds it through the default preferences key webServicesAddress, http://127.0.0.1:PORT
 */
package mail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class MailStandIn {

	private final HttpServer server;
	private final File outbox;
	private int mails = 0;

	public static void main(String[] args) throws Exception {
		MailStandIn mailStandIn = new MailStandIn(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Mail stand-in on http://127.0.0.1:" + mailStandIn.getPort() + ", outbox " + args[1]);
	}

	public MailStandIn(int port, File outbox) throws IOException {
		this.outbox = outbox;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/sendFileTo", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				int status = 400;
				if (exchange.getRequestMethod().equals("POST")) {
					store(parse(readAll(exchange.getRequestBody())));
					status = 200;
				}
				exchange.sendResponseHeaders(status, -1);
				exchange.close();
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void store(Map<String, String> form) throws IOException {
		File folder = new File(outbox, "mail" + (++mails));
		folder.mkdirs();
		String text = "To: " + form.get("to") + "\nSubject: " + form.get("subject") + "\n\n" + form.get("body") + "\n";
		Files.write(new File(folder, "mail.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder, new File(form.get("fileName")).getName()).toPath(), Base64.getDecoder().decode(form.get("attachment")));
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int separator = pair.indexOf('=');
			if (separator > 0)
				fields.put(pair.substring(0, separator), URLDecoder.decode(pair.substring(separator + 1), "UTF-8"));
		}
		return fields;
	}

	private static String readAll(InputStream input) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = input.read(buffer); n >= 0; n = input.read(buffer))
			data.write(buffer, 0, n);
		return new String(data.toByteArray(), StandardCharsets.UTF_8);
	}
}
