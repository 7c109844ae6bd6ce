/*
 * Holds one scene's id, name and file name with JSON copy methods, and removes what depends on the
 * scene when it is deleted.
 */
package SmartControlLibMain;

import org.json.JSONObject;

public class SceneBase {
	SmartControlServerBase fparent;
	AccountBase account;
	public int scene_db_id;
	public String scene_name = "";
	public String scene_filename = "";

	public SceneBase(SmartControlServerBase fparent, AccountBase account) {
		this.fparent = fparent;
		this.account = account;
	}

	public void setJSONObj(JSONObject json) {
		scene_db_id = json.getInt("scene_db_id");
		scene_name = json.optString("scene_name", "");
		scene_filename = json.optString("scene_filename", "");
	}

	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		json.put("scene_db_id", scene_db_id);
		json.put("scene_name", scene_name);
		json.put("scene_filename", scene_filename);
		return json;
	}

	public boolean newRecord() {
		// This only sets the id from SceneMap; the scene is not stored there.
		scene_db_id = AccountBase.nextId(account.SceneMap);
		return true;
	}

	/** Takes the scene's rules and its sensors' settings with it. */
	public boolean deleteRecord() {
		// removeIf on the values view removes the matching rules from the map itself. SceneMap
		// keeps the scene.
		account.SmartConnRecMap.values().removeIf(c -> c.scene_db_id == scene_db_id);
		for (SmartDeviceSensorBase si : account.SmartSensorMap.values())
			si.sceneSetting.remove(scene_db_id);
		return true;
	}
}
