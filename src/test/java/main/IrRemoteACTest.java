/*
 * Reads IrRemoteAC's baseDataByte as little-endian 16-bit words: each setter writes the words of
 * its field, and CheckSum writes nine words where 1337 stands for a 1 bit.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Each setting rewrites its field of the frame, and CheckSum the checksum of the new frame. */
public class IrRemoteACTest {

	static int word(byte[] frame, int pos) {
		return (frame[pos] & 0xff) | ((frame[pos + 1] & 0xff) << 8);
	}

	/**
	 * Reads count words starting at word wordPos and skips one word between each, so field(ir,
	 * 243, 4) reads bytes 486, 490, 494 and 498.
	 */
	static int[] field(IrRemoteAC ir, int wordPos, int count) {
		int[] res = new int[count];
		for (int i = 0; i < count; i++)
			res[i] = word(ir.baseDataByte, wordPos * 2 + i * 4);
		return res;
	}

	/** The frame's bytes, a 1 bit for each long space, summed as the remote does. */
	static int expectedChecksum(byte[] frame) {
		// Takes one bit per word, every 4 bytes from byte 30 to 32 bytes before the end, least
		// significant bit first; a high byte of 4 or more is a 1 (1320 has high byte 5), while 452
		// (high byte 1) is a 0. Each full byte is added to 0x139, and the sum is kept to 9 bits.
		int sum = 0x139;
		int data = 0;
		int bits = 0;
		for (int i = 30; i < frame.length - 32; i += 4) {
			data = (data >> 1) | (frame[i + 1] >= 4 ? 0x80 : 0);
			if (++bits == 8) {
				sum += data;
				bits = 0;
				data = 0;
			}
		}
		return sum & 0x1ff;
	}

	static int writtenChecksum(IrRemoteAC ir) {
		int res = 0;
		// Bit i is set when the word at byte 862 + 4i is 1337, so matches at i = 0 and 2 give 5.
		for (int i = 0; i < 9; i++)
			if (word(ir.baseDataByte, 862 + i * 4) == 1337)
				res |= 1 << i;
		return res;
	}

	@Test
	public void settingsRewriteTheirFieldsAndTheChecksum() {
		IrRemoteAC ir = new IrRemoteAC();
		ir.SetTemperature(28);
		ir.SetFan(2);
		ir.SetSwing(4);
		ir.SetOnOff(1);
		assertArrayEquals(new int[] { 452, 452, 1320, 1320 }, field(ir, 243, 4));
		assertArrayEquals(new int[] { 1315, 444, 1315, 445 }, field(ir, 281, 4));
		assertArrayEquals(new int[] { 484, 492, 1361, 492 }, field(ir, 273, 4));
		assertEquals(1308, field(ir, 225, 1)[0]);
		ir.CheckSum();
		int first = writtenChecksum(ir);
		assertEquals(expectedChecksum(ir.baseDataByte), first);

		ir.SetTemperature(30);
		ir.CheckSum();
		assertEquals(expectedChecksum(ir.baseDataByte), writtenChecksum(ir));
		assertNotEquals(first, writtenChecksum(ir));
	}

	@Test
	public void modeChangeRestoresThatModesSettings() {
		IrRemoteAC ir = new IrRemoteAC();
		ir.SetMode(1);
		ir.SetTemperature(17);
		ir.SetFan(3);
		ir.SetSwing(1);
		// Mode 1 must come back with its earlier settings, not with mode 0's 29. No CheckSum call
		// follows, so the checksum must already match after the setters.
		ir.SetMode(0);
		ir.SetTemperature(29);
		ir.SetMode(1);
		assertArrayEquals(new int[] { 1361, 492, 492, 492 }, field(ir, 243, 4));
		assertArrayEquals(new int[] { 1308, 1310, 1310, 440 }, field(ir, 281, 4));
		assertArrayEquals(new int[] { 1314, 446, 446, 446 }, field(ir, 273, 4));
		assertEquals(expectedChecksum(ir.baseDataByte), writtenChecksum(ir));
	}
}
