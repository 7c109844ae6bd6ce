/*
 * Forwards output values to the cloud instead of to hardware: when sensor_direction is nonzero the
 * value is pushed with updateToCloud, and in every case it is then recorded locally.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;

class ExternalSmartDeviceSensorGW extends SmartDeviceSensorGW {

    public ExternalSmartDeviceSensorGW(SmartControlServerBase _parent, AccountBase _account, SmartDeviceGW sd) {
        super(_parent, _account, sd);
    }

    @Override
    public void toDevice_SetValue(int pos) {
        int currentValue = getOutputValue();
        if (sensor_direction != 0) {
            updateToCloud(0, currentValue);
        }
        ChangeCurrentValue(currentValue, pos);
        super.toDevice_SetValue(pos);
    }
}
