/*
 * Reassembles framed serial bytes into payloads and hands them to a background worker for
 * decoding. ProcessBuffer runs on the caller's thread and keeps its parser position in instance
 * fields, so one frame may span several calls. Each payload whose checksum matches is added to
 * ServerQueue3. The worker thread started by the constructor drains that queue, passes each
 * payload to xBeeZigbeePacketBase.processPacket, and logs either the decoded packet or a warning.
 */
package ixtezo;

import SmartControlLibMain.Utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import main.ServerQueueObj;
import main.SmartControlGW;

public class ZigbeeXbeeDongleServer {

    /**
     * Carries payloads from ProcessBuffer to the worker thread; each entry's data is the frame
     * payload, starting with the frame type byte.
     */
    public LinkedBlockingQueue<ServerQueueObj> ServerQueue3 = new LinkedBlockingQueue<>();

    public ZigbeeXbeeDongleServer() {
        Thread t = new Thread(new ZigbeeProcessor());
        t.start();
    }

    public class ZigbeeProcessor implements Runnable {

        @Override
        public void run() {
            while (true) {
                try {
                    // Polls with a 1 ms timeout inside an endless loop; an exception is printed
                    // and the loop goes on with the next entry.
                    ServerQueueObj q = ServerQueue3.poll(1, TimeUnit.MILLISECONDS);
                    if (q != null) {
                        xBeeZigbeePacketBase zp = xBeeZigbeePacketBase.processPacket(q.data, (short) q.data.length);

                        if (zp != null) {
                            if (SmartControlGW.Server.fpin2 != null) {
                                SmartControlGW.Server.fpin2.pulse(100, false);
                            }

                            StringBuilder buf = new StringBuilder();
                            zp.printPacket(buf);
                            SmartControlGW.Server.debug("[XBE] " + buf.toString());
                        } else {
                            // Also reached for transmit status frames and unknown frame types,
                            // because processPacket returns null for them.
                            SmartControlGW.Server.warn("[XBE] packet-not-support");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Parser step: 0 waits for 0x7E, 1 reads the high length byte, 2 reads the low length byte,
     * and 3 collects the payload and then checks the checksum byte.
     */
    public int state = 0;

    private short data_len;
    private short data_pos;
    private byte[] data_buffer;
    private short data_checksum;

    // Frame parser: 0x7E start byte, two length bytes, payload, checksum
    public void ProcessBuffer(byte[] buffer, int len) {
        for (int i = 0; i < len; i++) {
            short data_recv = (short) (buffer[i] & 0xff);
            System.out.print(Integer.toHexString(data_recv) + " ");
            switch (state) {
                case 0:
                    if (data_recv == 0x7E) {
                        state++;
                    } else {
                        state = 0;
                    }
                    break;
                case 1:
                    data_len = data_recv;
                    state++;
                    break;
                case 2:
                    // Big-endian length: bytes 0x00 then 0x05 give 5 payload bytes. Values above
                    // 32767 reset the parser because the length is held in a short.
                    int frame_len = data_len * 256 + data_recv;
                    if (frame_len > Short.MAX_VALUE) {
                        state = 0;
                        break;
                    }
                    data_len = (short) frame_len;
                    data_pos = 0;
                    data_buffer = new byte[data_len];
                    data_checksum = 0;
                    state++;
                    break;
                case 3:
                    if (data_pos < data_len) {
                        data_buffer[data_pos] = (byte) data_recv;
                        data_checksum = (short) ((data_checksum + data_recv) & 0xff);
                        data_pos++;
                    } else {
                        // The checksum byte must equal 0xFF minus the payload sum modulo 256. For
                        // example, a payload sum of 0x1F3 keeps 0xF3, so 0x0C is expected. Either
                        // way the parser goes back to waiting for 0x7E.
                        if ((0xFF - (data_checksum & 0xff)) == (data_recv & 0xff)) {
                            ServerQueueObj send = new ServerQueueObj();
                            send.data = data_buffer;
                            ServerQueue3.add(send);
                        } else {
                            SmartControlGW.println("[XBE] nok->checksum:" + (0xFF - (data_checksum & 0xff))
                                    + " " + (data_recv & 0xff) + " buffer:" + Utils.printAddr(data_buffer));
                        }
                        state = 0;
                    }
                    break;
            }
        }
    }

}
