/*
 * Tests the ZigBee dongle parser against frames built here and by the packet builders. frame wraps
 * a body in the "AT+" header, length and checksum; report fills a body for the sample plug. The
 * first test feeds reports to a dongle parser and waits for the sensor value and the device's
 * short address to change. parse runs a fresh parser and reads back what it queues, to check that
 * well-formed permit-to-join and on/off frames pass and that a frame with one flipped bit is
 * dropped.
 */
package cyrovia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import main.ServerQueueObj;

import main.GW;
import main.SmartControlGW;

import org.junit.BeforeClass;
import org.junit.Test;

/** The frames the gateway builds for the ZigBee dongle pass the dongle parser's checks. */
public class ZigbeeFrameTest {
	/**
	 * The 8-byte MAC that report places at offsets 1 to 8.
	 */
	static final byte[] MAC = { 0x00, 0x12, 0x4b, 0x00, 0x01, 0x02, 0x03, 0x04 };

	@BeforeClass
	public static void gateway() {
		// One gateway is loaded for the whole class; sensor 1 of that account is the plug these
		// tests drive.
		GW.load();
	}

	/** A frame from the dongle: "AT+", length, body, checksum. */
	static byte[] frame(byte[] body) {
		// A 25-byte body gives a 30-byte frame whose length byte at offset 3 is 29, the frame
		// length minus one.
		byte[] f = new byte[body.length + 5];
		f[0] = 'A';
		f[1] = 'T';
		f[2] = '+';
		f[3] = (byte) (f.length - 1);
		System.arraycopy(body, 0, f, 4, body.length);
		f[f.length - 1] = ZigbeePacket.checkSum(f);
		return f;
	}

	/** A report from endpoint 2 of the sample plug: cluster, short address, value. */
	static byte[] report(int cluster, int shortAddr, int value, int length) {
		// Layout: 0x12 at offset 0, the MAC at 1 to 8, the short address high byte first at 9 and
		// 10, endpoint 2 at 11, 1 at 12, the cluster high byte first at 13 and 14, 0x04 at 16 and
		// the value's low byte at 24; every other byte is 0.
		byte[] b = new byte[length];
		b[0] = 0x12;
		System.arraycopy(MAC, 0, b, 1, 8);
		b[9] = (byte) (shortAddr >> 8);
		b[10] = (byte) shortAddr;
		b[11] = 2;
		b[12] = 1;
		b[13] = (byte) (cluster >> 8);
		b[14] = (byte) cluster;
		b[16] = 0x04;
		b[24] = (byte) value;
		return b;
	}

	static ZaldeZa.SmartDeviceSensorGW plug() {
		return (ZaldeZa.SmartDeviceSensorGW) SmartControlGW.Server.account.SmartSensorMap.get(1);
	}

	static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms up to 50 times, about a second, and returns the condition as it stands
		// after the last check.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
			Thread.sleep(20);
		return done.getAsBoolean();
	}

	@Test
	public void reportSetsItsSensorAndAnnounceTheShortAddress() throws Exception {
		ZigbeeNHRDongleServer dongle = new ZigbeeNHRDongleServer();
		byte[] bad = frame(report(6, 0x1111, 1, 25));
		// Raising the checksum byte by one damages the frame; after the 300 ms wait the plug must
		// still read 0.
		bad[bad.length - 1]++;
		dongle.ProcessBuffer(bad, bad.length);
		Thread.sleep(300);
		assertEquals(0, plug().getOutputValue());

		byte[] good = frame(report(6, 0x1111, 1, 25));
		dongle.ProcessBuffer(good, good.length);
		assertTrue(waitFor(() -> plug().getOutputValue() == 1));
		ZaldeZa.SmartDeviceGW device = (ZaldeZa.SmartDeviceGW) plug().device;
		assertArrayEquals(new byte[] { 0x11, 0x11 }, device.zigbee_dest_short_addr);
		assertEquals(1, device.connected);

		// A 32-byte body on cluster 0x13 from short address 0xabcd must replace the stored short
		// address 0x1111.
		byte[] announce = frame(report(0x13, 0xabcd, 0, 32));
		dongle.ProcessBuffer(announce, announce.length);
		assertTrue(waitFor(() -> device.zigbee_dest_short_addr[0] == (byte) 0xab && device.zigbee_dest_short_addr[1] == (byte) 0xcd));
	}

	/** What the parser queues for a frame fed to it, or null when it drops the frame. */
	static byte[] parse(byte[] frame) {
		ZigbeeNHRDongleServer parser = new ZigbeeNHRDongleServer();
		// the parser's own thread takes nothing from this queue: the test reads it
		parser.ServerQueue3 = new LinkedBlockingQueue<ServerQueueObj>() {
			@Override
			public ServerQueueObj poll(long timeout, TimeUnit unit) {
				return null;
			}
		};
		parser.ProcessBuffer(frame, frame.length);
		parser.ProcessBuffer(new byte[] { 'A' }, 1);
		// The untimed poll is not overridden, so it returns the frame the parser queued, or null
		// if it queued nothing.
		ServerQueueObj q = parser.ServerQueue3.poll();
		return q == null ? null : q.data;
	}

	@Test
	public void permitToJoinAndOnOffFramesAreAcceptedAndADamagedOneDropped() {
		byte[] join = ZCLZigbeePacket.permitToJoin(180);
		// Bytes 4 to 7 of the built frame must start the parsed body, and byte 7 carries the 180
		// given to permitToJoin.
		assertArrayEquals(Arrays.copyOfRange(join, 4, 8), Arrays.copyOf(parse(join), 4));
		assertEquals((byte) 180, join[7]);

		byte[] on = ZCLZigbeePacket.send_packet(MAC, new byte[] { 0x12, 0x34 }, (byte) 2, (byte) 2, 6, 0x0104, 1);
		byte[] body = parse(on);
		// The first 19 body bytes must match frame bytes 4 to 22; the last of them, body[18],
		// holds the on value 1.
		assertArrayEquals(Arrays.copyOfRange(on, 4, 23), Arrays.copyOf(body, 19));
		assertEquals(1, body[18]);

		// A single bit flipped inside the frame must make the parser drop the frame, so nothing is
		// queued.
		on[10] ^= 0x01;
		assertNull(parse(on));
	}
}
