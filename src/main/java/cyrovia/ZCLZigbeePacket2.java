/*
 * Decodes frames that share ZCLZigbeePacket's header layout: MAC at indices 1 to 8, short address,
 * endpoints, and big-endian cluster and profile ids at 13 to 16. It recognises only cluster 0x13,
 * labelled "announce", and every other cluster becomes "unknown". printPacket and the getters read
 * the fields process sets.
 */
package cyrovia;

import SmartControlLibMain.Utils;

public class ZCLZigbeePacket2 extends ZigbeePacket {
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
	int dataValue;
	byte[] dataValueArray=null;
	private String ClusterIdStr;
	
	@Override
	void process(byte[] data_buffer, short data_len) {
		System.arraycopy(data_buffer, 1, macAddr, 0, 8);
		System.arraycopy(data_buffer, 9, destShortAddr, 0, 2);
		sourceEndpoint = data_buffer[11];
		destEndpoint = data_buffer[12];
		clusterId = ((data_buffer[13] & 0xff)<<8)+(data_buffer[14] & 0xff);
		profileId = ((data_buffer[15] & 0xff)<<8)+(data_buffer[16] & 0xff);
		switch (clusterId){
		case 0x13:
			ClusterIdStr = "announce";
			dataValueArray = new byte[11];
			// Copies 11 raw bytes from indices 21 to 31, so the body must be at least 32 bytes
			// long; indices 17 to 20 are skipped.
			System.arraycopy(data_buffer, 21, dataValueArray, 0, 11);
			break;
		default: 
			ClusterIdStr = "unknown";
			break;
		}
	}
	
	@Override
	void printPacket(StringBuilder buf){
		buf.append("ZCL Packet2 ");
		buf.append("macAddr_:" + printArray(macAddr) + " ");
		buf.append("ClusterId:0x" + Integer.toHexString(clusterId)+"("+ClusterIdStr+")" + " ");
		buf.append("zclCommand:" + (zclCommand&0xFF) + " ");
		if (dataValueArray != null)
			buf.append("dataValueArray:" + printArray(dataValueArray) + " ");
		buf.append("dataValue:" + dataValue);
		buf.append("\n");
	}
	
	byte[] getSerialNo(){
		byte[] res = new byte[8+1+2];
		System.arraycopy(macAddr, 0, res, 0, 8);
		res[8] = sourceEndpoint;
		Utils.copyShortToBytesAddr(res, 9, clusterId);
		return res;
	}
	
	/**
	 * Returns a fresh copy of the MAC only, with no endpoint or cluster.
	 */
	byte[] getSerialNo2(){
		byte[] res = new byte[8];
		System.arraycopy(macAddr, 0, res, 0, 8);
		return res;
	}
}
