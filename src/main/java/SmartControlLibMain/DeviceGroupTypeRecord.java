package SmartControlLibMain;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A device kind of the template library: its device type and the sensor kinds a new device of
 * that kind gets.
 */
public class DeviceGroupTypeRecord {
	public int device_group_type_id;
	public String name = "";
	public int device_type;
	public int libd_type;
	public JSONArray sensor_libs = new JSONArray();

	public void setJSONObj(JSONObject json) {
		// Only device_group_type_id is required. sensor_libs is an empty array when absent and is
		// written back as read.
		device_group_type_id = json.getInt("device_group_type_id");
		name = json.optString("name", "");
		device_type = json.optInt("device_type", 0);
		libd_type = json.optInt("libd_type", 0);
		sensor_libs = json.optJSONArray("sensor_libs", new JSONArray());
	}

	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		json.put("device_group_type_id", device_group_type_id);
		json.put("name", name);
		json.put("device_type", device_type);
		json.put("libd_type", libd_type);
		json.put("sensor_libs", sensor_libs);
		return json;
	}
}
