package protocol;

import commands.Command;

import exceptions.OrviboException;

import java.util.Arrays;

import network.PacketHandler;

/**
 * An AllOne packet: magic "hd", the packet's length (2 bytes), the command code (2 bytes), the
 * device's MAC (6 bytes) and the command's data. A global discovery carries no MAC.
 */
public class Message {
	public static final int MAC_LENGTH = 6;
	public final Command command;
	public final byte[] mac;
	public final byte[] data;

	public Message(Command command, byte[] mac, byte[] data) {
		this.command = command;
		this.mac = mac;
		this.data = data;
	}

	public static Message parse(byte[] buf, int len) throws OrviboException {
		// The big-endian length field must equal the bytes received, so a padded or joined packet
		// is refused.
		if (len < 6 || buf[0] != 'h' || buf[1] != 'd' || (((buf[2] & 0xff) << 8) | (buf[3] & 0xff)) != len)
			throw new OrviboException("not an AllOne packet");
		Command command = Command.getCommand((short) (((buf[4] & 0xff) << 8) | (buf[5] & 0xff)));
		if (command == null)
			throw new OrviboException("unknown command");
		// Shorter than header plus MAC: a global discovery, with empty mac and data.
		if (len < 6 + MAC_LENGTH)
			return new Message(command, new byte[0], new byte[0]);
		return new Message(command, Arrays.copyOfRange(buf, 6, 6 + MAC_LENGTH), Arrays.copyOfRange(buf, 6 + MAC_LENGTH, len));
	}

	public byte[] toBytes() {
		// Example: a 6-byte mac and no data give len 12, sent as 0x00 0x0c.
		int len = 6 + mac.length + data.length;
		byte[] head = { 'h', 'd', (byte) (len >> 8), (byte) len, (byte) (command.getCode() >> 8), (byte) command.getCode() };
		return PacketHandler.BytesConcat(head, mac, data);
	}
}
