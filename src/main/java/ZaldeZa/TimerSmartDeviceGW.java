/*
 * Groups an on/off sensor and a counter sensor around one shared timer state: the factory keeps
 * references to the sensors it makes for types 124 and 125, the on/off sensor writes timer_on and
 * lasttimer and resets the counter, and the counter reads them. A second sensor of the same type
 * replaces the stored reference.
 */
package ZaldeZa;

import SmartControlLibMain.SmartControlServerBase;
import SmartControlLibMain.SmartDeviceSensorBase;

class TimerSmartDeviceGW extends SmartDeviceGW {

    public SmartDeviceSensorGW timer_on_off = null;
    public SmartDeviceSensorGW timer_counter = null;
    
    public long lasttimer = 0;
    public boolean timer_on = false;
    public TimerSmartDeviceGW(SmartControlServerBase _parent,  String name, AccountGW _accountGW) {
        super(_parent, name, _accountGW);
        // The device is reported connected from construction onward.
        connected = 1;
    }
    
    @Override
    public SmartDeviceSensorBase CreateSmartDeviceSensor(int ti_type, int sensor_direction, int recordke, int sensor_type) {
        switch (ti_type) {
            case 124: // TIMER ON/OFF 
                timer_on_off = new TimerOnOffSmartDeviceSensorGW(fparent, account, this);
                return timer_on_off;
            case 125: // TIMER COUNTER 
                timer_counter = new TimerCounterSmartDeviceSensorGW(fparent, account, this);
                return timer_counter;
            default:
                return new SmartDeviceSensorGW(fparent, account, this);
        }
    }
    
}
