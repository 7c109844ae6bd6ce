/*
 * Pushes a sensor's output value to a ZigBee device as one packet on the sensor's cluster, queued
 * on ServerQueue2, then records the value locally; at startup init_update_to_device sends the
 * current output again through the same path.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;
import SmartControlLibMain.SmartDeviceBase;

import main.ServerQueueObj;
import main.SmartControlGW;

import cyrovia.ZCLZigbeePacket;
import cyrovia.ZigbeePacket;

class ZigBeeSmartDeviceSensorGW extends SmartDeviceSensorGW
{

    public ZigBeeSmartDeviceSensorGW(SmartControlServerBase _parent, AccountBase _account, SmartDeviceBase sd) {
        super(_parent, _account, sd);
    }
    
    @Override
    public void toDevice_SetValue(int pos)
    {
        int currentValue = getOutputValue();
        // Only device types 1000 and above with a nonzero sensor direction are sent a packet; for
        // all others the value is just recorded.
        if (device.device_type >= 1000 && sensor_direction != 0)
        {
            fparent.debug("[SENSOR:" + sensor_name + "(" + sensor_db_id + ")] toDevice_SetValue " + ZigbeePacket.printArray(((SmartDeviceGW) device).zigbee_mac_addr) + " " + ZigbeePacket.printArray(((SmartDeviceGW) device).zigbee_dest_short_addr));
            ServerQueueObj sq = new ServerQueueObj();
            // Unlike the curtain sensor, the raw cluster id is passed and the output value itself
            // is the last argument; a null packet is not queued.
            sq.data = ZCLZigbeePacket.send_packet(((SmartDeviceGW) device).zigbee_mac_addr,
                    ((SmartDeviceGW) device).zigbee_dest_short_addr, (byte) 0x02, (byte) 0x02, zigbee_cluester_id, 0x0104, currentValue);
            if (sq.data != null)
            {
                fparent.debug(sensor_name + "done");
                SmartControlGW.Server.ServerQueue2.add(sq);
            }
        }
       
        ChangeCurrentValue(currentValue,  pos);
        super.toDevice_SetValue(pos);
    }
    /**
     * At startup the current output value is pushed again. The argument POS_DEVICE is only the pos passed
     * on to ChangeCurrentValue and the base class.
     */
    @Override
    public void init_update_to_device()
    {
        toDevice_SetValue(POS_DEVICE);
    }
    
}
