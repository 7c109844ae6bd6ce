/*
 * Sends and receives UDP on a single broadcast-enabled socket. The constructor opens the socket
 * and starts a daemon thread that hands each received datagram to the listener, so replies to send
 * arrive on the same port. BytesConcat joins byte arrays, and packet builders use it to assemble
 * frames.
 */
package network;

import interfaces.PacketListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The UDP socket the IR blasters and cameras are reached on: each datagram received goes to the
 * listener.
 */
public class PacketHandler implements Runnable {
	DatagramSocket socket;
	PacketListener listener;

	public PacketHandler(PacketListener listener) throws IOException {
		this.listener = listener;
		// An unbound DatagramSocket takes a port chosen by the system; the devices reply to that
		// port.
		socket = new DatagramSocket();
		socket.setBroadcast(true);
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void run() {
		// One buffer serves every receive, so a listener that keeps a packet's bytes must copy
		// them before it returns.
		byte[] buf = new byte[65536];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				listener.packetReceived(packet);
			} catch (Exception e) {
				if (socket.isClosed())
					return;
			}
		}
	}

	public void send(InetAddress address, int port, byte[] data) throws IOException {
		socket.send(new DatagramPacket(data, data.length, address, port));
	}

	/**
	 * Copies the parts in order into one new array; for example {1,2} and {3} give {1,2,3}.
	 */
	public static byte[] BytesConcat(byte[]... parts) {
		int len = 0;
		for (byte[] p : parts)
			len += p.length;
		byte[] res = new byte[len];
		int pos = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, res, pos, p.length);
			pos += p.length;
		}
		return res;
	}
}
