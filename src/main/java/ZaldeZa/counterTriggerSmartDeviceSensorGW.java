/*
 * Feeds the counter device whenever this sensor's value is forced: a zero resets the counter-value
 * sensor to 0 and any other value is added to it, so a counter at 7 and a trigger of 3 give 10.
 * Both branches do nothing while counter_value is null.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;

class counterTriggerSmartDeviceSensorGW extends SmartDeviceSensorGW2
{
    CounterSmartDeviceGW fdevice = (CounterSmartDeviceGW) device;

    counterTriggerSmartDeviceSensorGW(SmartControlServerBase fparent, AccountBase account, CounterSmartDeviceGW sd)
    {
        super(fparent, account, sd);
    }
    
    @Override
    public void forceChangeCurrentValue(int pos) {
        if (lastCurrentValue == 0)
        {
            if (fdevice.counter_value != null)
            {
                fdevice.counter_value.fromDevice_SetValue(0);
            }
        }
        else
        {
            if (fdevice.counter_value != null)
            {
                fdevice.counter_value.AddValue(lastCurrentValue);
            }
        }
        super.forceChangeCurrentValue(pos);
    }
    
}
