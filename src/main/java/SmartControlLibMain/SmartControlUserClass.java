package SmartControlLibMain;

import org.json.JSONObject;

/**
 * One user of the account and the rights it has (tu_rules 0 means no restriction).
 */
public class SmartControlUserClass {
	public String tu_username = "";
	/** The hash code of the password, as text. */
	public String tu_password = "";
	public int tu_flag = 1;
	public int tu_rules = 0;
	public int tu_command = 1;
	public int tu_scene = 1;
	public int tu_add = 1;

	public void setJSONObj(JSONObject json) {
		// A missing key keeps the current value. A new user starts with flag 1 and every right set
		// to 1.
		tu_username = json.optString("tu_username", tu_username);
		tu_password = json.optString("tu_password", tu_password);
		tu_flag = json.optInt("tu_flag", tu_flag);
		tu_rules = json.optInt("tu_rules", tu_rules);
		tu_command = json.optInt("tu_command", tu_command);
		tu_scene = json.optInt("tu_scene", tu_scene);
		tu_add = json.optInt("tu_add", tu_add);
	}
}
