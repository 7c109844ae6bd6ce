/*
 * Moves a curtain with a timed sequence of three ZigBee commands. A value write sends the first
 * command at once and arms a deadline, and the periodic process_sch call sends the second and
 * third as each deadline passes. The fields state, time2 and spin_current_time are shared between
 * the two methods, so a new write restarts the sequence from the first command. Packets are built
 * with ZCLZigbeePacket and queued on the server's ServerQueue2.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;

import main.ServerQueueObj;
import main.SmartControlGW;

import cyrovia.ZCLZigbeePacket;
import cyrovia.ZigbeePacket;

class OpenCurtainZigBeeSmartDeviceSensorGW extends SmartDeviceSensorGW {

    /**
     * Sequence step: 0 idle, 1 waiting to send the second command, 2 waiting to send the third.
     */
    int state = 0;
    /**
     * Delays in milliseconds: time1 comes before the second command and time2 before the third.
     */
    int time1 = 20000;
    int time2 = 20000;
    /**
     * Absolute time in epoch milliseconds after which process_sch may take the next step.
     */
    long spin_current_time = 0;

    public OpenCurtainZigBeeSmartDeviceSensorGW(SmartControlServerBase _parent, AccountBase _account, SmartDeviceGW sd) {
        super(_parent, _account, sd);
    }

    @Override
    public void toDevice_SetValue(int pos) {
        int currentValue = getOutputValue();
        // Acts only for device types 1000 and up, and only when sensor_direction is nonzero.
        if ((device.device_type >= 1000) && (sensor_direction != 0)) {
            // Values 0 to 5 set time2 in steps of 3400 ms, from 3000 up to 20000; for example
            // value 2 gives 9800. Other values keep the previous timings and state, yet the first
            // command is still sent.
            switch (currentValue) {
                case 0:
                    time1 = 20000;
                    time2 = 3000;
                    state = 1;
                    break;
                case 1:
                    time1 = 20000;
                    time2 = 6400;
                    state = 1;
                    break;
                case 2:
                    time1 = 20000;
                    time2 = 9800;
                    state = 1;
                    break;
                case 3:
                    time1 = 20000;
                    time2 = 13200;
                    state = 1;
                    break;
                case 4:
                    time1 = 20000;
                    time2 = 16600;
                    state = 1;
                    break;
                case 5:
                    time1 = 20000;
                    time2 = 20000;
                    state = 1;
                    break;
                default:
                    break;
            }
            fparent.debug("[SENSOR:" + sensor_name + "(" + sensor_db_id + ")] toDevice_SetValue " + ZigbeePacket.printArray(((SmartDeviceGW) device).zigbee_mac_addr) + " " + ZigbeePacket.printArray(((SmartDeviceGW) device).zigbee_dest_short_addr));
            ServerQueueObj sq = new ServerQueueObj();

            // With value 2 written at time t, the second command goes out on the first process_sch
            // after t+20000 and the third about 9800 ms after that.
            spin_current_time = System.currentTimeMillis() + time1;
            int command1 = 0x04;
            int command2 = 0x02;
            // The command goes in the upper 16 bits and the cluster id in the lower 16, so
            // command1 0x04 with cluster id 0x1234 gives 0x41234.
            sq.data = ZCLZigbeePacket.send_packet(((SmartDeviceGW) device).zigbee_mac_addr, ((SmartDeviceGW) device).zigbee_dest_short_addr, (byte) 0x02, (byte) 0x02, command1 * 0x10000 + (zigbee_cluester_id & 0xFFFF), 0x0104, command2);
            // A null packet is dropped without being queued.
            if (sq.data != null) {
                fparent.debug(sensor_name + "done");
                SmartControlGW.Server.ServerQueue2.add(sq);
            }

        }
        ChangeCurrentValue(currentValue, pos);
        super.toDevice_SetValue(pos);

    }

    @Override
    public void process_sch(long current_time) {
        // step through the pending curtain commands once the current delay has elapsed
        if (spin_current_time < current_time) {

            switch (state) {
                case 1:
                    state = 2;
                    fparent.debug("[SENSOR:" + sensor_name + "(" + sensor_db_id + ")] toDevice_SetValue " + ZigbeePacket.printArray(((SmartDeviceGW) device).zigbee_mac_addr) + " " + ZigbeePacket.printArray(((SmartDeviceGW) device).zigbee_dest_short_addr));
                    ServerQueueObj sq = new ServerQueueObj();
                    // The third step waits time2, the value-dependent part of the sequence.
                    spin_current_time = System.currentTimeMillis() + time2;
                    int command1 = 0x03;
                    int command2 = 0x02;
                    sq.data = ZCLZigbeePacket.send_packet(((SmartDeviceGW) device).zigbee_mac_addr, ((SmartDeviceGW) device).zigbee_dest_short_addr, (byte) 0x02, (byte) 0x02, command1 * 0x10000 + (zigbee_cluester_id & 0xFFFF), 0x0104, command2);
                    if (sq.data != null) {
                        fparent.debug(sensor_name + "done");
                        SmartControlGW.Server.ServerQueue2.add(sq);
                    }
                    break;
                case 2:
                    state = 0;
                    fparent.debug("[SENSOR:" + sensor_name + "(" + sensor_db_id + ")] toDevice_SetValue " + ZigbeePacket.printArray(((SmartDeviceGW) device).zigbee_mac_addr) + " " + ZigbeePacket.printArray(((SmartDeviceGW) device).zigbee_dest_short_addr));
                    sq = new ServerQueueObj();
                    spin_current_time = System.currentTimeMillis() + time2;
                    command1 = 0x02;
                    command2 = 0x02;
                    sq.data = ZCLZigbeePacket.send_packet(((SmartDeviceGW) device).zigbee_mac_addr, ((SmartDeviceGW) device).zigbee_dest_short_addr, (byte) 0x02, (byte) 0x02, command1 * 0x10000 + (zigbee_cluester_id & 0xFFFF), 0x0104, command2);
                    if (sq.data != null) {
                        fparent.debug(sensor_name + "done");
                        SmartControlGW.Server.ServerQueue2.add(sq);
                    }
                    break;
                // Any other state, idle included, just resets to 0, so a passed deadline sends
                // nothing more until the next write.
                default:
                    state = 0;
                    break;
            }
        }
        super.process_sch(current_time);
    }
}
