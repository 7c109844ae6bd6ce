/*
 * Holds one rule as plain fields plus a list of detail records and copies it to and from JSON.
 * meets evaluates the rule's input test. getDetail finds a detail by tcd_id for the account's edit
 * and delete methods.
 */
package SmartControlLibMain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A rule of one scene: when its source sensor's new value meets input_condition, each detail sets
 * its sensor. The condition kind is in bits 6-8: 0 equal to input_option, 1 not equal, 2 greater,
 * 3 less, 4 from input_option to input_option2, 5 any change.
 */
public class ConnectionRecord {
	public int id;
	public int source_sensor_db_id;
	public int scene_db_id;
	public String tii_name = "";
	public int input_condition;
	public int input_option;
	public int input_option2;
	public List<connectionDetailRecord> conDetail = new ArrayList<connectionDetailRecord>();

	public void setJSONObj(JSONObject json) {
		// id, source_sensor_db_id and scene_db_id are required; getInt throws a JSONException when
		// any of them is missing.
		id = json.getInt("id");
		source_sensor_db_id = json.getInt("source_sensor_db_id");
		scene_db_id = json.getInt("scene_db_id");
		tii_name = json.optString("tii_name", "");
		input_condition = json.optInt("input_condition", 0);
		input_option = json.optInt("input_option", 0);
		input_option2 = json.optInt("input_option2", 0);
		JSONArray list = json.optJSONArray("conDetail", new JSONArray());
		// Details are added to whatever the list already holds.
		for (int i = 0; i < list.length(); i++) {
			connectionDetailRecord crd = new connectionDetailRecord();
			crd.setJSONObj(list.getJSONObject(i));
			conDetail.add(crd);
		}
	}

	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("source_sensor_db_id", source_sensor_db_id);
		json.put("scene_db_id", scene_db_id);
		json.put("tii_name", tii_name);
		json.put("input_condition", input_condition);
		json.put("input_option", input_option);
		json.put("input_option2", input_option2);
		JSONArray list = new JSONArray();
		for (connectionDetailRecord crd : conDetail)
			list.put(crd.getJSONObject());
		json.put("conDetail", list);
		return json;
	}

	public connectionDetailRecord getDetail(int tcd_id) {
		for (connectionDetailRecord crd : conDetail)
			if (crd.tcd_id == tcd_id)
				return crd;
		return null;
	}

	public boolean meets(int value, int lastValue) {
		// Only bits 6-8 of input_condition choose the test. For 0x80, (128 >> 6) & 7 = 2, so value
		// 25 against input_option 20 meets it. Kinds 6 and 7 never match.
		switch ((input_condition >> 6) & 7) {
		case 0:
			return value == input_option;
		case 1:
			return value != input_option;
		case 2:
			return value > input_option;
		case 3:
			return value < input_option;
		case 4:
			// Both ends are included: options 10 and 20 accept 10 and 20.
			return value >= input_option && value <= input_option2;
		case 5:
			return value != lastValue;
		default:
			return false;
		}
	}
}
