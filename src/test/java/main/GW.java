package main;

import SmartControlLibMain.Utils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Test helper: a gateway started from the sample account the cloud stand-in serves, as main() loads
 * it, without its threads and devices.
 */
public class GW {
	/**
	 * Folder holding cloud/ and CloudStandIn.java, set with -Dstubs; relative to the working
	 * directory unless a full path is given.
	 */
	public static final String STUBS = System.getProperty("stubs", "stubs");
	static boolean httpStarted;

	public static SmartControlGW load() {
		// Each pair copies a sample file from STUBS/cloud to the name the gateway's load reads it
		// from.
		String[][] cache = { { "account.json", "smartcontrol.txt" }, { "users.json", "alluser.txt" }, { "machine_info.json", "machine_info.txt" }, { "template.json", "smartcontrol_template.txt" } };
		for (String[] c : cache)
			Utils.saveToFile(c[1], Utils.readFile(STUBS + "/cloud/" + c[0]));
		// Removed so a gateway loaded here does not read these files as an earlier test left them.
		Utils.removeFile("device.var");
		Utils.removeFile("sensor.var");
		return restart();
	}

	/** A new gateway from the files the last one wrote. */
	public static SmartControlGW restart() {
		SmartControlGW gw = new SmartControlGW();
		gw.load();
		return gw;
	}

	/** The frames the gateway sends to the apps, as one connected app receives them. */
	public static List<byte[]> appFrames(SmartControlGW gw) {
		// A copy-on-write list, so a test can loop over the frames while the gateway keeps adding
		// to them.
		List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();
		AsynTCPObjGW obj = new AsynTCPObjGW();
		obj.server = new AsynchronousTcpServerClientGW(gw, null, null) {
			@Override
			public void write(byte[] data) {
				frames.add(data);
			}
		};
		// Registered among the gateway's sockets, so whatever it sends to every app also reaches
		// write above.
		gw.SocketMapGW.put(obj.hashCode(), obj);
		return frames;
	}

	/** A GET to the gateway's HTTP server, which starts with the first call. */
	public static JSONObject http(String query) throws Exception {
		// The flag is static, so the server is built once per JVM, from SmartControlGW.Server as
		// it stands at the first call.
		if (!httpStarted) {
			new SimpleHTTPSServer(SmartControlGW.Server);
			httpStarted = true;
		}
		try (InputStream in = new URL("http://localhost:8000/SmartControl?" + query).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public static String login(String user, String password) throws Exception {
		// User and password go into the query unencoded, so they must not contain & or =.
		return http("command=login&user_name=" + user + "&password=" + password).get("account_pass").toString();
	}
}
