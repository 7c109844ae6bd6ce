/*
 * Holds one device's stored fields and its sensors, and writes them to JSON with the sensors
 * nested inside. It passes version changes on to the account. Subclasses create sensors, register
 * by serial number and update the connection state. AccountBase calls setJSONObj first and
 * addDeviceBySerialNo only after the whole account is loaded.
 */
package SmartControlLibMain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A device of the account and its sensors. The gateway's device classes say how sensors are made
 * and how a device is found by its serial number.
 */
public abstract class SmartDeviceBase {
	public SmartControlServerBase fparent;
	public AccountBase account;
	public int device_db_id;
	public int device_type;
	public int libd_type;
	public String serial_no = "";
	public String device_name = "";
	public String device_desc = "";
	public String config_file = "";
	public int id_room;
	public int td_x;
	public int td_y;
	public int updateToCloud;
	/**
	 * getJSONObject writes this field but setJSONObj does not read it back, so it starts at 0
	 * after a load.
	 */
	public int connected;
	public long last_ping;
	public long last_refresh;
	/** Seconds without a report before the device counts as disconnected. */
	public long ping_time = 60;
	public long refresh_time = 1800;
	/**
	 * Filled by AccountBase.addSensor; getJSONObject writes the sensors in this list's order.
	 */
	public List<SmartDeviceSensorBase> sensors = new ArrayList<SmartDeviceSensorBase>();

	public SmartDeviceBase(SmartControlServerBase fparent, String serial_no, AccountBase account) {
		this.fparent = fparent;
		this.serial_no = serial_no;
		this.account = account;
	}

	/**
	 * When AccountBase loads the account, recordke receives the sensor's position within the
	 * device's sensor array.
	 */
	public abstract SmartDeviceSensorBase CreateSmartDeviceSensor(int ti_type, int sensor_direction, int recordke, int sensor_type);

	public abstract void addDeviceBySerialNo();

	public abstract void removeDeviceBySerialNo();

	public abstract void update_conencted();

	public void setJSONObj(JSONObject json) {
		// device_db_id is required. When absent, ping_time and refresh_time keep their current
		// values, 60 and 1800 on a new object, while the other fields reset to 0 or an empty
		// string.
		device_db_id = json.getInt("device_db_id");
		device_type = json.optInt("device_type", 0);
		libd_type = json.optInt("libd_type", 0);
		serial_no = json.optString("serial_no", "");
		device_name = json.optString("device_name", "");
		device_desc = json.optString("device_desc", "");
		config_file = json.optString("config_file", "");
		id_room = json.optInt("id_room", 0);
		td_x = json.optInt("td_x", 0);
		td_y = json.optInt("td_y", 0);
		updateToCloud = json.optInt("updateToCloud", 0);
		ping_time = json.optLong("ping_time", ping_time);
		refresh_time = json.optLong("refresh_time", refresh_time);
	}

	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		json.put("device_db_id", device_db_id);
		json.put("device_type", device_type);
		json.put("libd_type", libd_type);
		json.put("serial_no", serial_no);
		json.put("device_name", device_name);
		json.put("device_desc", device_desc);
		json.put("config_file", config_file);
		json.put("id_room", id_room);
		json.put("td_x", td_x);
		json.put("td_y", td_y);
		json.put("updateToCloud", updateToCloud);
		json.put("ping_time", ping_time);
		json.put("refresh_time", refresh_time);
		json.put("connected", connected);
		JSONArray list = new JSONArray();
		for (SmartDeviceSensorBase si : sensors)
			list.put(si.getJSONObject());
		json.put("sensors", list);
		return json;
	}

	/** The device's structure changed: a new account version (true) or only a new page version. */
	public void updateVersion(boolean structure) {
		// true goes through AccountBase.updateVersion and raises both counters; false raises only
		// view_version.
		if (structure)
			account.updateVersion();
		else
			account.updatePageVersion();
	}

	public void updatePageVersion() {
		account.updatePageVersion();
	}
}
