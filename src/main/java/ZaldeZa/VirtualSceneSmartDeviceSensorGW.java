/*
 * A sensor whose value change also switches the account's scene to that same value: the base class
 * records the value first, then doChangeScene runs with false as its second argument.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;

class VirtualSceneSmartDeviceSensorGW extends SmartDeviceSensorGW2 {

    public VirtualSceneSmartDeviceSensorGW(SmartControlServerBase fparent, AccountBase account, SmartDeviceGW sd) {
        super(fparent, account, sd);
        fparent.debug("[SENSOR] VirtualSceneSmartDeviceSensorGW create");
    }

    @Override
    public void ChangeCurrentValue(int currentValue, int pos) {
        fparent.debug("[SENSOR] VirtualSceneSmartDeviceSensorGW change Scene " + currentValue);
        super.ChangeCurrentValue(currentValue, pos);
        ((AccountGW)account).doChangeScene(currentValue, false);
    }
    
    
    
}
