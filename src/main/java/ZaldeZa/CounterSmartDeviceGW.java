/*
 * Builds the sensors of a counter device and keeps references to its trigger and value sensors so
 * they can be reached through the device.
 */
package ZaldeZa;

import SmartControlLibMain.SmartControlServerBase;
import SmartControlLibMain.SmartDeviceSensorBase;

class CounterSmartDeviceGW extends SmartDeviceGW {

    public counterTriggerSmartDeviceSensorGW counter_trigger = null;
    public counterValueSmartDeviceSensorGW counter_value = null;

    public CounterSmartDeviceGW(SmartControlServerBase fparent, String serialNo, AccountGW account) {
        super(fparent, serialNo, account);
    }

    @Override
    public SmartDeviceSensorBase CreateSmartDeviceSensor(int ti_type, int sensor_direction, int recordke, int sensor_type) {
        // Only ti_type picks the class; the other arguments are ignored. Types 126 and 127
        // overwrite their stored field on each call, so the last one created is kept, and any
        // other type gets a plain SmartDeviceSensorGW.
        switch (ti_type) {
            case 126:
                counter_trigger = new counterTriggerSmartDeviceSensorGW(fparent, account, this);
                return counter_trigger;
            case 127:
                counter_value = new counterValueSmartDeviceSensorGW(fparent, account, this);
                return counter_value;
            default:
                return new SmartDeviceSensorGW(fparent, account, this);
        }
    }
}
