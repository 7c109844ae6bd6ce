/*
 * Polls an XBee device once a minute and sends it new levels: process_sch steps a pos field
 * through seven fixed text commands, and toDevice_SetValue turns the output value into two hex
 * digits repeated inside one text command. Both paths wrap their text with
 * xBeeZigbeePacket.send_packet, queue it on ServerQueue5 and skip queuing when the packet is null.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;


import main.ServerQueueObj;
import main.SmartControlGW;

import ixtezo.xBeeZigbeePacket;

class xBeeLightSmartDeviceSensorGW extends SmartDeviceSensorGW
{
    /**
     * Scheduler time at which the next poll is due; starting at 0 makes the first call poll at
     * once.
     */
    long last_current_time = 0;
    /**
     * Index 0 to 6 of the next poll command; toDevice_SetValue's parameter of the same name hides
     * this field there.
     */
    int pos = 0;
     public xBeeLightSmartDeviceSensorGW(SmartControlServerBase fparent, AccountBase account, XbeeSmartDeviceGW sd) {
        super(fparent, account, sd);
    }
    
    @Override
    public void process_sch(long current_time) {
         if (last_current_time < current_time)
        {
            // one query per minute, cycling through seven requests
            last_current_time = current_time + 60000;
            ServerQueueObj sq = new ServerQueueObj();
            // Order per cycle: 0 R(0001), 1 R(0002), 2 E(D000;0000), 3 R(0003), 4 R(0006), 5
            // R(0007), 6 the date-time command, so each one repeats every 7 minutes.
            if (pos == 0)
            {
                String data = "R(0001)";
                sq.data = xBeeZigbeePacket.send_packet(((SmartDeviceGW) device).zigbee_mac_addr, ((SmartDeviceGW) device).zigbee_dest_short_addr, data.getBytes());
                if (sq.data != null)
                    SmartControlGW.Server.ServerQueue5.add(sq);
            }
            else if (pos == 1)
            {
                String data = "R(0002)";
                sq.data = xBeeZigbeePacket.send_packet(((SmartDeviceGW) device).zigbee_mac_addr, ((SmartDeviceGW) device).zigbee_dest_short_addr, data.getBytes());
                if (sq.data != null)
                    SmartControlGW.Server.ServerQueue5.add(sq);
            }
             else if (pos == 3)
            {
                String data = "R(0003)";
                sq.data = xBeeZigbeePacket.send_packet(((SmartDeviceGW) device).zigbee_mac_addr, ((SmartDeviceGW) device).zigbee_dest_short_addr, data.getBytes());
                if (sq.data != null)
                    SmartControlGW.Server.ServerQueue5.add(sq);
            }
              else if (pos == 4)
            {
                String data = "R(0006)";
                sq.data = xBeeZigbeePacket.send_packet(((SmartDeviceGW) device).zigbee_mac_addr, ((SmartDeviceGW) device).zigbee_dest_short_addr, data.getBytes());
                if (sq.data != null)
                    SmartControlGW.Server.ServerQueue5.add(sq);
            }
              else if (pos == 5)
            {
                String data = "R(0007)";
                sq.data = xBeeZigbeePacket.send_packet(((SmartDeviceGW) device).zigbee_mac_addr, ((SmartDeviceGW) device).zigbee_dest_short_addr, data.getBytes());
                if (sq.data != null)
                    SmartControlGW.Server.ServerQueue5.add(sq);
            }
              else if (pos == 6)
            {
                // Formats the time as 14 digits, year through seconds, in the JVM default time
                // zone.
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                String data = "E(0090;" + sdf.format(System.currentTimeMillis()) + ")"; // sends the current date and time
                sq.data = xBeeZigbeePacket.send_packet(((SmartDeviceGW) device).zigbee_mac_addr, ((SmartDeviceGW) device).zigbee_dest_short_addr, data.getBytes());
                if (sq.data != null)
                    SmartControlGW.Server.ServerQueue5.add(sq);
            }
              else if (pos == 2)
            {
                String data = "E(D000;0000)";
                sq.data = xBeeZigbeePacket.send_packet(((SmartDeviceGW) device).zigbee_mac_addr, ((SmartDeviceGW) device).zigbee_dest_short_addr, data.getBytes());
                if (sq.data != null)
                    SmartControlGW.Server.ServerQueue5.add(sq);
            }
            // Wraps after 6, so the cycle restarts at the first command.
            pos = (pos + 1) % 7;
        }
        super.process_sch(current_time);
    }
    
    @Override
    public void toDevice_SetValue(int pos)
    {
        int currentValue = getOutputValue();
        // Packets go out only for device types 1000 and above with a nonzero sensor direction.
        if (device.device_type >= 1000 && sensor_direction != 0)
        {
            fparent.debug("[SENSOR:" + sensor_name + "(" + sensor_db_id + ")] send query");
            ServerQueueObj sq = new ServerQueueObj();
            String valstr;
             // Positive values keep only their lowest byte as two lowercase hex digits: 10 gives
             // "0a" and 300 (0x12c) gives "2c"; zero and negatives give "00".
             if (currentValue > 0)
            {
                valstr = Integer.toHexString(currentValue);
                if (valstr.length() < 2)
                {
                    valstr = "0" + valstr;
                }
                else if (valstr.length() > 2)
                {
                    valstr = valstr.substring(valstr.length() - 2, valstr.length());
                }
            }
            else
            {
                valstr = "00";
            }
            // The same two digits appear eight times, each after a fixed group of digits.
            String data =  "E(0013;0000"+valstr+"0600"+valstr+"1200"+ valstr +"1200"+ valstr +"1200"+valstr+"1200"+ valstr +"1200"+ valstr +"1200"+ valstr + ")";
            sq.data = xBeeZigbeePacket.send_packet(((SmartDeviceGW) device).zigbee_mac_addr, ((SmartDeviceGW) device).zigbee_dest_short_addr, data.getBytes());
            if (sq.data != null)
                SmartControlGW.Server.ServerQueue5.add(sq);
        }
        // Here pos is the method parameter, not the poll index field.
        ChangeCurrentValue(currentValue,  pos);
        super.toDevice_SetValue(pos);
    }
}
