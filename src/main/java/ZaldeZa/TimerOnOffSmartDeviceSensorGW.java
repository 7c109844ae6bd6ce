/*
 * Switches the shared timer whenever this sensor's value is forced: a zero stops it and resets the
 * counter sensor to 0, any other value sets timer_on and restarts lasttimer, so the counter counts
 * up from zero again; the check uses lastCurrentValue as it stands before the base call.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;
import SmartControlLibMain.SmartDeviceBase;

class TimerOnOffSmartDeviceSensorGW extends SmartDeviceSensorGW2
{
    TimerSmartDeviceGW fdevice = (TimerSmartDeviceGW) device;

    public TimerOnOffSmartDeviceSensorGW(SmartControlServerBase _parent, AccountBase _account, SmartDeviceBase sd) {
        super(_parent, _account, sd);
    }
    @Override
    public void forceChangeCurrentValue(int pos) {
        if (lastCurrentValue == 0)
        {
            fdevice.timer_on = false;
            if (fdevice.timer_counter != null)
            {
                fdevice.timer_counter.fromDevice_SetValue(0);
            }
        }
        else
        {
            fdevice.timer_on = true;
            fdevice.lasttimer = System.currentTimeMillis();
        }
        super.forceChangeCurrentValue(pos);
    }
    
    
}
