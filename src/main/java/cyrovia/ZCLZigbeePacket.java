/*
 * Builds outgoing AT+ command frames and decodes incoming cluster frames. The static builders
 * write 'A', 'T', '+', then a length byte that counts every byte before the trailing checksum,
 * then the command fields, and end with checkSum. process reads a fixed header (MAC, short
 * address, endpoints, cluster and profile ids) from the frame body, then uses per-cluster offsets
 * for the command, attribute and value. printPacket and the serial-number getters only read fields
 * that process sets, so process must run first.
 */
package cyrovia;

import SmartControlLibMain.Utils;

import main.SmartControlGW;

public class ZCLZigbeePacket extends ZigbeePacket {
	byte[] macAddr = new byte[8];
	byte[] destShortAddr = new byte[2];
	byte sourceEndpoint;
	byte destEndpoint;
	int clusterId;
	int profileId;
	byte zclCommand;
	int attributeId;
	byte readStatus;
	byte dataType;
	public int dataValue;
	byte[] dataValueArray = null;
	private String ClusterIdStr;
	private int dev_type;
	private int frame_control;
	private int transit_seq_no;
	
	/**
	 * Returns a fixed five-byte reply that skips the AT+ layout and carries no checksum; the
	 * dongle server queues it when an "AT+S" initial frame arrives.
	 */
	static byte[] responseInitial(){
		byte[] res = new byte[5];
		res[0] = (byte) 0xFE;
		res[1] = 0x00;
		res[2] = 'M';
		res[3] = 0x03;
		res[4] = 'N';
		return res;
	}
	
	/**
	 * Builds a nine-byte frame whose length byte is 8, the count of bytes before the checksum at
	 * index 8. The cast keeps only the low eight bits of time, so 300 is sent as 44.
	 */
	public static byte[] ResetSerial(int time){
		byte[] res = new byte[9];
		res[0] = 'A';
		res[1] = 'T';
		res[2] = '+';
		res[3] = 0x08;
		res[4] = 0x08;
		res[5] = 'B';
		res[6] = 'R';
		res[7] =  (byte) time;
		// The checksum is computed from res once every other byte is set, so it must stay the last
		// assignment.
		res[8] = checkSum(res);
		return res;
	}

	/**
	 * Uses the same layout and truncation as ResetSerial, with command letters 'P' and 'J'.
	 */
	public static byte[] permitToJoin(int time) {
		byte[] res = new byte[9];
		res[0] = 'A';
		res[1] = 'T';
		res[2] = '+';
		res[3] = 0x08;
		res[4] = 0x08;
		res[5] = 'P';
		res[6] = 'J';
		res[7] =  (byte) time;
		res[8] = checkSum(res);
		return res;
	}

	static int autonum=1;
	/**
	 * The switch looks only at the low 16 bits of cluster_id, while bytes 16 to 18 carry its low
	 * 24 bits, so 0x010006 takes the 0x06 branch and sends 0x01, 0x00, 0x06. mac_addr needs at
	 * least 8 bytes and dest_short_addr at least 2. An unlisted cluster is logged and the method
	 * returns null.
	 */
	public static byte[] send_packet(byte[] mac_addr, byte[] dest_short_addr, byte sourceEndpoint, byte destEndpoint,int cluster_id, int profile_id, int data_value) {
		byte[] res = null;

		switch (cluster_id & 0xffff){
		case 0x06: //ZCL_CLUSTER_ID_GEN_ON_OFF
			res = new byte[24];
			res[0] = 'A';
			res[1] = 'T';
			res[2] = '+';
			// 0x17 is 23, the number of bytes before the checksum at index 23; by the same rule,
			// the 27-byte frames below use 0x1A (26).
			res[3] = 0x17;
			res[4] = 0x12;
			System.arraycopy(mac_addr, 0, res, 5, 8);
			System.arraycopy(dest_short_addr, 0, res, 13, 2);
			res[15] = sourceEndpoint;
			res[16] = (byte) ((cluster_id >> 16) & 0xff);
			res[17] = (byte) ((cluster_id >> 8) & 0xff);
			res[18] = (byte) (cluster_id & 0xff);
			// Writes the profile id big-endian; the byte casts drop any bits above 16.
			res[19] = (byte) (profile_id >> 8);
			res[20] = (byte) (profile_id & 0xff);
			res[21] = 0x00;
			res[22] = (byte) data_value;
			res[23] = checkSum(res);
			SmartControlGW.Server.debug("[ZB] send_packet "+printArray(res));
			break;
		case 0x08:
			res = new byte[27];
			res[0] = 'A';
			res[1] = 'T';
			res[2] = '+';
			res[3] = 0x1A;
			res[4] = 0x12;
			System.arraycopy(mac_addr, 0, res, 5, 8);
			System.arraycopy(dest_short_addr, 0, res, 13, 2);
			res[15] = sourceEndpoint;
			res[16] = (byte) ((cluster_id >> 16) & 0xff);
			res[17] = (byte) ((cluster_id >> 8) & 0xff);
			res[18] = (byte) (cluster_id & 0xff);
			res[19] = (byte) (profile_id >> 8);
			res[20] = (byte) (profile_id & 0xff);
			res[21] = 0x00;
			res[22] = 0x00;
			res[23] = (byte) data_value;
			res[24] = 0x02;
			res[25] = 0x00;
			res[26] = checkSum(res);
			SmartControlGW.Server.debug("[ZB] send_packet "+printArray(res));
			break;
		case 0x502:
			res = new byte[27];
			res[0] = 'A';
			res[1] = 'T';
			res[2] = '+';
			res[3] = 0x1A;
			res[4] = 0x12;
			System.arraycopy(mac_addr, 0, res, 5, 8);
			System.arraycopy(dest_short_addr, 0, res, 13, 2);
			res[15] = sourceEndpoint;
			res[16] = (byte) ((cluster_id >> 16) & 0xff);
			res[17] = (byte) ((cluster_id >> 8) & 0xff);
			res[18] = (byte) (cluster_id & 0xff);
			res[19] = (byte) (profile_id >> 8);
			res[20] = (byte) (profile_id & 0xff);
			res[21] = 0x00;
			res[22] = 0x00;
			// The cast keeps the low byte of data_value times 16, so 5 becomes 0x50 and 16 wraps
			// to 0x00.
			res[23] = (byte) (data_value * 16);
			res[24] = 0x00;
			res[25] = 0x3c;
			res[26] = checkSum(res);
			SmartControlGW.Server.debug("[ZB] send_packet "+printArray(res));
			break;
		default:
			SmartControlGW.Server.warn("[ZGB] send_packet cluster_id:"+cluster_id+" not found");
		}
		return res;
	}

	/**
	 * Byte 0 is not read and offset stays 0, so every index below is a fixed body position. The
	 * buffer must reach the highest index the chosen cluster reads, which is at most 25.
	 */
	@Override
	void process(byte[] data_buffer, short data_len) {
		int offset=0;
		System.arraycopy(data_buffer, 1+offset, macAddr, 0, 8);
		System.arraycopy(data_buffer, 9+offset, destShortAddr, 0, 2);
		sourceEndpoint = data_buffer[11+offset];
		destEndpoint = data_buffer[12+offset];
		// Cluster and profile ids are big-endian: bytes 0x04 and 0x02 give cluster 0x0402, the
		// temperature case.
		clusterId = ((data_buffer[13+offset] & 0xff) << 8) + (data_buffer[14+offset] & 0xff);
		profileId = ((data_buffer[15+offset] & 0xff) << 8) + (data_buffer[16+offset] & 0xff);
		dev_type = (data_buffer[17+offset] & 0xff);
		frame_control = (data_buffer[18+offset] & 0xff);
		transit_seq_no = (data_buffer[19+offset] & 0xff);

		switch (clusterId) {
		// Cluster 0 keeps five raw bytes, indices 21 to 25, instead of a single value; printPacket
		// prints this array only when it is non-null.
		case 0x0000:
			ClusterIdStr = "read_resp";
			zclCommand = data_buffer[20+offset];
			dataValueArray = new byte[5];
			System.arraycopy(data_buffer, 21+offset, dataValueArray, 0, 5);
			break;
		case 0x0001:
			ClusterIdStr = "power status";
			zclCommand = data_buffer[20+offset];
			attributeId = ((data_buffer[21+offset] & 0xff) << 8) + (data_buffer[22+offset] & 0xff);
			dataType = data_buffer[23+offset];
			dataValue = (data_buffer[24+offset] & 0xFF);
			break;
		case 0x0006:
			ClusterIdStr = "on/off cluster id";
			// On/off and dimmer frames take one byte at index 24 and leave zclCommand, attributeId
			// and dataType unchanged.
			dataValue = data_buffer[24+offset] & 0xFF;
			break;
		case 0x0008:
			ClusterIdStr = "dimmer cluster id";
			dataValue = data_buffer[24+offset] & 0xFF;
			break;
		case 0x0402:
			ClusterIdStr = "temperature measurement";
			zclCommand = data_buffer[20+offset];
			attributeId = ((data_buffer[21+offset] & 0xff) << 8) + (data_buffer[22+offset] & 0xff);
			dataType = data_buffer[23+offset];
			// Reads the value little-endian, with index 24 as the low byte: 0x34 at 24 and 0x12 at
			// 25 give 0x1234 (4660). The attribute id before it is big-endian, and the power meter
			// cases below use the same layout.
			dataValue = ((data_buffer[25+offset] & 0xFF) << 8) + (data_buffer[24+offset] & 0xff);
			break;
		case 0x0405:
			ClusterIdStr = "humidity measurement";
			zclCommand = data_buffer[20+offset];
			attributeId = ((data_buffer[21+offset] & 0xff) << 8) + (data_buffer[22+offset] & 0xff);
			dataType = data_buffer[23+offset];
			dataValue = ((data_buffer[25+offset] & 0xFF) << 8) + (data_buffer[24+offset] & 0xff);
			break;
		case 0x04a0:
			ClusterIdStr = "Co2 Sensing";
			zclCommand = data_buffer[20+offset];
			attributeId = ((data_buffer[21+offset] & 0xff) << 8) + (data_buffer[22+offset] & 0xff);
			dataType = data_buffer[23+offset];
			dataValue = ((data_buffer[25+offset] & 0xFF) << 8) + (data_buffer[24+offset] & 0xff);
			break;
		case 0x0500:
			ClusterIdStr = "IAS_ZONE";
			zclCommand = data_buffer[20+offset];
			// Unlike the measurement clusters, the zone value is read big-endian from indices 21
			// and 22.
			dataValue = ((data_buffer[21+offset] & 0xFF) << 8) + (data_buffer[22+offset] & 0xff);
			break;
		case 0x0501:
			ClusterIdStr = "IAS_ACE";
			// A zero at index 20 means the value is at index 21; any other byte at index 20 is
			// itself the value.
			if (data_buffer[20+offset] == 0)
				dataValue = (data_buffer[21+offset] & 0xFF);
			else
				dataValue = ((data_buffer[20+offset] & 0xFF));
			break;
		case 0xa000:
			ClusterIdStr = "power meter (voltage)";
			zclCommand = data_buffer[20+offset];
			attributeId = ((data_buffer[21+offset] & 0xff) << 8) + (data_buffer[22+offset] & 0xff);
			dataType = data_buffer[23+offset];
			dataValue = ((data_buffer[25+offset] & 0xFF) << 8) + (data_buffer[24+offset] & 0xff );
			break;
		case 0xa001:
			ClusterIdStr = "power meter (current)";
			zclCommand = data_buffer[20+offset];
			attributeId = ((data_buffer[21+offset] & 0xff) << 8) + (data_buffer[22+offset] & 0xff);
			dataType = data_buffer[23+offset];
			dataValue = ((data_buffer[25+offset] & 0xFF) << 8)  + (data_buffer[24+offset] & 0xff);
			break;
		case 0xa002:
			ClusterIdStr = "power meter (power)";
			zclCommand = data_buffer[20+offset];
			attributeId = ((data_buffer[21+offset] & 0xff) << 8) + (data_buffer[22+offset] & 0xff);
			dataType = data_buffer[23+offset];
			dataValue = ((data_buffer[25+offset] & 0xFF) << 8)  + (data_buffer[24+offset] & 0xff);
			break;
		case 0xa003:
			ClusterIdStr = "power meter (power factor)";
			zclCommand = data_buffer[20+offset];
			attributeId = ((data_buffer[21+offset] & 0xff) << 8) + (data_buffer[22+offset] & 0xff);
			dataType = data_buffer[23+offset];
			dataValue = ((data_buffer[25+offset] & 0xFF) << 8)  + (data_buffer[24+offset] & 0xff);
			break;
		case 0xa004:
			ClusterIdStr = "power meter (status)";
			zclCommand = data_buffer[20+offset];
			attributeId = ((data_buffer[21+offset] & 0xff) << 8) + (data_buffer[22+offset] & 0xff);
			dataType = data_buffer[23+offset];
			dataValue = ((data_buffer[25+offset] & 0xFF) << 8) + (data_buffer[24+offset] & 0xff );
			break;
		default:
			ClusterIdStr = "unknown";
			break;
		}
	}

	@Override
	void printPacket(StringBuilder buf) {
		buf.append("ZCL Packet ");
		buf.append("macAddr:" + printArray(macAddr) + " ");
		buf.append((dev_type&0xff) + " " + (frame_control&0xff)+ " " + (transit_seq_no&0xff)+" ");
		buf.append("ClusterId:0x" + Integer.toHexString(clusterId) + "(" + ClusterIdStr + ") ");
		buf.append("zclCommand:" + (zclCommand & 0xFF) + " ");
		if (dataValueArray != null)
			buf.append("dataValueArray:" + printArray(dataValueArray) + " ");
		buf.append("dataValue:" + dataValue);
	}
	
	/**
	 * Returns 11 bytes: the 8-byte MAC, the source endpoint at index 8, and the cluster id written
	 * at index 9 by Utils.copyShortToBytesAddr.
	 */
	byte[] getSerialNo(){
		byte[] res = new byte[8+1+2];
		System.arraycopy(macAddr, 0, res, 0, 8);
		res[8] = sourceEndpoint;
		Utils.copyShortToBytesAddr(res, 9, clusterId);
		return res;
	}
	
	/**
	 * Returns a fresh copy of the MAC alone, so changing the result leaves macAddr untouched.
	 */
	byte[] getSerialNo2(){
		byte[] res = new byte[8];
		System.arraycopy(macAddr, 0, res, 0, 8);
		return res;
	}
}
