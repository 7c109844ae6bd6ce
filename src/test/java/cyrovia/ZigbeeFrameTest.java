package cyrovia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import main.ServerQueueObj;

import main.GW;

import org.junit.BeforeClass;
import org.junit.Test;

/** J23/J14: the frames the gateway builds for the ZigBee dongle pass the dongle parser's checks. */
public class ZigbeeFrameTest {
	static final byte[] MAC = { 0x00, 0x12, 0x4b, 0x00, 0x01, 0x02, 0x03, 0x04 };

	@BeforeClass
	public static void gateway() {
		GW.load();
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
		ServerQueueObj q = parser.ServerQueue3.poll();
		return q == null ? null : q.data;
	}

	@Test
	public void permitToJoinAndOnOffFramesAreAcceptedAndADamagedOneDropped() {
		byte[] join = ZCLZigbeePacket.permitToJoin(180);
		assertArrayEquals(Arrays.copyOfRange(join, 4, 8), Arrays.copyOf(parse(join), 4));
		assertEquals((byte) 180, join[7]);

		byte[] on = ZCLZigbeePacket.send_packet(MAC, new byte[] { 0x12, 0x34 }, (byte) 2, (byte) 2, 6, 0x0104, 1);
		byte[] body = parse(on);
		assertArrayEquals(Arrays.copyOfRange(on, 4, 23), Arrays.copyOf(body, 19));
		assertEquals(1, body[18]);

		on[10] ^= 0x01;
		assertNull(parse(on));
	}
}
