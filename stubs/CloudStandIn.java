/*
 * Stand-in for the vendor cloud (a server that commands other machines: plain, not rebuilt).
 * Run: java stubs/CloudStandIn.java [dir]   (dir defaults to stubs/cloud)
 * - HTTP on port 11004 under the gateway's context (-Dgw.context, default SmartControlServer/):
 *   SmartControlRequestObjAuth (query_machine_info, update_machine_info) and SmartControlRequestObj
 *   (request_version_gw, request_obj, request_user_db, request_template) answered from the JSON
 *   files in dir (machine_info.json, account.json, users.json, template.json); any other name is a
 *   file of dir/files (firmware, IR code packs).
 * - The TCP relay on -Dgw.cloud_port (default 11005): prints every frame the gateway sends; each
 *   line of hex typed on standard input is sent to the gateway as it is.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CloudStandIn {
	static Path dir;
	static final Set<String> passes = ConcurrentHashMap.newKeySet();
	static volatile OutputStream gateway;

	public static void main(String[] args) throws Exception {
		dir = Paths.get(args.length > 0 ? args[0] : "stubs/cloud");
		String context = "/" + System.getProperty("gw.context", "SmartControlServer/");
		HttpServer http = HttpServer.create(new InetSocketAddress(11004), 0);
		http.createContext(context, CloudStandIn::handle);
		http.start();
		int relayPort = Integer.getInteger("gw.cloud_port", 11005);
		ServerSocket relay = new ServerSocket(relayPort);
		System.out.println("cloud stand-in: http 11004" + context + ", relay " + relayPort + ", data " + dir);
		new Thread(CloudStandIn::typeFrames).start();
		while (true) {
			Socket s = relay.accept();
			System.out.println("relay: gateway connected from " + s.getRemoteSocketAddress());
			gateway = s.getOutputStream();
			new Thread(() -> printFrames(s)).start();
		}
	}

	static void handle(HttpExchange t) {
		try {
			String name = Paths.get(t.getRequestURI().getPath()).getFileName().toString();
			Map<String, String> q = new HashMap<>();
			String query = t.getRequestURI().getRawQuery();
			for (String p : query == null ? new String[0] : query.split("&")) {
				String[] kv = p.split("=", 2);
				q.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			System.out.println("http: " + name + " " + q);
			String answer;
			if (name.equals("SmartControlRequestObjAuth")) {
				if ("query_machine_info".equals(q.get("command"))) {
					String pass = Integer.toString(new SecureRandom().nextInt(Integer.MAX_VALUE));
					passes.add(pass);
					answer = "{\"result\":1,\"account_pass\":" + pass + ",\"machine_info\":" + read("machine_info.json") + "}";
				} else {
					answer = "{\"result\":1}";
				}
			} else if (name.equals("SmartControlRequestObj")) {
				if (!passes.contains(q.get("account_pass")))
					answer = "{\"result\":0,\"error\":\"account_pass\"}";
				else if ("request_version_gw".equals(q.get("command")))
					answer = "{\"result\":1,\"gw_version\":" + version(read("account.json")) + "}";
				else if ("request_obj".equals(q.get("command")))
					answer = read("account.json");
				else if ("request_user_db".equals(q.get("command")))
					answer = read("users.json");
				else if ("request_template".equals(q.get("command")))
					answer = read("template.json");
				else
					answer = "{\"result\":0}";
			} else {
				Path file = dir.resolve("files").resolve(name);
				if (!Files.isRegularFile(file)) {
					t.sendResponseHeaders(404, -1);
					t.close();
					return;
				}
				send(t, Files.readAllBytes(file));
				return;
			}
			send(t, answer.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			t.close();
		}
	}

	static String read(String file) throws Exception {
		return new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.UTF_8);
	}

	/** The account file's first "gw_version": the top-level one, written before the account. */
	static String version(String account) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"gw_version\":\\s*(\\d+)").matcher(account);
		return m.find() ? m.group(1) : "0";
	}

	static void send(HttpExchange t, byte[] body) throws Exception {
		t.sendResponseHeaders(200, body.length);
		try (OutputStream os = t.getResponseBody()) {
			os.write(body);
		}
	}

	/** Frames: 0x5A, length low, length high, payload. */
	static void printFrames(Socket s) {
		try (InputStream in = s.getInputStream()) {
			while (true) {
				int b = in.read();
				if (b < 0)
					break;
				if (b != 0x5a)
					continue;
				int len = in.read() | (in.read() << 8);
				byte[] payload = in.readNBytes(len);
				StringBuilder hex = new StringBuilder();
				for (byte x : payload)
					hex.append(String.format("%02x", x & 0xff));
				System.out.println("relay: frame command " + (payload.length > 0 ? payload[0] & 0xff : -1) + " payload " + hex);
			}
		} catch (Exception e) {
			System.out.println("relay: " + e);
		}
		System.out.println("relay: gateway disconnected");
	}

	static void typeFrames() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
			for (String line; (line = in.readLine()) != null;) {
				line = line.replaceAll("\\s", "");
				if (line.isEmpty() || gateway == null)
					continue;
				byte[] data = new byte[line.length() / 2];
				for (int i = 0; i < data.length; i++)
					data[i] = (byte) Integer.parseInt(line.substring(2 * i, 2 * i + 2), 16);
				gateway.write(data);
				gateway.flush();
				System.out.println("relay: sent " + line);
			}
		} catch (Exception e) {
			System.out.println("relay input: " + e);
		}
	}
}
