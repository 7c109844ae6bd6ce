package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import SmartControlLibMain.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

/** The HTTP session, the app TCP server, the cloud link and the cloud sync. */
public class GatewayTest {
	SmartControlGW gw;

	@Before
	public void setUp() {
		// A new gateway per test, loaded from the sample files, so values forced in one test do
		// not carry into the next.
		gw = GW.load();
	}

	@Test
	public void loginAndSession() throws Exception {
		// The name is given as Admin and still logs in; the later logins use admin.
		JSONObject ok = GW.http("command=login&user_name=Admin&password=admin123");
		assertEquals("1", ok.getString("result"));
		assertFalse(ok.has("error"));
		// A wrong password gives error 1001 instead of a result.
		assertEquals("1001", GW.http("command=login&user_name=admin&password=admin124").getString("error"));
		String pass = ok.get("account_pass").toString();
		assertEquals("1", GW.http("command=request_version&account_pass=" + pass).getString("result"));

		// Without account_pass the answer is error 1002; SmartAccountUser is keyed by the pass
		// parsed as an int, and setting that session's timeout 1 ms in the past gives 1002 for the
		// same pass without waiting.
		assertEquals("1002", GW.http("command=request_version").getString("error"));
		gw.SmartAccountUser.get(Integer.parseInt(pass)).timeout = System.currentTimeMillis() - 1;
		assertEquals("1002", GW.http("command=request_version&account_pass=" + pass).getString("error"));
	}

	@Test
	public void rightsAreEnforced() throws Exception {
		// A guest may read the version but may neither set a sensor nor change the scene (1009),
		// so sensor 1 stays 0; an admin's toggle turns it from 0 to 1.
		String guest = GW.login("guest", "guest123");
		assertEquals("1009", GW.http("command=update_sensor_value&sensor_db_id=1&value=1&account_pass=" + guest).getString("error"));
		assertEquals("1009", GW.http("command=change_scene&scene_db_id=2&account_pass=" + guest).getString("error"));
		assertEquals(0, ((ZaldeZa.SmartDeviceSensorGW) gw.account.SmartSensorMap.get(1)).getOutputValue());
		assertEquals("1", GW.http("command=request_version&account_pass=" + guest).getString("result"));
		String admin = GW.login("admin", "admin123");
		assertEquals("1", GW.http("command=update_sensor_value_toggle&sensor_db_id=1&account_pass=" + admin).getString("result"));
		assertEquals(1, ((ZaldeZa.SmartDeviceSensorGW) gw.account.SmartSensorMap.get(1)).getOutputValue());
	}

	/**
	 * Skips bytes up to the 0x5A mark, reads the low and then the high length byte, and returns
	 * only the payload: 5A 02 00 0C 01 gives {12, 1}. A read that waits past the socket timeout
	 * throws SocketTimeoutException.
	 */
	static byte[] readFrame(InputStream in) throws Exception {
		while (in.read() != 0x5a) {
		}
		int len = in.read() | (in.read() << 8);
		return in.readNBytes(len);
	}

	@Test
	public void appTcpServerAnswersPingAndTakesAForcedValue() throws Exception {
		new AsynchronousTcpServerGW(gw, 9100, 1);
		try (Socket s = new Socket("localhost", 9100)) {
			s.setSoTimeout(5000);
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			// A ping: length 2, payload {7, 0}; the reply payload is {12, 1}.
			out.write(new byte[] { 0x5a, 2, 0, 7, 0 });
			assertArrayEquals(new byte[] { 12, 1 }, readFrame(in));

			// A force frame: length 17 covers bytes 3 to 19, command 3 at byte 3, then four ints
			// written by Utils.copyIntToBytes: sensor 1, value 1, and -2, -2.
			byte[] force = new byte[20];
			force[0] = 0x5a;
			force[1] = 17;
			force[3] = 3;
			Utils.copyIntToBytes(force, 4, 1);
			Utils.copyIntToBytes(force, 8, 1);
			Utils.copyIntToBytes(force, 12, -2);
			Utils.copyIntToBytes(force, 16, -2);
			out.write(force);
			// The ping sent after the force gives a reply to wait on before checking that sensor 1
			// is still 0.
			out.write(new byte[] { 0x5a, 2, 0, 7, 0 });
			assertArrayEquals("an app that has not said who it is sets nothing", new byte[] { 12, 1 }, readFrame(in));
			assertEquals(0, ((ZaldeZa.SmartDeviceSensorGW) gw.account.SmartSensorMap.get(1)).getOutputValue());

			// Command 13 with the login pass as an int at byte 8 tells the server who the app is;
			// after it the same force frame takes effect.
			byte[] user = new byte[12];
			user[0] = 0x5a;
			user[1] = 9;
			user[3] = 13;
			Utils.copyIntToBytes(user, 8, Integer.parseInt(GW.login("admin", "admin123")));
			out.write(user);
			out.write(force);
			byte[] frame;
			// Skips other frames until the value frame: command 2, sensor id 1 as the int at
			// payload byte 1 and value 1 as the int at byte 5.
			while ((frame = readFrame(in))[0] != 2 || Utils.copyBytesToInt(frame, 1) != 1 || Utils.copyBytesToInt(frame, 5) != 1) {
			}
			assertEquals(1, ((ZaldeZa.SmartDeviceSensorGW) gw.account.SmartSensorMap.get(1)).getOutputValue());
		}
	}

	@Test(timeout = 30000)
	public void cloudLinkSendsWhoItIsAndAnswersAFrameOfAnyLength() throws Exception {
		// A server socket on port 0 takes a free port and plays the cloud relay.
		try (ServerSocket relay = new ServerSocket(0)) {
			gw.fatc = new AsynchromousTcpClient(gw, "localhost", relay.getLocalPort());
			gw.fatc.start();
			try (Socket s = relay.accept()) {
				s.setSoTimeout(5000);
				InputStream in = s.getInputStream();
				// The first frame the gateway sends is command 14, with the sample account id 1001
				// as the int at byte 1.
				byte[] frame = readFrame(in);
				assertEquals(14, frame[0]);
				assertEquals(1001, Utils.copyBytesToInt(frame, 1));
				// Length bytes 00 80 read as 0x8000 = 32768 payload bytes, a length with the top
				// bit of its 16-bit field set; the payload is command 7 followed by zeros.
				byte[] ping = new byte[3 + 0x8000];
				ping[0] = 0x5a;
				ping[2] = (byte) 0x80;
				ping[3] = 7;
				s.getOutputStream().write(ping);
				while ((frame = readFrame(in))[0] != 12) {
				}
				assertArrayEquals(new byte[] { 12, 1 }, frame);
			}
		}
	}

	@Test(timeout = 60000)
	public void cloudSyncFetchesTheAccountAndTheUsers() throws Exception {
		// The synced files and the users are removed, so the wait below ends only once the thread
		// has fetched both again.
		Utils.removeFile("smartcontrol.txt");
		Utils.removeFile("alluser.txt");
		gw.AllUser.clear();
		gw.last_user_update_flag = -1;
		gw.location_str = "Living room & hall";
		Process cloud = new ProcessBuilder("java", GW.STUBS + "/CloudStandIn.java", GW.STUBS + "/cloud").redirectErrorStream(true).start();
		try {
			gw.Sgt = new SmartControlGWThread(gw);
			gw.Sgt.start();
			while (!new File("smartcontrol.txt").exists() || gw.AllUser.isEmpty())
				Thread.sleep(200);
			gw.Sgt.terminate();
			assertEquals(1001, new JSONObject(Utils.readFile("smartcontrol.txt")).getJSONObject("account").getInt("ta_account_id"));
			assertTrue(Utils.readFile("alluser.txt").contains("guest"));
			assertTrue(gw.AllUser.containsKey("admin"));
			assertEquals(13, gw.account.SmartDeviceMap.size());
			assertEquals(1001, gw.account_id);
			BufferedReader printed = new BufferedReader(new InputStreamReader(cloud.getInputStream()));
			String line;
			while (!(line = printed.readLine()).contains("query_machine_info")) {
			}
			assertTrue(line, line.contains("location_str=Living room & hall,"));
		} finally {
			cloud.destroy();
		}
	}

	@Test(timeout = 30000, expected = SocketTimeoutException.class)
	public void aCloudThatStopsAnsweringFailsTheCall() throws Exception {
		// Nothing accepts on this socket, so the connection sits in its backlog with no reply; the
		// test passes only if readJsonFromUrl throws SocketTimeoutException within the 30 s limit.
		try (ServerSocket silent = new ServerSocket(0)) {
			SmartControlGWThread.readJsonFromUrl("http://localhost:" + silent.getLocalPort() + "/SmartControlRequestObj");
		}
	}
}
