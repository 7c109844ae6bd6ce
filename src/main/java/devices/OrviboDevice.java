/*
 * Holds one discovered device's MAC, type and last known address, which the client updates when
 * the device answers discovery again. send wraps the command, MAC and data in a Message for port
 * 10000 through the client's packet handler, so the client must be connected first. handle only
 * records a subscription reply, and subclasses override it for their own commands.
 */
package devices;

import commands.Command;
import commands.CommandHandler;

import java.io.IOException;
import java.net.InetAddress;

import protocol.Message;

/**
 * A device found by discovery, known by its MAC in hex (the account's serial_no).
 */
public class OrviboDevice implements CommandHandler {
	public static final int PORT = 10000;
	final OrviboClient client;
	final DeviceType type;
	final byte[] mac;
	InetAddress address;
	public boolean subscribed;

	OrviboDevice(OrviboClient client, DeviceType type, byte[] mac, InetAddress address) {
		this.client = client;
		this.type = type;
		this.mac = mac;
		this.address = address;
	}

	/**
	 * Lower-case hex, two digits a byte: MAC bytes 0xAC 0xCF give "accf".
	 */
	public String getDeviceId() {
		StringBuilder buf = new StringBuilder();
		for (byte b : mac)
			buf.append(String.format("%02x", b & 0xff));
		return buf.toString();
	}

	void send(Command command, byte[] data) throws IOException {
		client.packetHandler.send(address, PORT, new Message(command, mac, data).toBytes());
	}

	public void subscribe() throws IOException {
		send(Command.SUBSCRIBE, new byte[0]);
	}

	@Override
	public void handle(Message message) {
		// Set on any SUBSCRIBE reply and never reset here.
		if (message.command == Command.SUBSCRIBE)
			subscribed = true;
	}
}
