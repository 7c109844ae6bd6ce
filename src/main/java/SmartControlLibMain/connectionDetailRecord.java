package SmartControlLibMain;

import org.json.JSONObject;

/**
 * What a rule does: the sensor it sets and how (output_condition 1 toggles it, any other sets
 * output_option), with the timer and attr of a forced value.
 */
public class connectionDetailRecord {
	public int tcd_id;
	public int dest_sensor_db_id;
	public int output_condition;
	public int output_option;
	public int output_timer;
	public int output_attr;

	/**
	 * tcd_id and dest_sensor_db_id are required, since getInt throws when either is missing. The
	 * other fields fall back to defaults.
	 */
	public void setJSONObj(JSONObject json) {
		tcd_id = json.getInt("tcd_id");
		dest_sensor_db_id = json.getInt("dest_sensor_db_id");
		output_condition = json.optInt("output_condition", 0);
		output_option = json.optInt("output_option", 0);
		// -2 means not given. setTriggerValue turns it into no end and attr 1.
		output_timer = json.optInt("output_timer", -2);
		output_attr = json.optInt("output_attr", -2);
	}

	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		json.put("tcd_id", tcd_id);
		json.put("dest_sensor_db_id", dest_sensor_db_id);
		json.put("output_condition", output_condition);
		json.put("output_option", output_option);
		json.put("output_timer", output_timer);
		json.put("output_attr", output_attr);
		return json;
	}
}
