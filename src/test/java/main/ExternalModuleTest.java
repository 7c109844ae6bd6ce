/*
 * Starts a local HTTPS server with two handlers, one that records the event receiver's queries and
 * one that records the hub's message posts. It then loads a gateway, starts both external modules
 * and forces sensor 1 to 1. The test waits until the query and the post for that change arrive and
 * checks their prefix and content. The server is stopped in finally, whether the test passes or
 * not.
 */
package main;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

/** A sensor change of a device with updateToCloud reaches the event receiver and the IoT hub. */
public class ExternalModuleTest {

	@Test(timeout = 60000)
	public void sensorEventReachesTheEventReceiverAndTheHub() throws Exception {
		LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
		LinkedBlockingQueue<String> hub = new LinkedBlockingQueue<String>();
		char[] password = "standin".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(GW.STUBS + "/standin.p12")) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Listens on port 443 with the key loaded from the PKCS12 file.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Records each raw query string and answers {"result":1} with status 200.
		server.createContext("/event_receiver.php", t -> {
			events.add(t.getRequestURI().getRawQuery());
			byte[] body = "{\"result\":1}".getBytes();
			t.sendResponseHeaders(200, body.length);
			t.getResponseBody().write(body);
			t.close();
		});
		// Only POST bodies are recorded, prefixed by the request path; every request gets status
		// 204.
		server.createContext("/devices/", t -> {
			if (t.getRequestMethod().equals("POST"))
				hub.add(t.getRequestURI().getPath() + " " + new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends the 204 response without a body.
			t.sendResponseHeaders(204, -1);
			t.close();
		});
		server.start();
		try {
			SmartControlGW gw = GW.load();
			new Thread(new ExternalModule(gw)).start();
			new Thread(new ExternalModule2(gw)).start();
			((ZaldeZa.SmartDeviceSensorGW) gw.account.SmartSensorMap.get(1)).fromServer_ForceSetValue(1, -2, -2);

			String query;
			// Queries for other sensors or values are skipped until the one for sensor 1 with
			// value 1 arrives.
			while (!(query = events.take()).contains("sensor_db_id=1&value=1")) {
			}
			assertTrue(query, query.startsWith("account=1001&device_db_id=1&account_name=Home"));
			String post;
			// poll gives up after 30 seconds and returns null, and calling contains on null then
			// fails the test; the 60-second timeout bounds the whole run.
			while (!(post = hub.poll(30, TimeUnit.SECONDS)).contains("\"sensor_db_id\":1,\"value\":1")) {
			}
			// The post must go to the gateway device's messages/events path.
			assertTrue(post, post.startsWith("/devices/gw0001/messages/events"));
			assertTrue("the event is a JSON object", post.contains("\"sensor_lib_name\":\"on_off\"}"));
		} finally {
			server.stop(0);
		}
	}
}
