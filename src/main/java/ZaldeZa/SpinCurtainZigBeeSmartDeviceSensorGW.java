/*
 * Drives a ZigBee device through a timed three-packet sequence: setting the output value sends the
 * first packet at once and arms a small state machine, and the periodic scheduler sends the second
 * and third packets as each deadline passes. toDevice_SetValue writes the fields state, time1,
 * time2 and spin_current_time, and process_sch reads and advances them, so process_sch must keep
 * being called for the sequence to finish. Each packet carries a step code in the upper 16 bits of
 * the cluster argument.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;

import main.ServerQueueObj;
import main.SmartControlGW;

import cyrovia.ZCLZigbeePacket;
import cyrovia.ZigbeePacket;

class SpinCurtainZigBeeSmartDeviceSensorGW extends SmartDeviceSensorGW
{
    /**
     * Step of the sequence: 0 idle, 1 waiting to send the second packet, 2 waiting to send the
     * third.
     */
    int state = 0;
    /**
     * Delay in ms between the first and second packet; every case below sets it to 10000.
     */
    int time1 = 10000;
    /**
     * Delay in ms between the second and third packet, 1600 ms per output step, so value 3 gives
     * 4800.
     */
    int time2 = 10000;
    /**
     * Deadline in ms from the system clock; process_sch acts only once the scheduler time passes
     * it.
     */
    long spin_current_time = 0;
    
    public SpinCurtainZigBeeSmartDeviceSensorGW(SmartControlServerBase _parent, AccountBase _account, SmartDeviceGW sd) {
        super(_parent, _account, sd);
    }
    
    @Override
    public void toDevice_SetValue(int pos)
    {
        // Output values 0 to 5 choose time2; any other value leaves time1, time2 and state as they
        // were, yet the first packet below is still sent.
        int currentValue = getOutputValue();
        // Packets go out only for device types 1000 and above with a nonzero sensor direction;
        // otherwise only the stored value is updated.
        if (device.device_type >= 1000 && sensor_direction != 0)
        {
            switch (currentValue)
            {
                case 0:
                    time1 = 10000;
                    time2 = 0;
                    state = 1;
                    break;
                case 1:
                    time1 = 10000;
                    time2 = 1600;
                    state = 1;
                    break;
                case 2:
                    time1 = 10000;
                    time2 = 3200;
                    state = 1;
                    break;
                case 3:
                    time1 = 10000;
                    time2 = 4800;
                    state = 1;
                    break;
                case 4:
                    time1 = 10000;
                    time2 = 6400;
                    state = 1;
                    break;
                case 5:
                    time1 = 10000;
                    time2 = 8000;
                    state = 1;
                    break;
            }
            fparent.debug("[SENSOR:" + sensor_name + "(" + sensor_db_id + ")] toDevice_SetValue " + ZigbeePacket.printArray(((SmartDeviceGW) device).zigbee_mac_addr) + " " + ZigbeePacket.printArray(((SmartDeviceGW) device).zigbee_dest_short_addr));
            ServerQueueObj sq = new ServerQueueObj();
            // The second packet becomes due time1 ms from now, measured on the system clock rather
            // than the scheduler's time argument.
            spin_current_time = System.currentTimeMillis() + time1;
            int command1 = 3;
            int command2 = 1;
            // Step code 3 goes into the upper 16 bits and the cluster id into the lower 16, e.g.
            // cluster 0x0010 gives 3*65536+0x0010 = 0x30010.
            sq.data = ZCLZigbeePacket.send_packet(((SmartDeviceGW) device).zigbee_mac_addr,
                    ((SmartDeviceGW) device).zigbee_dest_short_addr, (byte) 0x02, (byte) 0x02, command1 * 65536 + (zigbee_cluester_id & 0xFFFF), 0x0104, command2);
            // A null packet is not queued, but the state stays armed, so the later steps still
            // run.
            if (sq.data != null)
            {
                fparent.debug(sensor_name + "done");
                SmartControlGW.Server.ServerQueue2.add(sq);
            }
           
        }
        // The value is recorded locally before the base class handles pos.
        ChangeCurrentValue(currentValue,  pos);
        super.toDevice_SetValue(pos);
    }
    @Override
    public void process_sch(long current_time)
    {
        // The comparison is strict, so with time2 of 0 the third packet still waits for a later
        // scheduler call.
        if (spin_current_time < current_time)
        {
            // Trace for output value 2: step 3 is sent at once, step 4 about 10 s later, step 2
            // about 3.2 s after that, then the state returns to idle.
            switch (state)
            {
                case 1:
                        state = 2;
                        fparent.debug("[SENSOR:" + sensor_name + "(" + sensor_db_id + ")] toDevice_SetValue " + ZigbeePacket.printArray(((SmartDeviceGW) device).zigbee_mac_addr) + " " + ZigbeePacket.printArray(((SmartDeviceGW) device).zigbee_dest_short_addr));
                        ServerQueueObj sq = new ServerQueueObj();
                        spin_current_time = System.currentTimeMillis() + time2;
                        int command1 = 4;
                        int command2 = 1;
                        sq.data = ZCLZigbeePacket.send_packet(((SmartDeviceGW) device).zigbee_mac_addr,
                                ((SmartDeviceGW) device).zigbee_dest_short_addr, (byte) 0x02, (byte) 0x02, command1 * 65536 + (zigbee_cluester_id & 0xFFFF), 0x0104, command2);
                        if (sq.data != null)
                        {
                            fparent.debug(sensor_name + "done");
                            SmartControlGW.Server.ServerQueue2.add(sq);
                        }
                    break;
                    case 2:
                        state = 0;
                        fparent.debug("[SENSOR:" + sensor_name + "(" + sensor_db_id + ")] toDevice_SetValue " + ZigbeePacket.printArray(((SmartDeviceGW) device).zigbee_mac_addr) + " " + ZigbeePacket.printArray(((SmartDeviceGW) device).zigbee_dest_short_addr));
                        sq = new ServerQueueObj();
                        // The deadline is set again here, though state 0 no longer reads it.
                        spin_current_time = System.currentTimeMillis() + time2;
                        command1 = 2;
                        command2 = 1;
                        sq.data = ZCLZigbeePacket.send_packet(((SmartDeviceGW) device).zigbee_mac_addr,
                                ((SmartDeviceGW) device).zigbee_dest_short_addr, (byte) 0x02, (byte) 0x02, command1 * 65536 + (zigbee_cluester_id & 0xFFFF), 0x0104, command2);
                        if (sq.data != null)
                        {
                            fparent.debug(sensor_name + "done");
                            SmartControlGW.Server.ServerQueue2.add(sq);
                        }
                        break;
                // State 0 also lands here, which keeps it idle.
                default:
                    state = 0;
                    break;
            }
        }
        super.process_sch(current_time);
    }
    
}
