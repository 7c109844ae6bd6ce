/*
 * Air-conditioner device that turns four linked sensors into parameter strings and chooses which
 * sensor subclass to create for each of its sensors.
 */
package ZaldeZa;

import SmartControlLibMain.SmartControlServerBase;
import SmartControlLibMain.SmartDeviceSensorBase;

import main.SmartControlGW;

class ArviboACSmartDeviceGW extends ArviboRemoteSmartDeviceGW {
	public SmartDeviceSensorGW temp_sensor=null;
	public SmartDeviceSensorGW swing_sensor=null;
	public SmartDeviceSensorGW fan_sensor=null;
	public SmartDeviceSensorGW onoff_sensor=null;
	
	public ArviboACSmartDeviceGW(SmartControlServerBase fparent, String name,AccountGW account) {
		super(fparent, name,account);
	}

	/**
	 * Returns an empty string unless all four sensors are linked; off gives "0_0_0_0", otherwise
	 * temp_fan_swing_1, so 24, 2 and 1 give "24_2_1_1".
	 */
	String get_ac_parameter()
	{
		String res="";
		if (onoff_sensor!=null&&fan_sensor!=null&&swing_sensor!=null&&temp_sensor!=null)
		{
			int tempI=onoff_sensor.getOutputValue();
			if (tempI==0)
			{
				res = "0_0_0_0";
			}
			else
			{
				int var_temp =  temp_sensor.getOutputValue();
				int var_fan  =  fan_sensor.getOutputValue();
				int var_swing = swing_sensor.getOutputValue();
				res = Integer.toString(var_temp)+"_"+Integer.toString(var_fan)+"_"+Integer.toString(var_swing)+"_1";
			}
		}
		return res;
	}
	
	/**
	 * Makes the same checks but builds readable text that pairs each display string with its raw
	 * value, or returns "off".
	 */
	String get_ac_parameter_info()
	{
		String res="";
		if (onoff_sensor!=null&&fan_sensor!=null&&swing_sensor!=null&&temp_sensor!=null)
		{
			int tempI=onoff_sensor.getOutputValue();
			if (tempI==0)
			{
				res = "off";
			}
			else
			{
				int var_temp =  temp_sensor.getOutputValue();
				String var_temp_info = temp_sensor.DisplayValueStr();
				
				int var_fan  =  fan_sensor.getOutputValue();
				String var_fan_info  =  fan_sensor.DisplayValueStr();
				
				int var_swing = swing_sensor.getOutputValue();
				String var_swing_info =  swing_sensor.DisplayValueStr();
				
				res = "temp:"+var_temp_info+"("+Integer.toString(var_temp)+"),"+
						"fan:"+var_fan_info+"("+Integer.toString(var_fan)+"),"+
						"Swing:"+var_swing_info+"("+Integer.toString(var_swing)+")";
			}
		}
		return res;
	}
	
	/**
	 * libd_type 1 picks the IR sensor class by the global OrviboIR flag and libd_type 2 picks the
	 * Onvif class; otherwise ti_type 23 gives a scene sensor and any other value a ZigBee sensor.
	 */
	@Override
	public SmartDeviceSensorBase CreateSmartDeviceSensor(int ti_type,int sensor_direction,int recordke,int sensor_type)
	{
		if (libd_type==1)
		{	
			if (SmartControlGW.OrviboIR)
				return new  ArviboACSmartDeviceSensorGW(fparent,account,this);
			else
				return new  IcodeACSmartDeviceSensorGW(fparent,account,this);
		}
		else if (libd_type==2)
		{
			return new  OnvifSmartDeviceSensorGW(fparent,account,this);
		}
		else
		{
			switch (ti_type)
			{
			case 23:	
				return new  SceneSmartDeviceSensorGW(fparent,account,this);
			default:
				return new  ZigBeeSmartDeviceSensorGW(fparent,account,this);
			}
		}
	}
}
