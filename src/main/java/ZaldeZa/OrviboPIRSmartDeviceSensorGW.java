/*
 * Handles motion reports: each report marks the device connected and stores the value. The value
 * is passed on only when the update call returns true, and the device's next refresh deadline is
 * pushed forward.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;
import SmartControlLibMain.SmartDeviceBase;

class OrviboPIRSmartDeviceSensorGW extends ZigBeeSmartDeviceSensorGW {

    long shutoff_pir_time = Long.MAX_VALUE;

    public OrviboPIRSmartDeviceSensorGW(SmartControlServerBase _parent, AccountBase _account, SmartDeviceBase sd) {
        super(_parent, _account, sd);
        fparent.debug("[SENSOR:" + sensor_name + "(" + sensor_db_id + ")] Create");
    }

    @Override
    public void fromDevice_SetValue(int value) {
        fparent.debug("[SENSOR:" + sensor_name + "(" + sensor_db_id + ")] *fromDevice_SetValue");
        if (device.connected == 0) {
            device.connected = 1;
        }
        boolean res;
        if (sensor_direction != 1) {
            // Both branches make the same call, so sensor_direction does not change how reports
            // are stored.
            res = fUpdate_current_value(value, 3, 3, true);
        } else {
            res = fUpdate_current_value(value, 3, 3, true);
        }
        if (res) {
            ChangeCurrentValue(getOutputValue(), POS_DEVICE);
        }
        // refresh_time is in seconds: 60 sets the deadline 60000 ms ahead.
        device.last_refresh = System.currentTimeMillis() + device.refresh_time * 1000L;
    }
}
