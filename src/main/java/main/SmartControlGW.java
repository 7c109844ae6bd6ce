/*
 * Runs the gateway process: main builds the single instance, load fills it from the cached JSON
 * files, and start brings up GPIO, the HTTPS and app servers, the worker threads, the external
 * modules, the Orvibo client and the two serial dongles. Every part reaches the shared state
 * through the static Server. That state is the current account, the session map, the user map and
 * the outgoing frame queues. Frames for the ZigBee and XBee dongles wait in ServerQueue2 and
 * ServerQueue5 until that port's writer thread takes them. UpdateAccount swaps in a whole new
 * AccountGW and carries the live values over from the old one, so other threads should read
 * Server.account fresh each time rather than keep a reference.
 */
package main;

import SmartControlLibMain.DeviceGroupTypeRecord;
import SmartControlLibMain.MachineInfo;
import SmartControlLibMain.SmartControlServerBase;
import SmartControlLibMain.SmartControlUserClass;
import SmartControlLibMain.SmartDeviceBase;
import SmartControlLibMain.SmartDeviceSensorBase;
import SmartControlLibMain.SmartDeviceSensorLibBase;
import SmartControlLibMain.Utils;

import ZaldeZa.AccountGW;
import ZaldeZa.AccountUserRec;

import com.fazecast.jSerialComm.SerialPort;
import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.RaspiPin;

import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The gateway: starts every part and is what they all call through Server. Settings are system
 * properties, each with a default (see the README).
 */
public class SmartControlGW extends SmartControlServerBase {
	/**
	 * Set by the constructor, so it points at the instance built last; main builds exactly one.
	 */
	public static SmartControlGW Server;
	public static String Context = System.getProperty("gw.context", "SmartControlServer/");
	/**
	 * Port for the cloud TCP link, 11005 unless the gw.cloud_port property says otherwise.
	 */
	public static int AsynPort = Integer.getInteger("gw.cloud_port", 11005);
	public static boolean OrviboIR = Boolean.parseBoolean(System.getProperty("gw.orvibo_ir", "true"));

	public AccountGW account;
	public SmartControlGWThread Sgt;
	public AsynchromousTcpClient fatc;
	public boolean synFlag = Boolean.parseBoolean(System.getProperty("gw.sync", "true"));
	/**
	 * Frames for the ZigBee dongle; openSerial's writer thread for the gw.zigbee_port port takes
	 * them in order and writes them out.
	 */
	public LinkedBlockingQueue<ServerQueueObj> ServerQueue2 = new LinkedBlockingQueue<ServerQueueObj>();
	public LinkedBlockingQueue<ServerQueueObj2> ServerQueue3 = new LinkedBlockingQueue<ServerQueueObj2>();
	public LinkedBlockingQueue<ServerQueueObj2> ServerQueue4 = new LinkedBlockingQueue<ServerQueueObj2>();
	/**
	 * Frames for the XBee dongle, drained the same way by the writer for gw.xbee_port.
	 */
	public LinkedBlockingQueue<ServerQueueObj> ServerQueue5 = new LinkedBlockingQueue<ServerQueueObj>();
	/**
	 * App connections; CloseSocket removes them by the channel's hashCode, so that is the key an
	 * entry has to be stored under.
	 */
	public Map<Integer, AsynTCPObjGW> SocketMapGW = new ConcurrentHashMap<Integer, AsynTCPObjGW>();
	public long connect_time = 300;
	/**
	 * Login sessions keyed by the integer account_pass; getCurrentAccountId accepts an entry only
	 * while its timeout lies in the future.
	 */
	public Map<Integer, AccountUserRec> SmartAccountUser = new ConcurrentHashMap<Integer, AccountUserRec>();
	/**
	 * Users keyed by lowercased username.
	 */
	public ConcurrentHashMap<String, SmartControlUserClass> AllUser = new ConcurrentHashMap<String, SmartControlUserClass>();
	public Map<String, IcodeIRSensorRec> IcodeIRSensor = new ConcurrentHashMap<String, IcodeIRSensorRec>();
	public LinkedBlockingQueue<String> DownloadAndExecuteFile = new LinkedBlockingQueue<String>();
	public OrviboClientGW ocw;
	public CloudServer cloudServer = new CloudServer();
	public MachineInfo machine_info = new MachineInfo(this);
	public String serial_number = System.getProperty("gw.serial_number", "GW0001");
	public String os_version = System.getProperty("os.version", "");
	public String location_str = System.getProperty("gw.location", "");
	public String path = System.getProperty("gw.path", "./");
	public int account_id;
	public int cloud_type;
	public int user_update_flag;
	/**
	 * Stays -1 until alluser.txt has been read; after that it equals the user_update_flag that was
	 * current when the users were loaded.
	 */
	public int last_user_update_flag = -1;
	public int template_version;
	/**
	 * -1 until a template file has been loaded; after that it holds the template_version read from
	 * machine_info.
	 */
	public int last_template_version = -1;
	public String Cloud_ConnectionString = "";
	public int Cloud_Host_type;
	public GpioPinDigitalOutput fpin;
	public GpioPinDigitalOutput fpin2;
	public GpioPinDigitalOutput fpin3;

	public SmartControlGW() {
		// Server is assigned before the account is built, and the account stays empty until load
		// replaces or fills it.
		Server = this;
		MachineInfo.cloud_url = "http://cloud.gateway.example:11004/" + Context;
		account = new AccountGW(this);
	}

	public static void main(String[] args) {
		SmartControlGW gw = new SmartControlGW();
		// load must run before start so the servers and threads that start see the cached account,
		// users and template.
		gw.load();
		gw.start();
	}

	/** The cached account, users, machine info and template; then the saved sensor values. */
	void load() {
		// Machine info is read first because the update flag and template version it sets are
		// copied into last_user_update_flag and last_template_version further down.
		String text = Utils.readFile("machine_info.txt");
		if (text != null) {
			machine_info.setJSONObj(new JSONObject(text));
			account_id = machine_info.account_id;
			cloud_type = machine_info.cloud_type;
			user_update_flag = machine_info.user_update_flag;
			template_version = machine_info.template_version;
			Cloud_ConnectionString = machine_info.Cloud_ConnectionString;
			Cloud_Host_type = machine_info.Cloud_Host_type;
		}
		text = Utils.readFile("alluser.txt");
		if (text != null) {
			JSONArray user_lib = new JSONObject(text).getJSONArray("user_lib");
			for (int i = 0; i < user_lib.length(); i++) {
				SmartControlUserClass user = new SmartControlUserClass();
				user.setJSONObj(user_lib.getJSONObject(i));
				// A second user whose name differs only in case replaces the first one under the
				// same key.
				AllUser.put(user.tu_username.toLowerCase(), user);
			}
			// If machine_info.txt was missing, user_update_flag is still 0, so 0 is recorded here.
			last_user_update_flag = user_update_flag;
		}
		text = Utils.readFile("smartcontrol.txt");
		if (text != null)
			UpdateAccount(new JSONObject(text), false);
		text = Utils.readFile("smartcontrol_template.txt");
		if (text != null) {
			// Runs after UpdateAccount because that method replaces the account object, and
			// UpdateTemplate loads into whichever object is current at the time of the call.
			UpdateTemplate(new JSONObject(text));
			last_template_version = template_version;
		}
		account.restore_to_file();
		info("[INIT] account " + account.ta_account_id + ": " + account.SmartDeviceMap.size() + " devices, " + account.SmartSensorMap.size() + " sensors, " + AllUser.size() + " users");
	}

	/** Every part; one whose device is absent logs and the rest runs. */
	void start() {
		// GPIO comes up first; on a machine without it the pins stay null and startup goes on.
		initGpio();
		new SimpleHTTPSServer(this);
		new AsynchronousTcpServerGW(this, Integer.getInteger("gw.app_port", 9000), 1);
		Sgt = new SmartControlGWThread(this);
		Sgt.start();
		new SmartControlGWThread2(this).start();
		new Thread(new ExternalModule(this)).start();
		new Thread(new ExternalModule2(this)).start();
		ocw = new OrviboClientGW(this);
		cyrovia.ZigbeeNHRDongleServer zigbee = new cyrovia.ZigbeeNHRDongleServer();
		// The ZigBee dongle: read bytes go to its parser, and frames queued in ServerQueue2 are
		// written to it, at 115200 baud.
		openSerial(System.getProperty("gw.zigbee_port", "/dev/ttyUSB0"), 115200, zigbee::ProcessBuffer, ServerQueue2);
		ixtezo.ZigbeeXbeeDongleServer xbee = new ixtezo.ZigbeeXbeeDongleServer();
		// The XBee dongle runs at 9600 baud and is fed from ServerQueue5.
		openSerial(System.getProperty("gw.xbee_port", "/dev/ttyUSB1"), 9600, xbee::ProcessBuffer, ServerQueue5);
	}

	void initGpio() {
		try {
			GpioController gpio = GpioFactory.getInstance();
			// The catch takes Throwable, so a missing native library (an Error, not an Exception)
			// is also logged instead of stopping start. If provisioning fails part way, the pins
			// set before the failure keep their values and the later ones stay null.
			fpin = gpio.provisionDigitalOutputPin(RaspiPin.GPIO_00);
			fpin2 = gpio.provisionDigitalOutputPin(RaspiPin.GPIO_02);
			fpin3 = gpio.provisionDigitalOutputPin(RaspiPin.GPIO_03);
		} catch (Throwable e) {
			warn("[GPIO] no GPIO here, status LED and siren are off", e);
		}
	}

	/** Bytes read go to the dongle's parser; the frames queued for it are written out. */
	void openSerial(String name, int baud, BiConsumer<byte[], Integer> reader, LinkedBlockingQueue<ServerQueueObj> queue) {
		try {
			SerialPort port = SerialPort.getCommPort(name);
			port.setBaudRate(baud);
			// Semi-blocking with 1000 ms: readBytes returns once at least one byte has arrived, or
			// after about a second with 0, so the reader loop wakes at least once a second.
			port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 1000, 0);
			if (!port.openPort()) {
				warn("[SERIAL] cannot open " + name);
				return;
			}
			info("[SERIAL] " + name + " open");
			new Thread(() -> {
				byte[] buf = new byte[1024];
				while (true) {
					// The same 1024-byte buffer is passed on every read, so the parser must take
					// its bytes before it returns; the next read overwrites them.
					int len = port.readBytes(buf, buf.length);
					if (len > 0)
						reader.accept(buf, len);
					else if (len < 0 && !port.isOpen())
						return;
				}
			}).start();
			new Thread(() -> {
				while (true) {
					try {
						// take blocks until a frame is queued; an interrupt is the only thing that
						// ends this writer thread.
						byte[] data = queue.take().data;
						port.writeBytes(data, data.length);
					} catch (InterruptedException e) {
						return;
					}
				}
			}).start();
		} catch (Exception e) {
			// Only failures while opening the port land here; errors inside the two threads are
			// not caught by this block.
			warn("[SERIAL] " + name, e);
		}
	}

	/**
	 * The account and user a request runs as: login checks user_name and password; every other
	 * command needs an account_pass that has not timed out. A refused request leaves ao null and
	 * the error code in jsond (1001 wrong user or password, 1002 no valid account_pass).
	 */
	public SessionRecord getCurrentAccountId(Map<String, String> params, JSONObject jsond) {
		SessionRecord sr = new SessionRecord();
		// A login request never consults the session map; its credentials alone decide the result.
		if ("login".equals(params.get("command"))) {
			String user_name = params.get("user_name");
			String password = params.get("password");
			// If either credential is missing, uo stays null and the request gets error 1001.
			if (user_name != null && password != null)
				sr.uo = account.checkUserPassword(user_name, password);
			if (sr.uo != null)
				sr.ao = account;
			else
				jsond.put("error", "1001");
			return sr;
		}
		// A missing or non-numeric account_pass parses to 0 and is looked up under that key.
		AccountUserRec aur = SmartAccountUser.get(Utils.ParseInt(params.get("account_pass"), 0));
		// The comparison is strict, so a session whose timeout equals the current millisecond is
		// already refused. Expired entries are not removed here.
		if (aur != null && aur.timeout > System.currentTimeMillis()) {
			sr.ao = account;
			sr.uo = aur.userClass;
		} else {
			jsond.put("error", "1002");
		}
		return sr;
	}

	/** add_device: a device of the template's kind dev_id with its sensors; its id, or -1. */
	public int WizardObject(AccountGW ao, int ta_account_id, int dev_id, String serial, String name, String desc, String config_file, int room_db_id, int advance_configure, int uploadToCloud) {
		// An unknown template id or a foreign account id returns -1 before anything has been added
		// to the account.
		DeviceGroupTypeRecord g = ao.DeviceGroupType.get(dev_id);
		if (g == null || ta_account_id != ao.ta_account_id)
			return -1;
		SmartDeviceBase sd = ao.CreateSmartDevice(g.device_type);
		// The new id comes from the existing device map; with the 13 sample devices the account
		// test expects 14.
		sd.device_db_id = SmartControlLibMain.AccountBase.nextId(ao.SmartDeviceMap);
		sd.device_type = g.device_type;
		sd.libd_type = g.libd_type;
		sd.serial_no = serial == null ? "" : serial;
		sd.device_name = name == null ? g.name : name;
		sd.device_desc = desc == null ? "" : desc;
		sd.config_file = config_file == null ? "" : config_file;
		// A room id not in RoomMap falls back to 0.
		sd.id_room = ao.RoomMap.containsKey(room_db_id) ? room_db_id : 0;
		sd.updateToCloud = uploadToCloud;
		ao.SmartDeviceMap.put(sd.device_db_id, sd);
		for (int i = 0; i < g.sensor_libs.length(); i++) {
			// Library ids with no entry are skipped, but i still counts them, so each sensor's
			// index is its position in sensor_libs, not a running count of the sensors created.
			SmartDeviceSensorLibBase lib = ao.smartDeviceSensorLib.get(g.sensor_libs.getInt(i));
			if (lib == null)
				continue;
			SmartDeviceSensorBase si = sd.CreateSmartDeviceSensor(lib.ti_type, lib.sensor_direction, i, lib.sensor_type);
			// Each sensor takes the library's JSON plus a fresh sensor_db_id and the library name
			// as sensor_name.
			si.setJSONObj(lib.getJSONObject().put("sensor_db_id", SmartControlLibMain.AccountBase.nextId(ao.SmartSensorMap)).put("sensor_name", lib.sensor_lib_name));
			ao.addSensor(si);
		}
		// The device is indexed by serial only after all its sensors exist; then each sensor is
		// indexed and started.
		sd.addDeviceBySerialNo();
		for (SmartDeviceSensorBase si : sd.sensors) {
			si.addSensorBySerialNo();
			si.start();
		}
		// The version is bumped once, after the whole device is in place.
		ao.updateVersion();
		return sd.device_db_id;
	}

	/** To one client, or (null) to every connected app and the cloud link. */
	public void send_command(AsynchronousTcpClientGW client, ServerQueueObj q) {
		if (client != null) {
			// With a target client the frame is queued on that client alone and a send is
			// triggered.
			client.ServerQueue.add(q);
			client.send();
			return;
		}
		// With no target the frame bytes are written straight to every app connection, without a
		// queue.
		for (AsynTCPObjGW obj : SocketMapGW.values())
			obj.server.write(q.data);
		// fatc is read once into a local variable, so the null check and the use both refer to the
		// same link object even if the field changes in between.
		AsynchromousTcpClient link = fatc;
		if (link != null && link.connected) {
			link.ServerQueue.add(q);
			link.send();
		}
	}

	/** The cloud link is up: who this gateway is (frame 14), then every sensor's value. */
	public void init_send() {
		byte[] serial = serial_number.getBytes();
		ServerQueueObj q = new ServerQueueObj();
		// Frame 14 layout: 0x5a, a 2-byte length, the code 14, the account id at offset 4 and the
		// serial number from offset 8. With the default serial GW0001 (6 bytes) the frame is 14
		// bytes long.
		q.data = new byte[8 + serial.length];
		q.data[0] = 0x5a;
		// The length counts the bytes after the first three and is stored low byte first; for the
		// 14-byte example that is 11, giving 0x0b, 0x00.
		q.data[1] = (byte) (q.data.length - 3);
		q.data[2] = (byte) ((q.data.length - 3) >> 8);
		q.data[3] = 14;
		Utils.copyIntToBytes(q.data, 4, account.ta_account_id);
		System.arraycopy(serial, 0, q.data, 8, serial.length);
		// The frame is only queued here, with no send call; update_account follows to report the
		// sensor values.
		fatc.ServerQueue.add(q);
		account.update_account();
	}

	public void CloseSocket(AsynchronousSocketChannel ch) throws Exception {
		// The map entry is removed before the channel is closed, so a failing close still leaves
		// the map without it.
		SocketMapGW.remove(ch.hashCode());
		ch.close();
	}

	/** A new account from the cloud or the file; the live values of the one before stay. */
	public void UpdateAccount(JSONObject json, boolean flag) {
		AccountGW na = new AccountGW(this);
		AccountGW old = account;
		// The device templates come either from the new JSON or, when it has none, from the
		// previous account.
		if (json.has("DeviceGroupType")) {
			loadTemplate(na, json);
		} else {
			na.DeviceGroupType.putAll(old.DeviceGroupType);
			na.smartDeviceSensorLib.putAll(old.smartDeviceSensorLib);
		}
		na.setJSONObj(json.getJSONObject("account"));
		// The new account goes live before the values are copied, so a thread reading
		// Server.account during update_value already sees the new object.
		account = na;
		// When the previous account had no devices, nothing is carried over; only the version
		// changes.
		if (old.SmartDeviceMap.isEmpty()) {
			na.change_version();
			return;
		}
		na.scene_db_id = old.scene_db_id;
		// The active scene is looked up again in the new scene map, so it becomes null if that
		// scene id no longer exists.
		na.currentScene = na.SceneMap.get(na.scene_db_id);
		na.scane_name = old.scane_name;
		na.update_value(old, flag);
	}

	public void UpdateTemplate(JSONObject json) {
		// The template sits under the "template" key; if that key or either array inside it is
		// missing, a JSONException is thrown.
		loadTemplate(account, json.getJSONObject("template"));
	}

	void loadTemplate(AccountGW ao, JSONObject json) {
		JSONArray list = json.getJSONArray("DeviceGroupType");
		for (int i = 0; i < list.length(); i++) {
			DeviceGroupTypeRecord g = new DeviceGroupTypeRecord();
			g.setJSONObj(list.getJSONObject(i));
			// A record with an id that is already present replaces the earlier one.
			ao.DeviceGroupType.put(g.device_group_type_id, g);
		}
		list = json.getJSONArray("smartDeviceSensorLib");
		for (int i = 0; i < list.length(); i++) {
			SmartDeviceSensorLibBase lib = new SmartDeviceSensorLibBase();
			lib.setJSONObj(list.getJSONObject(i));
			ao.smartDeviceSensorLib.put(lib.sensor_lib_db_id, lib);
		}
	}

	/** Fetches a file from the cloud into path; a zip is unpacked there. */
	public void download_firmware(String file) {
		try {
			try (InputStream in = Utils.openStream(MachineInfo.cloud_url + file)) {
				// The file lands at path + file by plain string joining, so path needs its
				// trailing slash; the default is "./".
				Files.copy(in, Paths.get(path + file), StandardCopyOption.REPLACE_EXISTING);
			}
			if (file.endsWith(".zip")) {
				try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(Paths.get(path + file)))) {
					// Directory entries are skipped, and every file is written directly under path
					// by its last name component alone, so entries with the same name overwrite
					// each other. The zip itself is kept.
					for (ZipEntry e; (e = zin.getNextEntry()) != null;)
						if (!e.isDirectory())
							Files.copy(zin, Paths.get(path, Paths.get(e.getName()).getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			info("[DOWNLOAD] " + file + " done");
		} catch (Exception e) {
			// Any failure, whether download, copy or unzip, is logged and not thrown to the
			// caller.
			warn("[DOWNLOAD] " + file, e);
		}
	}

	public String getLocalIpAddr() {
		try {
			// Returns the first non-loopback IPv4 address in enumeration order.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					if (a instanceof Inet4Address && !a.isLoopbackAddress())
						return a.getHostAddress();
		} catch (Exception e) {
			warn("getLocalIpAddr", e);
		}
		// Returned when no such address exists or the lookup throws.
		return "127.0.0.1";
	}

	public String infoServer() {
		// A one-line status: the number of app connections, whether the cloud link is up, the
		// sensor count, and the frames still waiting for the ZigBee and XBee dongles.
		return "apps:" + SocketMapGW.size() + " cloud:" + (fatc != null && fatc.connected) + " sensors:" + account.SmartSensorMap.size() + " zigbee_out:" + ServerQueue2.size() + " xbee_out:" + ServerQueue5.size();
	}
}
