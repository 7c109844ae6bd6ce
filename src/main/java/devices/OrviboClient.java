/*
 * Discovers and talks to IR blasters and cameras through one PacketHandler, which exists only
 * after connect, so every send needs connect first. packetReceived routes each datagram by its
 * content. Packets starting "hi" or "hf" go to icodeReceived, text containing ProbeMatch goes to
 * onvifReceived, and anything else is parsed as a Message for messageReceived. Blasters found by
 * discovery are kept in devices by hex MAC, and the listeners are told once per new one. Cameras
 * are kept in the static onvifDevices by IP.
 */
package devices;

import commands.Command;

import exceptions.OrviboException;

import interfaces.MessageListener;
import interfaces.PacketListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import main.IcodeIRSensorRec;
import main.SmartControlGW;

import network.PacketHandler;

import protocol.Message;

/**
 * Finds and talks to the IR blasters (AllOne packets; Icode packets "hi" serial, "hf" learned code)
 * and ONVIF cameras over UDP. Discovery goes to the address of gw.broadcast, the camera probe to
 * gw.onvif_address.
 */
public class OrviboClient implements PacketListener, MessageListener {

	public interface OrviboDiscoveryListener {
		void deviceDiscovered(OrviboDevice device);
	}

	/**
	 * Must be set before packets arrive; it does the logging and holds the IcodeIRSensor records.
	 */
	public static SmartControlGW parent;
	public static Map<String, OnvifDevice> onvifDevices = new ConcurrentHashMap<String, OnvifDevice>();
	/**
	 * Set when a camera is added; nothing in this class clears it.
	 */
	public static boolean onvifUpdateFlag = false;
	static final int ONVIF_PORT = 3702;
	/**
	 * %s is filled with a fresh random UUID for each probe.
	 */
	static final String PROBE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><e:Header><w:MessageID>uuid:%s</w:MessageID><w:To e:mustUnderstand=\"true\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To><w:Action e:mustUnderstand=\"true\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action></e:Header><e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>";
	private static OrviboClient instance;

	PacketHandler packetHandler;
	/**
	 * Case-insensitive, so two ids that differ only in the case of their hex letters name one
	 * device.
	 */
	final Map<String, OrviboDevice> devices = new ConcurrentSkipListMap<String, OrviboDevice>(String.CASE_INSENSITIVE_ORDER);
	final List<OrviboDiscoveryListener> listeners = new CopyOnWriteArrayList<OrviboDiscoveryListener>();
	/**
	 * Each of these three settings falls back to its default when the system property is absent.
	 */
	final String broadcast = System.getProperty("gw.broadcast", "255.255.255.255");
	final String onvifAddress = System.getProperty("gw.onvif_address", "239.255.255.250");
	final int onvifBasePort = Integer.getInteger("gw.onvif_base_port", 10554);

	public static synchronized OrviboClient getInstance() {
		if (instance == null)
			instance = new OrviboClient();
		return instance;
	}

	public void connect() throws IOException {
		// Calling connect again keeps the existing handler.
		if (packetHandler == null)
			packetHandler = new PacketHandler(this);
	}

	public boolean isConnected() {
		return packetHandler != null;
	}

	public void addDeviceDiscoveryListener(OrviboDiscoveryListener listener) {
		listeners.add(listener);
	}

	public Map<String, OrviboDevice> getAllDevices() {
		return devices;
	}

	public void globalDiscovery() {
		try {
			// A discovery request carries an empty MAC and empty data.
			packetHandler.send(InetAddress.getByName(broadcast), OrviboDevice.PORT, new Message(Command.GLOBAL_DISCOVERY, new byte[0], new byte[0]).toBytes());
		} catch (IOException e) {
			parent.warn("[ORVIBO] discovery", e);
		}
	}

	/** Looks for IR blasters, then for cameras; a camera that does not answer again is marked. */
	public void DoDiscovery() {
		globalDiscovery();
		// Refresh flags are cleared before the probe; onvifReceived sets a flag back to true for
		// each camera that replies.
		for (OnvifDevice od : onvifDevices.values())
			od.refresh = false;
		try {
			byte[] probe = String.format(PROBE, java.util.UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
			packetHandler.send(InetAddress.getByName(onvifAddress), ONVIF_PORT, probe);
		} catch (IOException e) {
			parent.warn("[ONVIF] probe", e);
		}
	}

	/** The bytes of the text as they are (one char a byte). */
	public void sendPacket(InetAddress address, int port, String data) {
		try {
			// ISO-8859-1 turns each char from 0 to 255 into exactly one byte.
			packetHandler.send(address, port, data.getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			parent.warn("[IR_SENSOR] send", e);
		}
	}

	@Override
	public void packetReceived(DatagramPacket packet) {
		byte[] buf = Arrays.copyOf(packet.getData(), packet.getLength());
		// Four bytes is the two-letter tag plus two length bytes; icodeReceived takes its body
		// from byte 4 on.
		if (buf.length >= 4 && buf[0] == 'h' && (buf[1] == 'i' || buf[1] == 'f')) {
			icodeReceived(packet.getAddress(), packet.getPort(), buf);
		} else if (new String(buf, StandardCharsets.UTF_8).contains("ProbeMatch")) {
			onvifReceived(packet.getAddress().getHostAddress());
		} else {
			try {
				// A datagram that fails to parse is logged at debug level and dropped.
				messageReceived(packet.getAddress(), Message.parse(buf, buf.length));
			} catch (OrviboException e) {
				parent.debug("[ORVIBO] " + e.getMessage() + " from " + packet.getAddress());
			}
		}
	}

	@Override
	public void messageReceived(InetAddress address, Message message) {
		if (message.command == Command.GLOBAL_DISCOVERY || message.command == Command.LOCAL_DISCOVERY) {
			// A reply without a MAC cannot be keyed, so it is ignored.
			if (message.mac.length == 0)
				return;
			AllOne found = new AllOne(this, message.mac, address);
			// putIfAbsent lets only the first reply register a device. A repeat reply just updates
			// the address, so the listeners hear of each device once.
			OrviboDevice known = devices.putIfAbsent(found.getDeviceId(), found);
			if (known != null) {
				known.address = address;
				return;
			}
			parent.info("[ORVIBO] found " + found.getDeviceId() + " at " + address.getHostAddress());
			for (OrviboDiscoveryListener l : listeners)
				l.deviceDiscovered(found);
		} else {
			// A throwaway object is built only to derive the hex id from the MAC.
			OrviboDevice device = devices.get(new AllOne(this, message.mac, address).getDeviceId());
			if (device != null)
				device.handle(message);
		}
	}

	/** "hi" + length + serial: an Icode blaster; "hf" + length + code: the code it learned. */
	void icodeReceived(InetAddress address, int port, byte[] buf) {
		byte[] body = Arrays.copyOfRange(buf, 4, buf.length);
		if (buf[1] == 'i') {
			String serial = new String(body, StandardCharsets.US_ASCII).trim();
			// A new serial creates a record; a known one gets the sender's current address and
			// port.
			IcodeIRSensorRec rec = parent.IcodeIRSensor.computeIfAbsent(serial, k -> new IcodeIRSensorRec());
			rec.ipAddress = address;
			rec.port = port;
			parent.debug("[IR_SENSOR] icode " + serial + " at " + address.getHostAddress() + ":" + port);
			return;
		}
		for (IcodeIRSensorRec rec : parent.IcodeIRSensor.values()) {
			// The sender is matched by address and port. learn_path is cleared only after a
			// successful write, so a failed write leaves learning pending.
			if (rec.ipAddress.equals(address) && rec.port == port && rec.learn_path != null) {
				try {
					Files.write(rec.learn_path, body);
					parent.info("[IR_LEARN] icode learned " + rec.learn_path);
					rec.learn_path = null;
				} catch (IOException e) {
					parent.warn("[IR_LEARN] " + rec.learn_path, e);
				}
			}
		}
	}

	void onvifReceived(String ip) {
		OnvifDevice od = onvifDevices.get(ip);
		if (od == null) {
			od = new OnvifDevice();
			od.ipaddress = ip;
			// Ports are handed out in order of discovery: with the default base 10554, the first
			// camera gets 10554 and the second 10555.
			od.port = onvifBasePort + onvifDevices.size();
			onvifDevices.put(ip, od);
			onvifUpdateFlag = true;
			parent.info("[ONVIF] found " + ip + ", forwarded on port " + od.port);
		}
		od.refresh = true;
	}
}
