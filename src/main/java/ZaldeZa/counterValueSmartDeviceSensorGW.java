/*
 * Holds a counter device's running total; AddValue reports current value plus increment as a new
 * reading from the device, so int overflow wraps.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;

class counterValueSmartDeviceSensorGW extends SmartDeviceSensorGW2
{

    CounterSmartDeviceGW fdevice = (CounterSmartDeviceGW) device;

    counterValueSmartDeviceSensorGW(SmartControlServerBase fparent, AccountBase account, CounterSmartDeviceGW sd)
    {
        super(fparent, account, sd);
    }

    void AddValue(int i)
    {
        fromDevice_SetValue(pin_current_value + i);
    }

}
