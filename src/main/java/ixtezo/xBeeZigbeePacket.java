/*
 * Holds a received frame's 64-bit source address, 16-bit address, option byte and payload, and
 * builds outgoing transmit request frames. processPacket calls process or process2 depending on
 * the frame type. Both read bytes 1–8 as the 64-bit address and bytes 9–10 as the 16-bit address,
 * but they differ in where the option byte and payload begin.
 */
package ixtezo;

import main.SmartControlGW;

import cyrovia.ZigbeePacket;

public class xBeeZigbeePacket extends xBeeZigbeePacketBase {

    byte[] macAddr = new byte[8];
    byte[] ShortAddr = new byte[2];
    int option;
    public byte[] dataValueArray = null;

    public static byte[] send_packet(byte[] mac_addr, byte[] dest_short_addr, byte[] data_value) {
        byte[] res = null;

        // The frame is 17 header bytes, then the payload, then one checksum byte. The length field
        // counts everything after the two length bytes except the checksum, so a 2-byte payload
        // gives 20 bytes and a length of 16.
        res = new byte[17 + data_value.length + 1];
        int len = res.length - 3 - 1;

        res[0] = 0x7E;
        res[1] = (byte) ((len >> 8) & 0xff);
        res[2] = (byte) ((len >> 0) & 0xff);
        // frame type: transmit request
        res[3] = 0x10;

        // frame id
        res[4] = 0x1;

        System.arraycopy(mac_addr, 0, res, 5, 8);

        // 16-bit destination address 0xFFFE
        res[13] = (byte) 0xFF;
        res[14] = (byte) 0xFE;

        res[15] = 0;
        res[16] = 0;

        System.arraycopy(data_value, 0, res, 17, data_value.length);
        // checkSum reads every byte from index 3 up to the last one, so it must run after the
        // payload copy and before the checksum slot is written.
        res[17 + data_value.length] = checkSum(res);

        SmartControlGW.Server.debug("[XBE] send_packet " + ZigbeePacket.printArray(res));
        return res;
    }

    @Override
    void process(byte[] data_buffer, short data_len) {
        System.arraycopy(data_buffer, 1, macAddr, 0, 8);
        System.arraycopy(data_buffer, 9, ShortAddr, 0, 2);

        option = data_buffer[11];

        dataValueArray = new byte[data_buffer.length - 12];
        System.arraycopy(data_buffer, 12, dataValueArray, 0, dataValueArray.length);
    }


    void process2(byte[] data_buffer, short data_len) {
        System.arraycopy(data_buffer, 1, macAddr, 0, 8);
        System.arraycopy(data_buffer, 9, ShortAddr, 0, 2);


        // Here the option byte is at 17 and the payload starts at 18, instead of 11 and 12 as in
        // process. A buffer shorter than 18 bytes throws, and processPacket catches it.
        option = data_buffer[17];

        dataValueArray = new byte[data_buffer.length - 18];
        System.arraycopy(data_buffer, 18, dataValueArray, 0, dataValueArray.length);
    }

    @Override
    void printPacket(StringBuilder buf) {
        buf.append("ZCL Packet ");
        buf.append("macAddr:" + ZigbeePacket.printArray(macAddr) + " ");
        buf.append("option:" + (option & 0xff) + " ");

        if (dataValueArray != null) {
            buf.append("dataValueArray:" + ZigbeePacket.printArray(dataValueArray) + " ");
        }
    }


    /**
     * Returns a copy of the 8-byte address; processPacket wraps it as the key for the device
     * lookup.
     */
    byte[] getSerialNo2() {
        byte[] res = new byte[8];
        System.arraycopy(macAddr, 0, res, 0, 8);
        return res;
    }

    byte[] getSerialNo() {
        byte[] res = new byte[10];
        System.arraycopy(macAddr, 0, res, 0, 8);
        System.arraycopy(ShortAddr, 0, res, 8, 2);
        return res;
    }
}
