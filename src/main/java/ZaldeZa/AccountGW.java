/*
 * Gateway-side account that owns the device and sensor maps inherited from AccountBase, creates
 * device objects by type code, and reports their state to the server as 0x5a-framed binary
 * messages through SmartControlGW.Server.send_command. update_value and restore_to_file pull state
 * into the maps, either from another account object or from device.var and sensor.var.
 * save_to_file writes that state back only when it changed, and update_account broadcasts a
 * snapshot of every sensor. Scene switching, scheduling and connection checks fan out over the
 * same maps, so every device entry must be a SmartDeviceGW and every sensor a SmartDeviceSensorGW,
 * or the casts throw ClassCastException.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.DeviceGroupTypeRecord;
import SmartControlLibMain.SceneBase;
import SmartControlLibMain.SmartControlUserClass;
import SmartControlLibMain.SmartDeviceBase;
import SmartControlLibMain.SmartDeviceSensorBase;
import SmartControlLibMain.SmartDeviceSensorLibBase;
import SmartControlLibMain.Utils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import main.AsynchronousTcpClientGW;
import main.ServerQueueObj;
import main.SmartControlGW;

public class AccountGW extends AccountBase {
	public ConcurrentHashMap<Integer,DeviceGroupTypeRecord> DeviceGroupType= new ConcurrentHashMap<Integer,DeviceGroupTypeRecord>();
	public ConcurrentHashMap<Integer,SmartDeviceSensorLibBase> smartDeviceSensorLib= new ConcurrentHashMap<Integer,SmartDeviceSensorLibBase>();
	public long 			last_connect_time=0;
	public ConcurrentHashMap<ByteBuffer,SmartDeviceSensorBase> SmartSensorMapBySerial= new ConcurrentHashMap<ByteBuffer,SmartDeviceSensorBase>();
	public ConcurrentHashMap<ByteBuffer,SmartDeviceBase> SmartDeviceMapBySerial= new ConcurrentHashMap<ByteBuffer,SmartDeviceBase>();
	
	public long ping_time=60;
	public long refresh_time=1800;
	
	/**
	 * Last written or loaded images of device.var and sensor.var; save_to_file compares against
	 * them to skip writes when nothing changed.
	 */
	public byte[] old_buffer = null;
	public byte[] old_buffer2 = null;
	
	public AccountGW(SmartControlGW fparent) {
		super(fparent);
	}
	
	/**
	 * Maps a numeric device type code to its gateway subclass, each built with an empty name and
	 * this account; 1026 and 1028 share the remote class, and any code without a case, e.g. 7,
	 * falls back to the plain SmartDeviceGW.
	 */
	public SmartDeviceBase CreateSmartDevice(int device_type)
	{
		switch (device_type)
		{
		case 1025:
			return new ArviboACSmartDeviceGW(fparent,"",this);
		case 1026:
		case 1028:	
			return new ArviboRemoteSmartDeviceGW(fparent,"",this);
		case 1041:
			return new XbeeSmartDeviceGW(fparent,"",this);
		case 4:
			return new  TimerSmartDeviceGW(fparent,"",this);
		case 5:
			return new  CounterSmartDeviceGW(fparent,"",this);
		default:
			return new  SmartDeviceGW(fparent,"",this);
		}
	}
	
	public void update_account()
	{
		fparent.debug("[TCP] update_account "+ta_account_id);
		ServerQueueObj send = new ServerQueueObj();
		// The frame is a 14-byte header plus 29 bytes per sensor; with 2 sensors that is 72 bytes,
		// and bytes 1-2 then hold 72 - 3 = 69, low byte first.
		send.data = new byte[14+SmartSensorMap.size()*29];
		int i=0;
		send.data[0] = 0x5a;
		int len = send.data.length-3;
		send.data[1] = (byte) (len);
		send.data[2] = (byte) (len >> 8); 
	
		// Byte 3 is the message code; bytes 8-11 are written as zero.
		send.data[3] = 1;
		Utils.copyIntToBytes(send.data, 4, ta_account_id);
		Utils.copyIntToBytes(send.data, 8, 0);
		
		// The sensor count goes into two bytes, low byte first, so counts up to 65535 fit.
		len = SmartSensorMap.size();
		send.data[12] = (byte)  len;
		send.data[13] = (byte) (len >> 8) ;
		
		// Each record holds six ints (db id, fpin, trigger, default, force, current), then the
		// computed output value, then the owning device's connected flag truncated to one byte.
		for (Map.Entry<Integer, SmartDeviceSensorBase> entry  : SmartSensorMap.entrySet()) 
		{
			SmartDeviceSensorGW value = (SmartDeviceSensorGW) entry.getValue();
			int out_var = value.getOutputValue();
			Utils.copyIntToBytes(send.data, 14+(i*29), value.sensor_db_id);
			Utils.copyIntToBytes(send.data, 14+(i*29)+4, value.fpin_value);
			Utils.copyIntToBytes(send.data, 14+(i*29)+8, value.pin_trigger_value);
			Utils.copyIntToBytes(send.data, 14+(i*29)+12, value.pin_def_value);
			Utils.copyIntToBytes(send.data, 14+(i*29)+16, value.pin_force_value);
			Utils.copyIntToBytes(send.data, 14+(i*29)+20, value.pin_current_value);
			
			Utils.copyIntToBytes(send.data, 14+(i*29)+24, out_var);
			send.data[14+(i*29)+28] = (byte) value.device.connected;
			i++;
			fparent.debug("[TCP] sensor:"+value.sensor_name+"["+value.sensor_db_id+"]  "+out_var);
		}
		SmartControlGW.Server.send_command(null, send);
	}
	
	/**
	 * Copies runtime state from the entries of another account, matched by db id, into this
	 * account's devices and sensors, then broadcasts the result; entries with no match keep their
	 * own values.
	 */
	public void update_value(AccountBase account,boolean updateFlag)
	{
		for (Map.Entry<Integer, SmartDeviceBase> entry  : SmartDeviceMap.entrySet()) 
		{
			SmartDeviceGW value = (SmartDeviceGW) entry.getValue();
			SmartDeviceGW si = (SmartDeviceGW) account.SmartDeviceMap.get(value.device_db_id);
			if (si != null)
			{
				value.connected	=  si.connected;
				value.last_refresh = si.last_refresh;
				value.last_ping =  si.last_ping;
				
				if (si instanceof ArviboACSmartDeviceGW && value instanceof ArviboACSmartDeviceGW)
				{
					fparent.debug("[RELOAD] copy remoteAC");
				}
				// For Xbee devices the copy runs the other way: this device's schedule group
				// version is written into the other account's device.
				if (si instanceof XbeeSmartDeviceGW)
				{
					XbeeSmartDeviceGW new_ac = (XbeeSmartDeviceGW)si;
					new_ac.old_td_schedule_group_version = ((XbeeSmartDeviceGW)value).old_td_schedule_group_version;
				}
			}
		}
		
		for (Map.Entry<Integer, SmartDeviceSensorBase> entry: SmartSensorMap.entrySet())
		{
			SmartDeviceSensorGW value = (SmartDeviceSensorGW) entry.getValue();
			SmartDeviceSensorGW si = (SmartDeviceSensorGW) account.SmartSensorMap.get(value.sensor_db_id);
			if (si != null)
			{
				value.pin_current_value	= si.pin_current_value;
				value.pin_current_value_attrb =si.pin_current_value_attrb;
				value.pin_current_value_sch =si.pin_current_value_sch;
				
				value.pin_force_value	= si.pin_force_value;
				value.pin_force_value_attrb =si.pin_force_value_attrb;
				value.pin_force_value_timer =si.pin_force_value_timer;
							
				value.pin_def_value	= si.pin_def_value;
				value.pin_def_value_attrb =si.pin_def_value_attrb;
				value.pin_def_value_sch =si.pin_def_value_sch;
				
				value.pin_trigger_value	= si.pin_trigger_value;
				value.pin_trigger_value_attrb =si.pin_trigger_value_attrb;
				value.pin_trigger_value_sch =si.pin_trigger_value_sch;
				
				value.fpin_value = si.fpin_value;
				value.last_sch_mode =si.last_sch_mode;
				value.lastCurrentValue = si.lastCurrentValue;
	
			}
		}		
		update_account();
	}
	
	/**
	 * Serializes devices at 24 bytes each (id, connected, last_refresh, last_ping) and sensors at
	 * 76 bytes each, in map iteration order; restore_to_file reads the same layouts, so both
	 * methods must change together.
	 */
	public void save_to_file()
	{
		byte[] buffer =new byte[24*SmartDeviceMap.size()];
		
		int i=0;
		for (Map.Entry<Integer, SmartDeviceBase> entry  : SmartDeviceMap.entrySet()) 
		{
			SmartDeviceGW value = (SmartDeviceGW) entry.getValue();
			Utils.copyIntToBytes(buffer, i, value.device_db_id);
			i+=4;
			Utils.copyIntToBytes(buffer, i, value.connected);
			i+=4;
			Utils.copyLongToBytes(buffer, i, value.last_refresh);
			i+=8;
			Utils.copyLongToBytes(buffer, i, value.last_ping);
			i+=8;
			
		}
	
		byte[] buffer2 =new byte[76*SmartSensorMap.size()];
		i=0;
		for (Map.Entry<Integer, SmartDeviceSensorBase> entry  : SmartSensorMap.entrySet()) 
		{
			SmartDeviceSensorGW value = (SmartDeviceSensorGW) entry.getValue();
			Utils.copyIntToBytes(buffer2, i, value.sensor_db_id);
			i+=4;
			Utils.copyIntToBytes(buffer2, i, value.pin_current_value);
			i+=4;
			Utils.copyIntToBytes(buffer2, i, value.pin_current_value_attrb);
			i+=4;	
			Utils.copyLongToBytes(buffer2, i, value.pin_current_value_sch);
			i+=8;
			Utils.copyIntToBytes(buffer2, i, value.pin_force_value);
			i+=4;
			Utils.copyIntToBytes(buffer2, i, value.pin_force_value_attrb);
			i+=4;	
			Utils.copyIntToBytes(buffer2, i, value.pin_force_value_timer);
			i+=4;
			Utils.copyIntToBytes(buffer2, i, value.pin_def_value);
			i+=4;
			Utils.copyIntToBytes(buffer2, i, value.pin_def_value_attrb);
			i+=4;	
			Utils.copyLongToBytes(buffer2, i, value.pin_def_value_sch);
			i+=8;
			Utils.copyIntToBytes(buffer2, i, value.pin_trigger_value);
			i+=4;
			Utils.copyIntToBytes(buffer2, i, value.pin_trigger_value_attrb);
			i+=4;	
			Utils.copyLongToBytes(buffer2, i, value.pin_trigger_value_sch);
			i+=8;
			Utils.copyIntToBytes(buffer2, i, value.fpin_value);
			i+=4;
			Utils.copyIntToBytes(buffer2, i, value.last_sch_mode);
			i+=4;
			Utils.copyIntToBytes(buffer2, i, value.lastCurrentValue);
			i+=4;
		}
		
		// A write happens when no earlier image exists, a length differs, or Arrays.hashCode of
		// either buffer differs from its stored image; otherwise the files are left as they are.
		boolean saveFlag = false;
		if (old_buffer == null ||  buffer.length != old_buffer.length)
		{
			saveFlag = true;
		}
		else if (old_buffer2 == null || buffer2.length != old_buffer2.length)
		{
			saveFlag = true;
		}
		else if (Arrays.hashCode(buffer)!= Arrays.hashCode(old_buffer))
		{
			saveFlag = true;
		}
		else if (Arrays.hashCode(buffer2)!= Arrays.hashCode(old_buffer2))
		{
			saveFlag = true;
		}
		
		if (saveFlag)
		{	
			Utils.write(buffer, "device.var");
			Utils.write(buffer2, "sensor.var");
			// Keeping the new arrays as the reference means the next call with identical contents
			// writes nothing.
			old_buffer = buffer;
			old_buffer2 = buffer2;
			fparent.debug("[OP] save_variable");
		}
	}
	
	/**
	 * Reads back the saved images and applies each record to the object with the same db id;
	 * records for ids no longer in the maps are skipped by their fixed size, 24 or 76 bytes.
	 */
	public void restore_to_file()
	{
		fparent.debug("[OP] load_variable");
		old_buffer = Utils.read("device.var");
		fparent.debug("[OP] device.var done");
		old_buffer2 = Utils.read("sensor.var");
		fparent.debug("[OP] sensor.var done");
		

		// Sensors are restored only inside this block, so when device.var reads as null,
		// sensor.var is not applied either.
		if (old_buffer!=null)
		{
			int i=0;
			while (i<old_buffer.length)
			{	
				int device_db_id = Utils.copyBytesToInt(old_buffer, i);
				SmartDeviceGW value = (SmartDeviceGW)SmartDeviceMap.get(device_db_id);
				if (value!=null)
				{
					i+=4;
					value.connected = Utils.copyBytesToInt(old_buffer,i);
					i+=4;
					// The saved timestamps are skipped, and refresh and ping are rescheduled from
					// now; a refresh_time of 1800 gives now + 1,800,000 ms.
					value.last_refresh = System.currentTimeMillis()+value.refresh_time*1000L;
					i+=8;
					value.last_ping  = System.currentTimeMillis()+value.ping_time*1000L;
					i+=8;
				}
				else 
				{
					fparent.debug("[RESTORE] device ="+device_db_id+" not found");
					i+=24;
				}
			}
		
			i=0;
			while (old_buffer2!=null && i<old_buffer2.length)
			{	
				int sensor_db_id =  Utils.copyBytesToInt(old_buffer2, i);
				SmartDeviceSensorGW value = (SmartDeviceSensorGW)SmartSensorMap.get(sensor_db_id);
				if (value!=null)
				{
					i+=4;
					value.pin_current_value = Utils.copyBytesToInt(old_buffer2,i);
					i+=4;
					value.pin_current_value_attrb = Utils.copyBytesToInt(old_buffer2,i);
					i+=4;	
					value.pin_current_value_sch = Utils.copyBytesToLong(old_buffer2,i);
					i+=8;
	
					value.pin_force_value = Utils.copyBytesToInt(old_buffer2,i);
					i+=4;
					value.pin_force_value_attrb =Utils.copyBytesToInt(old_buffer2,i);
					i+=4;	
					value.pin_force_value_timer = Utils.copyBytesToInt(old_buffer2,i);
					i+=4;
					
					value.pin_def_value = Utils.copyBytesToInt(old_buffer2,i);
					i+=4;
					value.pin_def_value_attrb =Utils.copyBytesToInt(old_buffer2,i);
					i+=4;	
					value.pin_def_value_sch = Utils.copyBytesToLong(old_buffer2,i);
					i+=8;
					
					value.pin_trigger_value = Utils.copyBytesToInt(old_buffer2,i);
					i+=4;
					value.pin_trigger_value_attrb =Utils.copyBytesToInt(old_buffer2,i);
					i+=4;	
					value.pin_trigger_value_sch = Utils.copyBytesToLong(old_buffer2,i);
					i+=8;
	
					value.fpin_value = Utils.copyBytesToInt(old_buffer2,i);
					i+=4;
					value.last_sch_mode=Utils.copyBytesToInt(old_buffer2,i);
					i+=4;
					value.lastCurrentValue=Utils.copyBytesToInt(old_buffer2,i);
					i+=4;
					
					value.getOutputValue();
					value.init_update_to_device();
				}
				else
				{
					i+=76;
					fparent.debug("[RESTORE] sensor ="+sensor_db_id+" not found");
				}
			}
			fparent.debug("[OP] load_variable done");
		}
		
	}
	
	
	public void update_connect_status()
	{
		for (Map.Entry<Integer, SmartDeviceBase> entry  : SmartDeviceMap.entrySet()) 
		{
			SmartDeviceGW value = (SmartDeviceGW) entry.getValue();
			value.update_conenct_status();
		}
	}
	
	/**
	 * Sends each sensor's current output value to the given client, with 1 as the third argument.
	 */
	public void update_all_sensor_status(AsynchronousTcpClientGW  client)
	{
		for (Map.Entry<Integer, SmartDeviceSensorBase> entry: SmartSensorMap.entrySet())
		{
			SmartDeviceSensorGW value = (SmartDeviceSensorGW) entry.getValue();
			value.toServer_SetValue(client, value.getOutputValue(),1);
		}
	}
	
	/**
	 * Switches to a scene id and tells the server. -1 does nothing, and the result is always true.
	 * A change is detected when the id differs or no scene is current. If the id is not in
	 * SceneMap, scene_db_id still changes but currentScene and the name keep their old values.
	 * Devices refresh on a change or when forced.
	 */
	public boolean doChangeScene(int _scene_db_id,boolean foreceFlag)
	{
		boolean changeScene = false;
		if (_scene_db_id!=-1)
		{
			if (scene_db_id != _scene_db_id||currentScene==null)
			{
				changeScene = true;
				scene_db_id = _scene_db_id;
				SceneBase so = SceneMap.get(scene_db_id);
				if (so!=null)
				{
					scane_name = so.scene_name;
					currentScene = so;
					fparent.debug("[CMD] Change scene:"+so.scene_name);
				}
			}
			if (foreceFlag || changeScene)
				refreshDevice();
			if (changeScene)
			{
				ServerQueueObj send = new ServerQueueObj();
				// The 8-byte frame is 0x5a, length 5, 0, code 9, then the scene id at offset 4.
				send.data =  new byte[4+4];			
				send.data[0] = 0x5a;
				send.data[1] = 0x05;
				send.data[2] = 0;
				send.data[3] =  9;
				Utils.copyIntToBytes(send.data, 4, scene_db_id);
				SmartControlGW.Server.send_command(null,send);
			}
		}
		return true;
	}
	
	private void refreshDevice()
	{
		for (Map.Entry<Integer, SmartDeviceBase> entry  : SmartDeviceMap.entrySet()) 
		{
			SmartDeviceGW value = (SmartDeviceGW) entry.getValue();
			if (value!=null)
			{
				value.refresh_scene(true);
			}
		}	
	}
	
	/**
	 * Runs each sensor's schedule step; an exception from one sensor is logged and the loop goes
	 * on with the rest.
	 */
	public void processSch(long current_time)
	{
		for (Map.Entry<Integer, SmartDeviceSensorBase> entry: SmartSensorMap.entrySet())
		{
			SmartDeviceSensorGW value = (SmartDeviceSensorGW) entry.getValue();
			if (value!=null)
			{	
				try {
					value.process_sch(current_time);
				}
				catch (Exception e)
				{
					fparent.warn("ProcessSch:",e);
				}
			}
		}
	}
	
	/**
	 * A linear scan that returns the first device whose serial_no equals key, or null when none
	 * does.
	 */
	public SmartDeviceBase FindSerial(String key)
	{
		for (Map.Entry<Integer, SmartDeviceBase> entry : SmartDeviceMap.entrySet()) 
		{
			SmartDeviceBase si = entry.getValue();
			if (si.serial_no.equals(key))
				return si;
		}
		return null;
	}

	public void toServer_update_found_address(String newAddress,int type)
	{
		try 
		{
			if (newAddress!=null&&newAddress.length()>0)
			{
				debug("toServer_update_found_address:"+newAddress);
			
				ServerQueueObj send = new ServerQueueObj();
				// The frame size is the address length + 5; for "abc" that is 8 bytes, with byte 1
				// = 5, code 0x0F at byte 3 and the type at byte 4. A null or empty address sends
				// nothing.
				send.data =  new byte[1+newAddress.length()+3+1];
				send.data[0] = 0x5a;
				send.data[1] = (byte) (2+newAddress.length());
				send.data[2] = 0;
				send.data[3] =  0x0F;
				send.data[4] =  (byte)type;
			
				byte[] tempB = newAddress.getBytes();
				System.arraycopy( tempB, 0, send.data, 5, tempB.length);
				SmartControlGW.Server.send_command(null,send);
			}
		} 
		catch (Exception e)
		{
			warn("toServer_update_found_address",e);
		}
	}
	
	/**
	 * Looks the user up by lower-cased name and accepts the password when its String.hashCode
	 * equals tu_password parsed as an int; an unknown user or a mismatch gives null, and a
	 * non-numeric tu_password makes parseInt throw NumberFormatException.
	 */
	public SmartControlUserClass checkUserPassword(String user_name_str,String password_str)
	{
		SmartControlUserClass userClass = SmartControlGW.Server.AllUser.get(user_name_str.toLowerCase());
		if (userClass!=null)
		{
			int pasword_hashcode = password_str.hashCode();
			int password_hashcode2 =Integer.parseInt(userClass.tu_password);
			if (password_hashcode2 ==pasword_hashcode)
			{
				return userClass;
			}
			return null;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Re-applies the current scene without forcing, so devices refresh only when no scene is
	 * current yet.
	 */
	public void change_version()
	{
		debug("[INIT]ChangeScene");
		doChangeScene(scene_db_id,false);
		debug("[INIT]update done");
	}
	
	public void updateVersion()
	{
		super.updateVersion();
		change_version();
	}

	/**
	 * After the base update, writes the view and gateway versions, the account JSON, the group
	 * types and the sensor library to smartcontrol.txt, then sends a code 0x11 frame with the
	 * scene id; any exception is only logged through debug and skips the remaining steps.
	 */
	public void updatePageVersion()
	{
		super.updatePageVersion();
		JSONObject jsond= new JSONObject();
		try 
		{
			jsond.put("result", "1");
			jsond.put("view_version", account_viewVersion);
			jsond.put("gw_version", account_gwVersion);
			jsond.put("account",getJSONObject());
		
			JSONArray list2;
			list2 = new JSONArray();
			jsond.put("DeviceGroupType",list2);
			for (Map.Entry<Integer, DeviceGroupTypeRecord> entry  : DeviceGroupType.entrySet()) 
			{
				DeviceGroupTypeRecord value =entry.getValue();
				list2.put(value.getJSONObject());
			}
			
			list2 = new JSONArray();
			jsond.put("smartDeviceSensorLib",list2);
			for (Map.Entry<Integer, SmartDeviceSensorLibBase> entry  : smartDeviceSensorLib.entrySet()) 
			{
				SmartDeviceSensorLibBase value =entry.getValue();
				list2.put(value.getJSONObject());
			}		
			
			Utils.saveToFile("smartcontrol.txt", jsond.toString());
			
			ServerQueueObj send = new ServerQueueObj();
			send.data =  new byte[4+4];			
			send.data[0] = 0x5a;
			send.data[1] = 0x05;
			send.data[2] = 0;
			send.data[3] =  0x11;
			Utils.copyIntToBytes(send.data, 4, scene_db_id);
			SmartControlGW.Server.send_command(null,send);
		}
		catch (Exception e)
		{
			debug("[HTTP] updatePageVersion:"+e.getMessage());
		}
	}
	
	/**
	 * Queues fconfig_file plus ".zip" for download only when no file or directory of that name
	 * exists relative to the working directory.
	 */
	public void add_download_firmware(String fconfig_file)
	{
		try {
				String path = "";
				String firmwareStr=fconfig_file+".zip";
			
				File f = new File(path+firmwareStr);
				if (!f.exists()&&!f.isDirectory())
					SmartControlGW.Server.DownloadAndExecuteFile.put(firmwareStr);
			
		} 
		catch (Exception ex)
		{
			debug("download_firmware:"+ex.getMessage());
		}
	}
}
