/*
 * Stand-in for two HTTPS endpoints (plain, not rebuilt): the vendor's event receiver
 * (GET /event_receiver.php: prints the query, answers JSON) and the IoT hub's device endpoint
 * (POST /devices/{id}/messages/events: prints the event body; GET .../messages/devicebound: no
 * message waiting, 204). Port 443 on this machine, reached through stubs/hosts, with the key in
 * stubs/standin.p12 that stubs/truststore.p12 trusts.
 * Run: java stubs/HttpsStandIn.java [keystore]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HttpsStandIn {
	public static void main(String[] args) throws Exception {
		char[] password = "standin".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/standin.p12")) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/event_receiver.php", t -> {
			System.out.println("event_receiver: " + t.getRequestURI().getRawQuery());
			answer(t, 200, "{\"result\":1}");
		});
		// A real IoT hub rejects requests that lack a SharedAccessSignature Authorization header
		// with 401. This stub answers every request without checking it.
		server.createContext("/devices/", t -> {
			String path = t.getRequestURI().getPath();
			if (t.getRequestMethod().equals("POST") && path.endsWith("/messages/events")) {
				String body = new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				System.out.println("iot_hub: " + path + " " + body);
				answer(t, 204, null);
			} else {
				answer(t, 204, null);
			}
		});
		server.start();
		System.out.println("https stand-in: port 443 (event_receiver.php, IoT hub device endpoint)");
	}

	static void answer(HttpExchange t, int code, String body) throws java.io.IOException {
		byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		t.sendResponseHeaders(code, body == null ? -1 : data.length);
		try (OutputStream os = t.getResponseBody()) {
			os.write(data);
		}
	}
}
