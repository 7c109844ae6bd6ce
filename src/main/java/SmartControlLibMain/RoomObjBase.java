/*
 * Holds one room's fields with JSON copy methods, and lets a room take its id from the account's
 * RoomMap.
 */
package SmartControlLibMain;

import org.json.JSONObject;

public class RoomObjBase {
	SmartControlServerBase fparent;
	AccountBase account;
	public int Room_db_id;
	public String RoomName = "";
	public String filename = "";
	public double tr_lat;
	public double tr_long;
	public int tr_type;

	public RoomObjBase(SmartControlServerBase fparent, AccountBase account) {
		this.fparent = fparent;
		this.account = account;
	}

	public void setJSONObj(JSONObject json) {
		Room_db_id = json.getInt("Room_db_id");
		RoomName = json.optString("RoomName", "");
		filename = json.optString("filename", "");
		tr_lat = json.optDouble("tr_lat", 0);
		tr_long = json.optDouble("tr_long", 0);
		tr_type = json.optInt("tr_type", 0);
	}

	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		json.put("Room_db_id", Room_db_id);
		json.put("RoomName", RoomName);
		json.put("filename", filename);
		json.put("tr_lat", tr_lat);
		json.put("tr_long", tr_long);
		json.put("tr_type", tr_type);
		return json;
	}

	public boolean newRecord() {
		// This only sets the id; the room is not added to RoomMap here.
		Room_db_id = AccountBase.nextId(account.RoomMap);
		return true;
	}

	public boolean updateDb() {
		// Returns true only when this exact object is the map entry for its id; the map is not
		// changed.
		return account.RoomMap.get(Room_db_id) == this;
	}

	public boolean deleteRecord() {
		return account.RoomMap.get(Room_db_id) == this;
	}
}
