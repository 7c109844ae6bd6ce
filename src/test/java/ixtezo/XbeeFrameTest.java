/*
 * Builds a received-data frame for the XBee dongle whose payload is the text "(IRMS=2305mA)",
 * feeds it to the parser, and waits up to about a second for sensor 7 to read 2305.
 */
package ixtezo;

import static org.junit.Assert.assertEquals;

import SmartControlLibMain.SmartDeviceSensorBase;

import ZaldeZa.SmartDeviceSensorGW;

import main.GW;
import main.SmartControlGW;

import org.junit.Test;

/** A frame from the XBee dongle reaches the sensor its text names. */
public class XbeeFrameTest {

	@Test
	public void receivedCurrentReachesTheCurrentSensor() throws Exception {
		SmartControlGW gw = GW.load();
		byte[] text = "(IRMS=2305mA)".getBytes();
		// The 13-byte text gives 3 + 12 + 13 + 1 = 29 bytes; the length at offset 2 is 25, the 12
		// header bytes plus the text.
		byte[] f = new byte[3 + 12 + text.length + 1];
		f[0] = 0x7e;
		f[2] = (byte) (12 + text.length);
		f[3] = (byte) 0x90;
		byte[] mac = { 0x00, 0x13, (byte) 0xa2, 0x00, 0x40, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3 };
		System.arraycopy(mac, 0, f, 4, 8);
		System.arraycopy(text, 0, f, 15, text.length);
		// The checksum is computed over the frame with its last byte still 0, then stored there.
		f[f.length - 1] = xBeeZigbeePacketBase.checkSum(f);
		new ZigbeeXbeeDongleServer().ProcessBuffer(f, f.length);
		SmartDeviceSensorBase current = gw.account.SmartSensorMap.get(7);
		// Polls every 20 ms up to 50 times while the value is still 0; the assert then checks the
		// final value.
		for (int i = 0; i < 50 && ((SmartDeviceSensorGW) current).getOutputValue() == 0; i++)
			Thread.sleep(20);
		assertEquals(2305, ((SmartDeviceSensorGW) current).getOutputValue());
	}
}
