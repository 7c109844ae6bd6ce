/*
 * Reads a big-endian command code from bytes 1 and 2 of a frame body and maps it to a readable
 * label; printPacket then writes the code in hex with that label.
 */
package cyrovia;

public class LocalCommandZigbeePacket extends ZigbeePacket {
	int commandId;
	String CommandIdStr;

	@Override
	void process(byte[] data_buffer, short data_len) {
		// Byte 1 is the high byte and byte 0 is not read: for example, bytes 0xA4 and 0x00 give
		// 0xA400, which selects the IEEE address label.
		commandId = ((data_buffer[1] & 0xff) << 8) + (data_buffer[2] & 0xff);

		switch (commandId) {
		case 0x8000000:
			CommandIdStr = "Setting Coordinator Communication (BR)";
			break;
		case 0xA400:
			CommandIdStr = "Read Coordinator IEEE Addr (RA)";
			break;
		case 0xA40000:
			CommandIdStr = "Read Coordinator PAN-ID (RI)";
			break;
		case 0x29000:
			CommandIdStr = "Read Coordinator Channel (RC)";
			break;
		case 0xA4000:
			CommandIdStr = "Read Coordinator Ext PAN-ID (RE)";
			break;
		case 0x920000:
			CommandIdStr = "Setting Coordinator PAN ID (II)";
			break;
		case 0x110000:
			CommandIdStr = "Query Device (DF)";
			break;
		case 0x29800:
			CommandIdStr = "Coordinator Scan (SC)";
			break;
		case 0x1400000:
			CommandIdStr = "Query Device (DF)";
			break;
			
			
		// A code with no matching case is labelled "unknown".
		default:
			CommandIdStr = "unknown";
			break;

		}

	}

	@Override
	void printPacket(StringBuilder buf) {
		buf.append("LocalCommand Packet\n");
		buf.append("CommandId:0x" + Integer.toHexString(commandId) + "(" + CommandIdStr + ")\n");
		System.out.println();
	}

}
