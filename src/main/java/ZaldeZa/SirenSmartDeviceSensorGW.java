/*
 * Drives a siren output pin from the sensor value and marks its device for cloud updates whenever
 * new JSON settings are applied.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;
import SmartControlLibMain.SmartDeviceBase;

import org.json.JSONObject;

import main.SmartControlGW;

class SirenSmartDeviceSensorGW extends ZigBeeSmartDeviceSensorGW {

    public SirenSmartDeviceSensorGW(SmartControlServerBase _parent, AccountBase _account, SmartDeviceBase sd) {
        super(_parent, _account, sd);
    }

    @Override
    public void setJSONObj(JSONObject json2) {
        super.setJSONObj(json2);
        device.updateToCloud = 1;
    }

    //fpin3 is the siren
    @Override
    public void forceChangeCurrentValue(int pos) {

        // Zero drives fpin3 low and any other value drives it high; with no pin configured only
        // the base update runs.
        if (lastCurrentValue == 0) {
            if (SmartControlGW.Server.fpin3 != null) {
                SmartControlGW.Server.fpin3.low();
            }
        } else {
            if (SmartControlGW.Server.fpin3 != null) {
                SmartControlGW.Server.fpin3.high();
            }
        }
        super.forceChangeCurrentValue(pos);
    }
}
