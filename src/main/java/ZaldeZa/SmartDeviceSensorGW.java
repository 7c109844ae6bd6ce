package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.ConnectionRecord;
import SmartControlLibMain.SceneBase;
import SmartControlLibMain.SmartControlServerBase;
import SmartControlLibMain.SmartDeviceBase;
import SmartControlLibMain.SmartDeviceSensorBase;
import SmartControlLibMain.TimeTableBase;
import SmartControlLibMain.Utils;
import SmartControlLibMain.connectionDetailRecord;

import java.nio.ByteBuffer;

import main.AsynchronousTcpClientGW;
import main.ServerQueueObj;
import main.ServerQueueObj2;
import main.SmartControlGW;

/**
 * The value engine of a sensor. The output is, first found: the forced value (server, app), the
 * value a rule triggered, the scene's or schedule's default, the value the device reported. A layer
 * is in force while its attrb is 1 or more; a timer ends the forced and triggered values.
 * pos tells where a change comes from: 0 device or start, 1 server, 2 rule, 3 scene or schedule.
 */
public class SmartDeviceSensorGW extends SmartDeviceSensorBase {
	public static final int POS_DEVICE = 0, POS_SERVER = 1, POS_RULE = 2, POS_SCENE = 3;

	public int pin_current_value;
	public int pin_current_value_attrb;
	public long pin_current_value_sch;
	public int pin_force_value;
	public int pin_force_value_attrb;
	/** Seconds the forced value has left; 0 for no end. */
	public int pin_force_value_timer;
	public int pin_def_value;
	public int pin_def_value_attrb;
	/** When the default was given (scene change or the start of the schedule's task). */
	public long pin_def_value_sch;
	public int pin_trigger_value;
	public int pin_trigger_value_attrb;
	/** When the triggered value ends; 0 for no end. */
	public long pin_trigger_value_sch;
	public int fpin_value;
	public int last_sch_mode;
	public int lastCurrentValue = -1;
	private long force_end;

	public SmartDeviceSensorGW(SmartControlServerBase fparent, AccountBase account, SmartDeviceBase device) {
		super(fparent, account, device);
	}

	public int getOutputValue() {
		// The order of these tests is the precedence. An attrb of 0 drops to the next layer.
		if (pin_force_value_attrb > 0)
			fpin_value = pin_force_value;
		else if (pin_trigger_value_attrb > 0)
			fpin_value = pin_trigger_value;
		else if (pin_def_value_attrb > 0)
			fpin_value = pin_def_value;
		else
			fpin_value = pin_current_value;
		return fpin_value;
	}

	/** Whether the sensor's rules run in the current scene. */
	public boolean getOutputEnable() {
		int[] setting = sceneSetting.get(account.scene_db_id);
		return setting == null || setting[RULES] != 0;
	}

	public String DisplayValueStr() {
		return getDisplayLabel(getOutputValue());
	}

	/** A value set from an app, the cloud link or HTTP; attr and timer -2 when not given. */
	public void fromServer_ForceSetValue(int value, int attr, int timer) {
		if (value == -2)
			return;
		pin_force_value = value;
		// An attr below 1, -2 included, becomes 1 so the value is in force. A timer of 0 or -2
		// means no end.
		pin_force_value_attrb = Math.max(attr, 1);
		pin_force_value_timer = Math.max(timer, 0);
		force_end = System.currentTimeMillis() + pin_force_value_timer * 1000L;
		// Forcing clears a triggered value, and setTriggerValue clears a forced one, so the later
		// of the two wins.
		pin_trigger_value_attrb = 0;
		toDevice_SetValue(POS_SERVER);
	}

	/** A value a rule sets. */
	public void setTriggerValue(int value, int attr, int timer) {
		pin_trigger_value = value;
		pin_trigger_value_attrb = Math.max(attr, 1);
		// A timer of 30 ends the value at now + 30000 ms. A timer of 0 or -2 means no end.
		pin_trigger_value_sch = timer > 0 ? System.currentTimeMillis() + timer * 1000L : 0;
		pin_force_value_attrb = 0;
		toDevice_SetValue(POS_RULE);
	}

	public void fromDevice_SetValue(int value) {
		if (fUpdate_current_value(value, 1, POS_DEVICE, true))
			ChangeCurrentValue(getOutputValue(), POS_DEVICE);
	}

	/**
	 * The device reports value. With endForce a report that differs from the forced, triggered or
	 * default value ends it: the device was set by hand. True when the output changes.
	 */
	public boolean fUpdate_current_value(int value, int attrb, int pos, boolean endForce) {
		pin_current_value = value;
		pin_current_value_attrb = attrb;
		// A report equal to the output leaves the layers alone. If the forced value is 1 and the
		// device reports 0, every layer clears and the output falls to 0.
		if (endForce && getOutputValue() != value) {
			pin_force_value_attrb = 0;
			pin_trigger_value_attrb = 0;
			pin_def_value_attrb = 0;
		}
		// Compares with the last value passed on, not with the previous report.
		return getOutputValue() != lastCurrentValue;
	}

	/** The subclass sends the output to its hardware and takes it first; a plain sensor takes it here. */
	public void toDevice_SetValue(int pos) {
		int value = getOutputValue();
		if (value != lastCurrentValue)
			ChangeCurrentValue(value, pos);
	}

	public void init_update_to_device() {
		ChangeCurrentValue(getOutputValue(), POS_DEVICE);
	}

	/**
	 * The output became currentValue: the hook runs, the history and the apps learn it, the rules
	 * fire and the cloud is told. A value forced from the server counts even when it is the same.
	 */
	public void ChangeCurrentValue(int currentValue, int pos) {
		int last = lastCurrentValue;
		// An equal value from the device, a rule or a scene is dropped. One from the server is
		// passed on again.
		if (currentValue == last && pos != POS_SERVER)
			return;
		// lastCurrentValue is set before the rules fire, so a rule that gives this sensor the same
		// value stops there.
		lastCurrentValue = currentValue;
		forceChangeCurrentValue(pos);
		addHistory(currentValue);
		// pos is not part of frame 2.
		toServer_SetValue(null, currentValue, pos);
		if (device.updateToCloud == 1)
			updateToCloud(pos, currentValue);
		// Rules fire only when the current scene has no setting or its RULES entry is not 0.
		if (getOutputEnable())
			fireRules(currentValue, last);
	}

	/** Runs on every change, once lastCurrentValue holds the new value. */
	public void forceChangeCurrentValue(int pos) {
		pin_current_value_sch = System.currentTimeMillis();
	}

	void fireRules(int value, int last) {
		for (ConnectionRecord cr : account.SmartConnRecMap.values()) {
			// Only rules whose source is this sensor and that belong to the current scene. meets
			// sees both the new and the previous value.
			if (cr.source_sensor_db_id != sensor_db_id || cr.scene_db_id != account.scene_db_id || !cr.meets(value, last))
				continue;
			fparent.debug("[RULE] " + cr.tii_name + " fires on " + value);
			for (connectionDetailRecord crd : cr.conDetail) {
				SmartDeviceSensorGW dest = (SmartDeviceSensorGW) account.SmartSensorMap.get(crd.dest_sensor_db_id);
				if (dest != null) {
					// output_condition 1 toggles: a target output of 0 gives 1, and anything else
					// gives 0.
					int out = crd.output_condition == 1 ? (dest.getOutputValue() == 0 ? 1 : 0) : crd.output_option;
					dest.setTriggerValue(out, crd.output_attr, crd.output_timer);
				}
			}
		}
	}

	/** Frame 2 to the apps: sensor id, value, connected. */
	public void toServer_SetValue(AsynchronousTcpClientGW client, int value, int pos) {
		ServerQueueObj send = new ServerQueueObj();
		// Layout: 0x5a, 10, byte 2 zero, type 2, then the sensor id at 4 and the value at 8, both
		// low byte first, then connected at 12.
		send.data = new byte[13];
		send.data[0] = 0x5a;
		send.data[1] = 10;
		send.data[3] = 2;
		Utils.copyIntToBytes(send.data, 4, sensor_db_id);
		Utils.copyIntToBytes(send.data, 8, value);
		send.data[12] = (byte) device.connected;
		SmartControlGW.Server.send_command(client, send);
	}

	/** Queues the event for the event receiver, and for the IoT hub while a connection string is set. */
	public void updateToCloud(int pos, int value) {
		ServerQueueObj2 q = new ServerQueueObj2();
		q.sensor = this;
		q.currentValue = value;
		// The same object goes into both queues.
		SmartControlGW.Server.ServerQueue3.add(q);
		String cs = SmartControlGW.Server.Cloud_ConnectionString;
		if (cs != null && cs.length() > 0)
			SmartControlGW.Server.ServerQueue4.add(q);
	}

	/** Key: the device's MAC, the endpoint, the cluster id (high byte first). */
	@Override
	public void addSensorBySerialNo() {
		// 8 MAC bytes + 1 endpoint + 2 cluster bytes = 11.
		byte[] key = new byte[11];
		System.arraycopy(((SmartDeviceGW) device).zigbee_mac_addr, 0, key, 0, 8);
		key[8] = (byte) zigbee_endpoint;
		Utils.copyShortToBytesAddr(key, 9, zigbee_cluester_id);
		((AccountGW) account).SmartSensorMapBySerial.put(ByteBuffer.wrap(key), this);
	}

	/** Keeps the settings given (not -2) for scene so; the number of settings kept. */
	public int updateSceneObj(SceneBase so, int rules, int schedule_flag, int schedule_mode, int pin_def_value_attr, int pin_def_value, int pin_def_value_timer, int schedule_select) {
		// Positions match given. A new scene entry starts with rules 1, schedule 0 and default
		// attr -2, which means no default.
		int[] setting = sceneSetting.computeIfAbsent(so.scene_db_id, k -> new int[] { 1, 0, 0, -2, 0, 0, 0 });
		int[] given = { rules, schedule_flag, schedule_mode, pin_def_value_attr, pin_def_value, pin_def_value_timer, schedule_select };
		int count = 0;
		for (int i = 0; i < given.length; i++) {
			// -2 leaves a setting as it is. The version is bumped only when something was kept.
			if (given[i] != -2) {
				setting[i] = given[i];
				count++;
			}
		}
		if (count > 0)
			account.updateVersion();
		return count;
	}

	public void refresh_schedule() {
		applyScene(true);
	}

	/** The current scene's default is in force (a schedule's task from the next tick on). */
	public void applyScene(boolean sendFlag) {
		int[] setting = sceneSetting.get(account.scene_db_id);
		// Cleared first, so a scene with no default drops the old scene's default.
		pin_def_value_attrb = 0;
		if (setting != null && setting[DEF_ATTR] != -2) {
			pin_def_value = setting[DEF_VALUE];
			// Any attr other than -2 puts the default in force, and 0 becomes 1.
			pin_def_value_attrb = Math.max(setting[DEF_ATTR], 1);
			pin_force_value_attrb = 0;
			pin_trigger_value_attrb = 0;
		}
		// With a schedule, 0 lets the next tick take any task already due. Without one, the time
		// marks the start for DEF_TIMER.
		pin_def_value_sch = setting != null && setting[SCH_FLAG] == 1 ? 0 : System.currentTimeMillis();
		if (sendFlag)
			toDevice_SetValue(POS_SCENE);
	}

	/** Every second: timers end, the schedule's task comes. */
	public void process_sch(long current_time) {
		if (pin_force_value_attrb > 0 && pin_force_value_timer > 0) {
			// A forced value with a timer but no end yet starts its countdown from this tick.
			if (force_end == 0)
				force_end = current_time + pin_force_value_timer * 1000L;
			// Rounds up, so 1500 ms left shows 2 s. The timer reaches 0 only once the end has
			// passed.
			pin_force_value_timer = (int) Math.max(0, (force_end - current_time + 999) / 1000);
			if (pin_force_value_timer == 0) {
				pin_force_value_attrb = 0;
				toDevice_SetValue(POS_SCENE);
			}
		}
		if (pin_trigger_value_attrb > 0 && pin_trigger_value_sch != 0 && current_time >= pin_trigger_value_sch) {
			pin_trigger_value_attrb = 0;
			toDevice_SetValue(POS_SCENE);
		}
		int[] setting = sceneSetting.get(account.scene_db_id);
		if (setting == null)
			return;
		// The default's timer applies only to a scene without a schedule. DEF_TIMER 60 ends the
		// default 60 s after pin_def_value_sch.
		if (pin_def_value_attrb > 0 && setting[SCH_FLAG] != 1 && setting[DEF_TIMER] > 0 && current_time >= pin_def_value_sch + setting[DEF_TIMER] * 1000L) {
			pin_def_value_attrb = 0;
			toDevice_SetValue(POS_SCENE);
		}
		TimeTableBase tt = account.timetable.get(setting[SCH_SELECT]);
		// A task is taken once. Its last_datetime must be newer than pin_def_value_sch, and
		// storing it there stops the same task on the next tick.
		if (setting[SCH_FLAG] == 1 && tt != null && tt.getAction(current_time) && tt.last_datetime > pin_def_value_sch) {
			fparent.debug("[SCH] " + sensor_name + " takes " + tt.last_action);
			pin_def_value = tt.last_action;
			pin_def_value_attrb = 1;
			pin_def_value_sch = tt.last_datetime;
			last_sch_mode = setting[SCH_MODE];
			pin_force_value_attrb = 0;
			pin_trigger_value_attrb = 0;
			toDevice_SetValue(POS_SCENE);
		}
	}
}
