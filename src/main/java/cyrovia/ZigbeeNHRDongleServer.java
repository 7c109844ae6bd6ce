/*
 * Rebuilds frames from raw serial bytes one byte at a time and hands each frame that passes its
 * checksum to a background thread for decoding and logging. Parser state lives in fields across
 * ProcessBuffer calls, so one frame may span several buffers. The queue is the only link to the
 * processor thread, which the constructor starts.
 */
package cyrovia;

import SmartControlLibMain.Utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import main.ServerQueueObj;
import main.SmartControlGW;

public class ZigbeeNHRDongleServer {

	public LinkedBlockingQueue<ServerQueueObj> ServerQueue3 = new LinkedBlockingQueue<ServerQueueObj>();

	private short data_len;
	private short data_pos;
	private byte[] data_buffer;
	private short data_checksum;
	
	public 
	int state=0;

	public class ZigbeeProcessor implements Runnable{
		@Override
		public void run() {
			ServerQueueObj q;
			StringBuilder buf;
			while (true){
				try
				{
					// Waits at most 1 ms per poll; any exception from parsing or logging is
					// printed and the loop carries on.
					q = ServerQueue3.poll(1, TimeUnit.MILLISECONDS);
					
					if (q != null) {
						ZigbeePacket zp = ZigbeePacket.processPacket(q.data, (short)q.data.length);
						
						if (zp!=null) {
							if (SmartControlGW.Server.fpin2 != null)
								SmartControlGW.Server.fpin2.pulse(100L, false);
							buf = new StringBuilder();
							zp.printPacket(buf);
							SmartControlGW.Server.debug("[ZGB] "+buf.toString());
						}
						else
							SmartControlGW.Server.warn("[ZGB] packet-not-support");
					}
				}
				catch (Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
	
	public ZigbeeNHRDongleServer() {
		(new Thread(new ZigbeeProcessor())).start();
	}

	
	
	public void ProcessBuffer(byte[] buffer,int len){
		for (int i=0;i<len;i++)
		{
			// States 0 to 2 match 'A', 'T' and '+', and any mismatch returns to state 0; state 3
			// takes either 'S' or a length byte.
			short data_recv = (short) (buffer[i]&0xff);
			System.out.print(Integer.toHexString(data_recv)+" ");
			switch (state) {
			case 0:
				if (data_recv == 'A')
					state++;
				else
					state = 0;
				break;
			case 1:
				if (data_recv == 'T')
					state++;
				else
					state = 0;
				break;
			case 2:
				if (data_recv == '+')
					state++;
				else
					state = 0;
				break;
			case 3:
				if (data_recv == 'S'){
					state = 5;
					data_len = 5;
					data_pos = 0;
					data_buffer = new byte[5];
				}
				else {
					// The length counts every byte before the checksum, header included: a length
					// of 8 means body bytes at data_pos 4 to 7, stored at indices 0 to 3, then the
					// checksum. The array is data_len long, so its last four bytes stay zero.
					data_len = data_recv;
					data_pos = 4;
					data_buffer = new byte[data_len];

					// checksum starts with the sum of the "AT+" header bytes
					data_checksum = (short) (192 + data_recv & 0xff);
					state++;
				}
				break;
			case 4:
				if (data_pos < data_len) {
					data_buffer[data_pos-4] = (byte)data_recv;
					data_checksum = (short) (data_checksum + data_recv & 0xff);
					data_pos++;
				}
				else {
					// The frame passes when the checksum byte equals 255 minus the low byte of the
					// running sum; a failing frame is logged and dropped, and either way the
					// parser returns to state 0.
					if (!(255 - ((data_checksum) & 0xff) == (data_recv & 0xff))) {
						SmartControlGW.println("[ZGB] nok->checksum:" + (255 - (data_checksum & 0xff)) + " " + (data_recv & 0xff) + " buffer:" + Utils.printAddr(data_buffer));
					}
					else {
						ServerQueueObj send = new ServerQueueObj();
						send.data=data_buffer;
						ServerQueue3.add(send);
						
					}
					state = 0;
				}
				break;
			case 5:
				// After 'S', exactly five bytes are stored; one more byte then ends the frame
				// without being stored or checked.
				if (data_pos < data_len) {
					data_buffer[data_pos] = (byte)data_recv;
					data_pos++;
				}
				else {
					if (data_buffer[0] == 'G' && data_buffer[1] == 3   && data_buffer[2] == 17){
						System.out.print("[ZIGBEE] receive Initial");
						ServerQueueObj sq = new ServerQueueObj();
						sq.data=ZCLZigbeePacket.responseInitial();
						SmartControlGW.Server.ServerQueue2.add(sq);
					} 
					else
						SmartControlGW.println("[ZIGBEE] receive Initial -- failure");
					state = 0;
				}
				break;
			}
		}
	}
}
