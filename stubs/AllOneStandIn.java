/*
 * Stand-in for an IR blaster on this machine (a device: plain, not rebuilt). It answers on UDP
 * 127.0.0.1:10000 both as an AllOne (packets "hd", length, command, MAC, data) and as an Icode
 * blaster ("hi" + length + serial; emit "he" + length + code; learn "hf"). It prints each code it is
 * told to emit. To learn, it sends back the bytes of learn-file: the signal of the remote pointed
 * at it. Run: java stubs/AllOneStandIn.java MAC [learn-file]   (MAC: 12 hex digits)
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class AllOneStandIn {
	static final int DISCOVERY = 0x7161, SUBSCRIBE = 0x636c, LEARN = 0x6c73, EMIT = 0x6963;
	static DatagramSocket socket;
	static byte[] mac = new byte[6];
	static String serial;
	static String learnFile;

	public static void main(String[] args) throws Exception {
		serial = args[0].toLowerCase();
		for (int i = 0; i < 6; i++)
			mac[i] = (byte) Integer.parseInt(serial.substring(2 * i, 2 * i + 2), 16);
		learnFile = args.length > 1 ? args[1] : null;
		socket = new DatagramSocket(10000, InetAddress.getLoopbackAddress());
		System.out.println("AllOne/Icode stand-in " + serial + " on 127.0.0.1:10000");
		byte[] buf = new byte[65536];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			socket.receive(p);
			byte[] d = Arrays.copyOf(p.getData(), p.getLength());
			if (d.length >= 6 && d[0] == 'h' && d[1] == 'd')
				allOne(d, p.getSocketAddress());
			else if (d.length >= 4 && d[0] == 'h' && d[1] == 'e')
				System.out.println("icode: emit " + (d.length - 4) + " bytes: " + hex(Arrays.copyOfRange(d, 4, d.length)));
			else if (d.length >= 4 && d[0] == 'h' && d[1] == 'f')
				learned("icode", new byte[] { 'h', 'f' }, new byte[0], p.getSocketAddress());
		}
	}

	static void allOne(byte[] d, SocketAddress from) throws Exception {
		int command = ((d[4] & 0xff) << 8) | (d[5] & 0xff);
		byte[] data = d.length > 12 ? Arrays.copyOfRange(d, 12, d.length) : new byte[0];
		if (command == DISCOVERY) {
			System.out.println("discovery from " + from);
			send(packet(new byte[] { 'h', 'd' }, DISCOVERY, mac), from);
			send(packet(new byte[] { 'h', 'i' }, -1, serial.getBytes()), from);
		} else if (command == SUBSCRIBE) {
			System.out.println("allone: subscribed by " + from);
			send(packet(new byte[] { 'h', 'd' }, SUBSCRIBE, mac), from);
		} else if (command == EMIT) {
			System.out.println("allone: emit " + data.length + " bytes: " + hex(data));
		} else if (command == LEARN) {
			learned("allone", new byte[] { 'h', 'd' }, mac, from);
		}
	}

	static void learned(String who, byte[] magic, byte[] head, SocketAddress to) throws Exception {
		if (learnFile == null) {
			System.out.println(who + ": learning, but no remote is pointed at it (no learn-file)");
			return;
		}
		byte[] code = Files.readAllBytes(Paths.get(learnFile));
		byte[] body = new byte[head.length + code.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(code, 0, body, head.length, code.length);
		Thread.sleep(500);
		send(packet(magic, magic[1] == 'd' ? LEARN : -1, body), to);
		System.out.println(who + ": learned " + code.length + " bytes from " + learnFile);
	}

	/** magic, length of the whole packet, the command (when there is one), body. */
	static byte[] packet(byte[] magic, int command, byte[] body) {
		int head = command < 0 ? 4 : 6;
		byte[] p = new byte[head + body.length];
		p[0] = magic[0];
		p[1] = magic[1];
		p[2] = (byte) (p.length >> 8);
		p[3] = (byte) p.length;
		if (command >= 0) {
			p[4] = (byte) (command >> 8);
			p[5] = (byte) command;
		}
		System.arraycopy(body, 0, p, head, body.length);
		return p;
	}

	static void send(byte[] data, SocketAddress to) throws Exception {
		socket.send(new DatagramPacket(data, data.length, to));
	}

	static String hex(byte[] data) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < data.length && i < 32; i++)
			b.append(String.format("%02x", data[i] & 0xff));
		return data.length > 32 ? b + "..." : b.toString();
	}
}
