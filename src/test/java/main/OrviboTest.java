/*
 * Plays an IR blaster on UDP loopback port 10000 against a loaded gateway. setUp answers the
 * gateway's discovery with MAC so that it subscribes; the tests then have sensor 17 learn and emit
 * AllOne codes and drive an Icode blaster directly. The device socket and the gateway are static
 * and made once for the class. Each gateway packet is read with receive, which throws after 5 s of
 * silence.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZaldeZa.SmartDeviceSensorGW;

import commands.Command;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import protocol.Message;

/** IR blasters on loopback, found by discovery, emitting and learning codes. */
public class OrviboTest {
	static final byte[] MAC = { (byte) 0xac, (byte) 0xcf, 0x23, 0x00, 0x00, 0x01 };
	static final byte[] CODE = { 0x10, (byte) 0x80, (byte) 0xff, 0x00, 0x7f, (byte) 0xc3 };
	static DatagramSocket device;
	static SmartControlGW gw;

	@BeforeClass
	public static void setUp() throws Exception {
		device = new DatagramSocket(10000, InetAddress.getLoopbackAddress());
		device.setSoTimeout(5000);
		gw = GW.load();
		gw.ocw = new OrviboClientGW(gw);
		// The discovery probe must arrive first; answering it with MAC makes the gateway send a
		// subscribe.
		gw.ocw.DoDiscovery();
		DatagramPacket probe = receive();
		assertEquals(Command.GLOBAL_DISCOVERY, Message.parse(probe.getData(), probe.getLength()).command);
		send(new Message(Command.GLOBAL_DISCOVERY, MAC, new byte[0]).toBytes(), probe.getSocketAddress());
		DatagramPacket subscribe = receive();
		assertEquals(Command.SUBSCRIBE, Message.parse(subscribe.getData(), subscribe.getLength()).command);
	}

	@AfterClass
	public static void tearDown() {
		device.close();
	}

	static DatagramPacket receive() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
		device.receive(p);
		return p;
	}

	static void send(byte[] data, SocketAddress to) throws Exception {
		device.send(new DatagramPacket(data, data.length, to));
	}

	/**
	 * Polls up to 100 times with 20 ms between polls, about 2 s, and returns quietly if the file
	 * never appears, so the read that follows fails instead.
	 */
	static void waitForFile(Path file) throws InterruptedException {
		for (int i = 0; i < 100 && !Files.exists(file); i++)
			Thread.sleep(20);
	}

	@Test
	public void allOneLearnsACodeIntoItsFileAndEmitsIt() throws Exception {
		assertTrue(gw.ocw.client.getAllDevices().containsKey("accf23000001"));
		Path file = Paths.get("tv_power_1.ir");
		Files.deleteIfExists(file);
		// With no tv_power_1.ir, forcing sensor 17 makes the gateway ask the blaster to learn. The
		// code sent back is written to that file, and the next force emits it.
		SmartDeviceSensorGW tv = (SmartDeviceSensorGW) gw.account.SmartSensorMap.get(17);
		tv.fromServer_ForceSetValue(1, -2, -2);
		DatagramPacket learn = receive();
		Message m = Message.parse(learn.getData(), learn.getLength());
		assertEquals(Command.LEARN, m.command);
		assertArrayEquals(MAC, m.mac);
		send(new Message(Command.LEARN, MAC, CODE).toBytes(), learn.getSocketAddress());
		waitForFile(file);
		assertArrayEquals(CODE, Files.readAllBytes(file));

		tv.fromServer_ForceSetValue(1, -2, -2);
		DatagramPacket emit = receive();
		m = Message.parse(emit.getData(), emit.getLength());
		assertEquals(Command.EMIT, m.command);
		assertArrayEquals(CODE, m.data);
	}

	@Test
	public void icodeEmitsHeLengthFileAndLearnsIntoLearnPath() throws Exception {
		// An Icode hello is "hi", then total length 16 (4 header bytes plus the 12-character
		// serial). It is sent to the port the gateway's own discovery came from, and the gateway
		// keeps a record keyed by the serial.
		send(new byte[] { 'h', 'i', 0, 16, 'a', 'c', 'c', 'f', '2', '3', '0', '0', '0', '0', '0', '1' }, new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), receivePort()));
		IcodeIRSensorRec rec = null;
		for (int i = 0; i < 100 && (rec = gw.IcodeIRSensor.get("accf23000001")) == null; i++)
			Thread.sleep(20);
		Path file = Files.write(Paths.get("icode_test.ir"), CODE);
		gw.ocw.emit(rec.ipAddress, rec.port, file);
		DatagramPacket emit = receive();
		// In the emit packet the length byte is the code's 6 bytes, not the packet's 10.
		assertArrayEquals(new byte[] { 'h', 'e', 0, (byte) CODE.length, 0x10, (byte) 0x80, (byte) 0xff, 0x00, 0x7f, (byte) 0xc3 }, Arrays.copyOf(emit.getData(), emit.getLength()));

		Path learned = Paths.get("icode_learned.ir");
		Files.deleteIfExists(learned);
		// The answer "hf", length 6, then the code, is expected to land in the record's
		// learn_path.
		rec.learn_path = learned;
		gw.ocw.learn(rec.ipAddress, rec.port, learned);
		DatagramPacket learn = receive();
		assertArrayEquals(new byte[] { 'h', 'f', 0, 0 }, Arrays.copyOf(learn.getData(), learn.getLength()));
		byte[] answer = new byte[4 + CODE.length];
		answer[0] = 'h';
		answer[1] = 'f';
		answer[3] = (byte) CODE.length;
		System.arraycopy(CODE, 0, answer, 4, CODE.length);
		send(answer, learn.getSocketAddress());
		waitForFile(learned);
		assertArrayEquals(CODE, Files.readAllBytes(learned));
	}

	/** The gateway's own UDP port: where its discovery came from. */
	static int receivePort() throws Exception {
		// Consumes the discovery packet it triggers, so that packet is not left queued for a later
		// receive.
		gw.ocw.client.globalDiscovery();
		return receive().getPort();
	}
}
