/*
 * Decodes a frame payload by its first byte, the frame type. For 0x90 and 0x91 it builds an
 * xBeeZigbeePacket, finds the registered device whose serial equals the 8-byte source address, and
 * passes it the payload. Transmit status and other frame types are only logged. process and
 * printPacket do nothing here and are overridden by xBeeZigbeePacket.
 */
package ixtezo;

import ZaldeZa.XbeeSmartDeviceGW;

import java.nio.ByteBuffer;

import main.SmartControlGW;

import cyrovia.ZigbeePacket;

public class xBeeZigbeePacketBase {

    /**
     * Sums the bytes from index 3 to the next-to-last modulo 256, which skips the start byte, both
     * length bytes and the final checksum slot, then returns 0xFF minus that sum.
     */
    static byte checkSum(byte[] data) {
        byte cs = 0;

        for (int i = 3; i < (data.length - 1); i++) {
            cs = (byte) (((cs & 0xff) + data[i]) & 0xff);
        }
        return (byte) (0xff - (cs & 0xff));
    }

    static xBeeZigbeePacketBase processPacket(byte[] data_buffer, short data_len) {
        xBeeZigbeePacketBase zp = null;
        try {

            switch (data_buffer[0]&0xff) {
                case 0x8B:
                    // Bytes 4, 5 and 6 are logged as retry, delivery and discovery status, so
                    // shorter frames take the plain log branch.
                    if (data_buffer.length >= 7) {
                        SmartControlGW.Server.debug("[XBE] Transmit status "
                                + " retry_count( 0x" + Integer.toHexString(data_buffer[4]&0xff) + ") "
                                + "delivery_status( 0x" + Integer.toHexString(data_buffer[5]&0xff) + ") "
                                + "discovery_status( 0x" + Integer.toHexString(data_buffer[6]&0xff) + ")  packet(" + ZigbeePacket.printArray(data_buffer) + ")");
                    } else {
                        SmartControlGW.Server.debug("[XBE] Transmit status (??) " + " (" + ZigbeePacket.printArray(data_buffer) + ")");
                    }
                    break;

                case 0x91:
                    xBeeZigbeePacket zp2 = new xBeeZigbeePacket();
                    zp2.process2(data_buffer, data_len);
                    byte[] sensor_serial = zp2.getSerialNo2();

                    SmartControlGW.Server.debug("[XBE] receive packet from " + new String(sensor_serial));
                    // ByteBuffer equality compares content, so the lookup matches a key holding
                    // the same 8 address bytes. A frame from an unregistered address is still
                    // decoded and returned.
                    XbeeSmartDeviceGW sd = (XbeeSmartDeviceGW) SmartControlGW.Server.account.SmartDeviceMapBySerial.get(ByteBuffer.wrap(sensor_serial));

                    if (sd != null) {
                        sd.update_data(zp2.dataValueArray);
                    }
                    // zp is set only after parsing and the device update, so an exception in
                    // either step leaves the result null.
                    zp = zp2;
                    break;
                case 0x90:
                    xBeeZigbeePacket zp1 = new xBeeZigbeePacket();
                    zp1.process(data_buffer, data_len);

                    byte[] sensor_serial1 = zp1.getSerialNo2();

                    SmartControlGW.Server.debug("[XBE] receive packet from " + new String(sensor_serial1));

                    XbeeSmartDeviceGW sd1 = (XbeeSmartDeviceGW) SmartControlGW.Server.account.SmartDeviceMapBySerial.get(ByteBuffer.wrap(sensor_serial1));
                    if (sd1 != null) {
                        sd1.update_data(zp1.dataValueArray);
                    }

                    zp = zp1;
                    break;


                default:
                    SmartControlGW.Server.debug("[XBE] Receive packet (.0X" + Integer.toHexString(data_buffer[0] & 0xff) + ")");
            }

        } catch (Exception e) {
            SmartControlGW.Server.warn("", e);
        }
        return zp;
    }

    void process(byte[] data_buffer, short data_len) {
    }

    void printPacket(StringBuilder buf) {
    }

    /**
     * Gives two lowercase hex digits per byte with no separator: {0x0A, 0xFF} gives "0aff", and an
     * empty array gives an empty string.
     */
    public static String printArray(byte[] data) {

        String res = "";
        for (int i = 0; i < data.length; i++) {
            short data_recv = (short) (data[i] & 0xff);
            String str = Integer.toHexString(data_recv);
            if (str.length() < 2) {
                str = "0" + str;
            }
            res += str;
        }

        return res;
    }
}
