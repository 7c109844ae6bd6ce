/*
 * Reports how long the shared timer has run, in seconds rounded down to a multiple of 5, from the
 * start time and on flag the on/off sensor sets: 12345 ms elapsed gives 12345/5000 = 2, times 5 =
 * 10.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;
import SmartControlLibMain.SmartDeviceBase;

class TimerCounterSmartDeviceSensorGW extends SmartDeviceSensorGW
{
    TimerSmartDeviceGW fdevice = (TimerSmartDeviceGW) device;

    public TimerCounterSmartDeviceSensorGW(SmartControlServerBase _parent, AccountBase _account, SmartDeviceBase sd) {
        super(_parent, _account, sd);
    }
  
    @Override
    public void process_sch(long current_time)
    {
        if (fdevice.timer_on)
        {
            int value = (int) (((current_time - fdevice.lasttimer) / (5000) ) * 5);
            fromDevice_SetValue(value);
        }
        super.process_sch(current_time);
    }
}
