/*
 * Shared machinery for both kinds of TCP link. It holds an outgoing queue that is sent one item at
 * a time, the frame-parser state that the readers fill in, and the dispatch of each complete
 * record by its first byte. send or write starts draining the queue, and each finished write calls
 * write again until the queue is empty, which clears write_on_process. processRecord updates the
 * parent's account, sensors or scenes. A record with command 13 stores the user that later
 * commands 3 and 8 are checked against.
 */
package main;

import SmartControlLibMain.SmartControlUserClass;
import SmartControlLibMain.Utils;

import ZaldeZa.AccountUserRec;
import ZaldeZa.SmartDeviceSensorGW;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.LinkedBlockingQueue;

import cyrovia.ZCLZigbeePacket;

public class AsynchronousTcpClientGW {
	/**
	 * Starts as true, so the failure guards skip clearing parent.fatc until a subclass sets this
	 * to false.
	 */
	boolean closeFlag = true;
	byte[] buffer_record = null;
	int buffer_len = 0;
	int buffer_pos = 0;
	/**
	 * Parser state: 0 waits for 0x5A, 1 and 2 read the little-endian length, and 3 copies the
	 * payload into buffer_record.
	 */
	int starttx = 0;
	boolean serverFlag = false;
	public LinkedBlockingQueue<ServerQueueObj> ServerQueue = new LinkedBlockingQueue<ServerQueueObj>();
	boolean write_on_process = false;
	boolean connected = false;
	AsynchronousSocketChannel ch;
	SmartControlGW parent;
	SmartControlUserClass uo;
	
	/**
	 * Starts a drain only when none is running; a running drain picks up newly queued items on its
	 * own.
	 */
	public synchronized void send() {
		if (!write_on_process) {
			write();
		}
	}

	public synchronized void write() {
		if (connected) {
			ServerQueueObj q = null;
			// Each call sends one queued item, and write_on_process stays true until a call finds
			// the queue empty.
			if ((q = ServerQueue.poll()) != null) {
				write_on_process = true;
				ByteBuffer writeBuffer = ByteBuffer.wrap(q.data);
				ch.write(writeBuffer, writeBuffer, new CompletionHandler<Integer, ByteBuffer>() {
					public void completed(Integer result, ByteBuffer buffer) {
						// A write may send only part of the buffer, so the rest is written before
						// the next item is taken.
						if (buffer.hasRemaining())
							ch.write(buffer, buffer, this);
						else
							write();
					}

					@Override
					public void failed(Throwable exc, ByteBuffer buffer) {
						parent.warn("[TCP] write_client:abort", exc);
						if (!closeFlag) {
							closeFlag = true;
							parent.fatc = null;
						}
					}
				});
			} else {
				write_on_process = false;
			}
		}
	}
	
	void processRecord(SmartControlGW parent, byte[] buffer_record) {
		// Records shorter than 2 bytes are dropped, including the empty record produced by a zero
		// length.
		if (buffer_record.length < 2) {
			return;
		}
		switch (buffer_record[0]) {
			case 7: // ping
				parent.debug("[TCP1] cmd_to_ping");
				if (serverFlag) {
					if (parent.account != null) {
						parent.account.last_connect_time = System.currentTimeMillis();
					}
				}
				ping_resp();
				break;
				
				case 5:{ // fail
	         parent.debug("[TCP1] cmd_to_fail");
	         break;
	      }
  	      case 13: // from apps
  	         parent.debug("[TCP1] cmd_from_apps");
  	         {
  	            // The 9 bytes are the command byte, a 4-byte usernum at offset 1, and a 4-byte
  	            // value at offset 5 that is used as the SmartAccountUser key.
  	            if (parent.account != null && buffer_record.length >= 9) {
  	               int pos = 1;
  	               int usernum = Utils.copyBytesToInt(buffer_record, pos);
  	               pos += 4;
                   int pass = Utils.copyBytesToInt(buffer_record, pos);
  	               AccountUserRec currentUserRec = parent.SmartAccountUser.get(pass);
  	               if(currentUserRec != null) {
  	            	    // The user stays attached to this connection and governs later commands 3
  	            	    // and 8; an unknown key leaves the previous uo in place.
  	            	    uo = currentUserRec.userClass;
  	               }

  	               if (serverFlag) {
  	                  parent.account.last_connect_time = System.currentTimeMillis();
  	               }
  	               parent.account.update_all_sensor_status(this);
  	            }
  	         }
  	      break;
		case 6: // ping and request status
			parent.debug("[TCP1] cmd_to_pingAndRequestStatus");
			if (parent.account != null) {
				if (serverFlag) {
					parent.account.last_connect_time = System.currentTimeMillis();
				}
				parent.account.update_all_sensor_status(this);
			}
			break;
			case 3:{ // force sensor value
				parent.debug("[TCP1] cmd_to_requestUpdateSensorValue_force");
					// Without a user (13 first) only the cloud link may; an app on the TCP port may not.
					if (parent.account != null && buffer_record.length >= 17 && (uo == null ? this instanceof AsynchromousTcpClient : uo.tu_command == 1 || uo.tu_rules == 0)) {
						// The 17 bytes are the command byte plus four 4-byte ints at offsets 1, 5,
						// 9 and 13: device id, value, timer and attribute. When a user is set,
						// tu_command 1 or tu_rules 0 permits the command.
						int pos = 1;
						int DeviceId = Utils.copyBytesToInt(buffer_record, pos);
						pos += 4;
						
                        int DeviceValue = Utils.copyBytesToInt(buffer_record, pos);
                        pos += 4;
                        
                        int DeviceTimer = Utils.copyBytesToInt(buffer_record, pos);
                        pos += 4;
                        
						int DeviceAttr = Utils.copyBytesToInt(buffer_record, pos);
						pos += 4;

						SmartDeviceSensorGW si;
						// A device id with no entry in SmartSensorMap is ignored.
						if ((si = (SmartDeviceSensorGW) parent.account.SmartSensorMap.get(DeviceId)) != null) {
							si.fromServer_ForceSetValue(DeviceValue, DeviceAttr, DeviceTimer);
						}
					}
				break;
			}
			case 11: // request join
				parent.debug("[TCP1] cmd_to_requestJoin Zigbee");
				// The Zigbee join packet goes to parent.Server.ServerQueue2, not to this
				// connection's queue. Orvibo discovery runs only when parent.Server.ocw exists.
				ServerQueueObj sq = new ServerQueueObj();
				sq.data = ZCLZigbeePacket.permitToJoin(180);
				parent.Server.ServerQueue2.add(sq);
				if(parent.Server.ocw != null) {
					parent.debug("[TCP1] cmd_to_requestJoin Orvibo");
					parent.Server.ocw.client.globalDiscovery();
				}
				break;
			case 8:{ // change scene
				// Needs 5 bytes for the 4-byte scene id at offset 1. It is permitted in the same
				// way as command 3, but using tu_scene.
				if (parent.account != null && buffer_record.length >= 5 && (uo == null ? this instanceof AsynchromousTcpClient : uo.tu_scene == 1 || uo.tu_rules == 0)) {
						int pos = 1;
						int scene_db_id = Utils.copyBytesToInt(buffer_record, pos);
						parent.debug("[TCP1]  cmd_to_requestChangeScene " + scene_db_id);
						parent.account.doChangeScene(scene_db_id, false);
				}
				break;
			}
		}
	}

	void ping_resp() {
			parent.debug("[TCP1] cmd_to_ping_resp");
			ServerQueueObj send = new ServerQueueObj();
			// Builds a complete frame: 0x5A, the length 2 written as 02 00, then the payload 12,
			// 1.
			send.data = new byte[5];
			send.data[0] = 0x5A;
			send.data[1] = 0x02;
			send.data[2] = 0x00;
			send.data[3] = 12; // ping response
			send.data[4] = 1;
			parent.Server.send_command(null, send);
	}
}
