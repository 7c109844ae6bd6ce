package cyrovia;

import SmartControlLibMain.SmartDeviceBase;
import SmartControlLibMain.SmartDeviceSensorBase;
import SmartControlLibMain.Utils;

import ZaldeZa.SmartDeviceGW;
import ZaldeZa.SmartDeviceSensorGW;

import java.nio.ByteBuffer;

import main.SmartControlGW;

/**
 * A frame body from the ZigBee dongle (the bytes after "AT+" and the length byte, type byte first).
 */
public abstract class ZigbeePacket {

	static final int TYPE_LOCAL_COMMAND = 0x08;
	static final int CLUSTER_ANNOUNCE = 0x13;

	abstract void process(byte[] data_buffer, short data_len);

	abstract void printPacket(StringBuilder buf);

	/**
	 * The trailing byte of an "AT+" frame: 255 less the low byte of the sum of every byte before it.
	 */
	static byte checkSum(byte[] data) {
		// The last byte is the checksum slot and is skipped. Bytes 01 02 sum to 3, giving 252
		// (0xfc).
		int sum = 0;
		for (int i = 0; i < data.length - 1; i++)
			sum += data[i] & 0xff;
		return (byte) (255 - (sum & 0xff));
	}

	public static String printArray(byte[] data) {
		return Utils.printAddr(data);
	}

	/**
	 * Picks the packet kind from the frame, processes it and hands the result to the account; null
	 * for a frame it does not support.
	 */
	static ZigbeePacket processPacket(byte[] data, short len) {
		try {
			// Tested first, because the cluster id is read from bytes 13 and 14.
			if ((data[0] & 0xff) == TYPE_LOCAL_COMMAND) {
				LocalCommandZigbeePacket zp = new LocalCommandZigbeePacket();
				zp.process(data, len);
				return zp;
			}
			// The cluster id is high byte first: 00 13 gives 0x13.
			int clusterId = ((data[13] & 0xff) << 8) + (data[14] & 0xff);
			if (clusterId == CLUSTER_ANNOUNCE) {
				ZCLZigbeePacket2 zp = new ZCLZigbeePacket2();
				zp.process(data, len);
				// An announce is matched by the device's MAC alone, and only refreshes its short
				// address and connection.
				SmartDeviceBase sd = SmartControlGW.Server.account.SmartDeviceMapBySerial.get(ByteBuffer.wrap(zp.getSerialNo2()));
				if (sd != null)
					refreshDevice((SmartDeviceGW) sd, zp.destShortAddr);
				return zp;
			}
			ZCLZigbeePacket zp = new ZCLZigbeePacket();
			zp.process(data, len);
			SmartDeviceSensorBase si = SmartControlGW.Server.account.SmartSensorMapBySerial.get(ByteBuffer.wrap(zp.getSerialNo()));
			if (si != null) {
				// Any frame from a known sensor counts as hearing from its device and refreshes
				// the short address before the value is applied.
				refreshDevice((SmartDeviceGW) si.device, zp.destShortAddr);
				((SmartDeviceSensorGW) si).fromDevice_SetValue(zp.dataValue);
			}
			return zp;
		} catch (RuntimeException e) {
			SmartControlGW.Server.warn("[ZGB] processPacket", e);
			return null;
		}
	}

	private static void refreshDevice(SmartDeviceGW sd, byte[] shortAddr) {
		// Copies the bytes, so the device does not share the packet's array.
		System.arraycopy(shortAddr, 0, sd.zigbee_dest_short_addr, 0, 2);
		sd.update_conencted();
	}
}
