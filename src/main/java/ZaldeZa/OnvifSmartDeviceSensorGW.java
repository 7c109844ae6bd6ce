/*
 * Sensor type with no behaviour of its own; every operation comes unchanged from
 * SmartDeviceSensorGW.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;

class OnvifSmartDeviceSensorGW extends SmartDeviceSensorGW {

    public OnvifSmartDeviceSensorGW(SmartControlServerBase fparent, AccountBase account, SmartDeviceGW sd) {
        super(fparent, account, sd);
    }
}
