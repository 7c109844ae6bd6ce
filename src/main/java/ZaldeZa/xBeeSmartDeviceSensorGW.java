/*
 * Sensor for xBee devices: setting a value records the output value as the current value, then
 * passes the call to the superclass. The branch for output-capable sensors on device types 1000
 * and above is empty, so no packet is sent.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;

class xBeeSmartDeviceSensorGW extends SmartDeviceSensorGW
{    
    public xBeeSmartDeviceSensorGW(SmartControlServerBase fparent, AccountBase account,XbeeSmartDeviceGW sd)
    {
        super(fparent, account,sd) ;
    }
    
    @Override
    public void toDevice_SetValue(int pos)
    {
        int currentValue = getOutputValue() ;
        if( device.device_type >= 1000 )
        {
            if( sensor_direction!= 0 ) // output or 2-ways            
            {
            }
        }
        ChangeCurrentValue(currentValue,pos) ;
        
        super.toDevice_SetValue(pos);
    }
}
