package SmartControlLibMain;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sensor kind of the template library: what a new sensor of that kind is made of, and the labels
 * of its values.
 */
public class SmartDeviceSensorLibBase {
	public int sensor_lib_db_id;
	public String sensor_lib_name = "";
	public int ti_type;
	public int sensor_type;
	public int sensor_sub_type;
	public int select_type;
	public int sensor_direction;
	public int zigbee_cluester_id;
	public int zigbee_endpoint = 2;
	/**
	 * Objects with an int "value" and an optional "label".
	 */
	JSONArray values = new JSONArray();

	public void setJSONObj(JSONObject json) {
		// sensor_lib_db_id is required. zigbee_endpoint defaults to 2, as in
		// SmartDeviceSensorBase.
		sensor_lib_db_id = json.getInt("sensor_lib_db_id");
		sensor_lib_name = json.optString("sensor_lib_name", "");
		ti_type = json.optInt("ti_type", 0);
		sensor_type = json.optInt("sensor_type", 0);
		sensor_sub_type = json.optInt("sensor_sub_type", 0);
		select_type = json.optInt("select_type", 0);
		sensor_direction = json.optInt("sensor_direction", 0);
		zigbee_cluester_id = json.optInt("zigbee_cluester_id", 0);
		zigbee_endpoint = json.optInt("zigbee_endpoint", 2);
		values = json.optJSONArray("values", new JSONArray());
	}

	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		json.put("sensor_lib_db_id", sensor_lib_db_id);
		json.put("sensor_lib_name", sensor_lib_name);
		json.put("ti_type", ti_type);
		json.put("sensor_type", sensor_type);
		json.put("sensor_sub_type", sensor_sub_type);
		json.put("select_type", select_type);
		json.put("sensor_direction", sensor_direction);
		json.put("zigbee_cluester_id", zigbee_cluester_id);
		json.put("zigbee_endpoint", zigbee_endpoint);
		json.put("values", values);
		return json;
	}

	/** The label of a value, or the number itself when the library names none. */
	public String getLabel(int value) {
		// The first entry with the value wins. An entry without an int "value" makes getInt throw,
		// and a match without a label gives "".
		for (int i = 0; i < values.length(); i++) {
			JSONObject v = values.getJSONObject(i);
			if (v.getInt("value") == value)
				return v.optString("label", "");
		}
		return Integer.toString(value);
	}

	/** The value of a label, or the text read as a number; def when it is neither. */
	public int getValue(String label, int def) {
		// A null label skips the scan. Matching is exact and case-sensitive, and entries without a
		// label never match.
		for (int i = 0; label != null && i < values.length(); i++) {
			JSONObject v = values.getJSONObject(i);
			if (label.equals(v.optString("label", null)))
				return v.getInt("value");
		}
		return Utils.ParseInt(label, def);
	}
}
