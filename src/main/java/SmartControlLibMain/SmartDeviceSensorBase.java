/*
 * Holds one sensor's stored fields and per-scene settings, and copies them to and from JSON. It
 * converts values through its template-library entry and keeps a bounded, time-stamped history.
 * Each scene's setting is an int array indexed by the constants below, with JSON names taken from
 * SETTING_NAMES in the same order. Subclasses register the sensor by serial number and may
 * override start, which AccountBase calls after the whole account is loaded. history is guarded by
 * its own lock.
 */
package SmartControlLibMain;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ZaldeZa.AccountGW;

/**
 * A sensor of a device: what it is, its settings per scene and the history of its values. The
 * value engine is the gateway's SmartDeviceSensorGW.
 */
public abstract class SmartDeviceSensorBase {
	/** Indexes of a per-scene setting. */
	public static final int RULES = 0, SCH_FLAG = 1, SCH_MODE = 2, DEF_ATTR = 3, DEF_VALUE = 4, DEF_TIMER = 5, SCH_SELECT = 6;
	/**
	 * The order must match the index constants: SETTING_NAMES[DEF_VALUE] is pin_def_value.
	 */
	static final String[] SETTING_NAMES = { "rules", "schedule_flag", "schedule_mode", "pin_def_value_attr", "pin_def_value", "pin_def_value_timer", "schedule_select" };
	/**
	 * When the 101st value arrives, the oldest one is dropped.
	 */
	static final int HISTORY_SIZE = 100;

	public SmartControlServerBase fparent;
	public AccountBase account;
	public SmartDeviceBase device;
	public int sensor_db_id;
	public int sensor_lib_db_id;
	public String sensor_lib_name = "";
	public String sensor_name = "";
	public String sensor_desc = "";
	public int ti_type;
	public int sensor_type;
	public int sensor_sub_type;
	public int select_type;
	public int sensor_direction;
	public int zigbee_cluester_id;
	public int zigbee_endpoint = 2;
	public byte sensor_sub_type2;
	public short[] sensor_sub_type2_param = new short[3];
	/** Per scene id: rules, schedule flag, mode, default attr, value, timer, schedule id. */
	public Map<Integer, int[]> sceneSetting = new ConcurrentHashMap<Integer, int[]>();
	/**
	 * Each entry is {time in milliseconds, value}. ArrayDeque has no locking, so every access
	 * synchronizes on the deque.
	 */
	protected final ArrayDeque<long[]> history = new ArrayDeque<long[]>();

	public SmartDeviceSensorBase(SmartControlServerBase fparent, AccountBase account, SmartDeviceBase device) {
		this.fparent = fparent;
		this.account = account;
		this.device = device;
	}

	public void setJSONObj(JSONObject json) {
		// sensor_db_id is required; getInt throws a JSONException when it is missing.
		sensor_db_id = json.getInt("sensor_db_id");
		sensor_lib_db_id = json.optInt("sensor_lib_db_id", 0);
		sensor_lib_name = json.optString("sensor_lib_name", "");
		sensor_name = json.optString("sensor_name", "");
		sensor_desc = json.optString("sensor_desc", "");
		ti_type = json.optInt("ti_type", 0);
		sensor_type = json.optInt("sensor_type", 0);
		sensor_sub_type = json.optInt("sensor_sub_type", 0);
		select_type = json.optInt("select_type", 0);
		sensor_direction = json.optInt("sensor_direction", 0);
		zigbee_cluester_id = json.optInt("zigbee_cluester_id", 0);
		zigbee_endpoint = json.optInt("zigbee_endpoint", 2);
		// The cast keeps only the low 8 bits, so 300 becomes 44.
		sensor_sub_type2 = (byte) json.optInt("sensor_sub_type2", 0);
		JSONArray params = json.optJSONArray("sensor_sub_type2_param", new JSONArray());
		// At most three parameters are read. With fewer, the remaining ones keep their earlier
		// values.
		for (int i = 0; i < params.length() && i < 3; i++)
			sensor_sub_type2_param[i] = (short) params.getInt(i);
		JSONArray list = json.optJSONArray("scene_setting", new JSONArray());
		for (int i = 0; i < list.length(); i++) {
			JSONObject s = list.getJSONObject(i);
			int[] setting = new int[SETTING_NAMES.length];
			for (int k = 0; k < setting.length; k++)
				setting[k] = s.optInt(SETTING_NAMES[k], -2);
			sceneSetting.put(s.getInt("scene_db_id"), setting);
		}
	}

	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		json.put("sensor_db_id", sensor_db_id);
		json.put("sensor_lib_db_id", sensor_lib_db_id);
		json.put("sensor_lib_name", sensor_lib_name);
		json.put("sensor_name", sensor_name);
		json.put("sensor_desc", sensor_desc);
		json.put("ti_type", ti_type);
		json.put("sensor_type", sensor_type);
		json.put("sensor_sub_type", sensor_sub_type);
		json.put("select_type", select_type);
		json.put("sensor_direction", sensor_direction);
		json.put("zigbee_cluester_id", zigbee_cluester_id);
		json.put("zigbee_endpoint", zigbee_endpoint);
		json.put("sensor_sub_type2", sensor_sub_type2);
		JSONArray params = new JSONArray();
		// All three parameters are written, including any the JSON did not supply.
		for (short p : sensor_sub_type2_param)
			params.put(p);
		json.put("sensor_sub_type2_param", params);
		JSONArray list = new JSONArray();
		for (Map.Entry<Integer, int[]> entry : sceneSetting.entrySet()) {
			JSONObject s = new JSONObject().put("scene_db_id", entry.getKey());
			for (int k = 0; k < SETTING_NAMES.length; k++)
				s.put(SETTING_NAMES[k], entry.getValue()[k]);
			list.put(s);
		}
		json.put("scene_setting", list);
		return json;
	}

	/**
	 * Does nothing here; subclasses can override it.
	 */
	public void start() {
	}

	public abstract void addSensorBySerialNo();

	SmartDeviceSensorLibBase getLib() {
		// The cast requires account to be an AccountGW; any other type throws a
		// ClassCastException.
		return ((AccountGW) account).smartDeviceSensorLib.get(sensor_lib_db_id);
	}

	/** The value a label of the sensor library stands for, or the text as a number; def otherwise. */
	public int getDisplayValue(String str, int def) {
		SmartDeviceSensorLibBase lib = getLib();
		return lib != null ? lib.getValue(str, def) : Utils.ParseInt(str, def);
	}

	public String getDisplayLabel(int value) {
		SmartDeviceSensorLibBase lib = getLib();
		return lib != null ? lib.getLabel(value) : Integer.toString(value);
	}

	protected void addHistory(int value) {
		synchronized (history) {
			history.addLast(new long[] { System.currentTimeMillis(), value });
			if (history.size() > HISTORY_SIZE)
				history.removeFirst();
		}
	}

	public void getJSONObjectHistory(JSONObject json) {
		json.put("sensor_db_id", sensor_db_id);
		json.put("sensor_name", sensor_name);
		JSONArray list = new JSONArray();
		synchronized (history) {
			// Entries are written oldest first, and each value stored as a long is cast back to
			// int.
			for (long[] h : history)
				list.put(new JSONObject().put("time", h[0]).put("value", (int) h[1]));
		}
		json.put("history", list);
	}
}
