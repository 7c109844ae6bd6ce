/*
 * Holds one account's whole model in id-keyed maps and moves it to and from a single JSON object.
 * setJSONObj builds each device through the subclass's CreateSmartDevice and each sensor through
 * its device, then loads scenes, rooms, rules and schedules, and only then registers serial
 * numbers and starts sensors. The editing methods change the maps in place and end with
 * updateVersion, which raises both version counters. New ids come from nextId.
 */
package SmartControlLibMain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account: its devices and sensors, scenes, rooms, rules and schedules, read from and written
 * to one JSON object.
 */
public abstract class AccountBase {
	public SmartControlServerBase fparent;
	public int ta_account_id;
	public String ta_name = "";
	public String serial_no = "";
	public int account_viewVersion;
	public int account_gwVersion;
	public int scene_db_id = -1;
	public String scane_name = "";
	public SceneBase currentScene;
	/**
	 * Each map is keyed by the record's own db id, so a second record with an id already present
	 * replaces the first.
	 */
	public ConcurrentHashMap<Integer, SmartDeviceBase> SmartDeviceMap = new ConcurrentHashMap<Integer, SmartDeviceBase>();
	public ConcurrentHashMap<Integer, SmartDeviceSensorBase> SmartSensorMap = new ConcurrentHashMap<Integer, SmartDeviceSensorBase>();
	public ConcurrentHashMap<Integer, SceneBase> SceneMap = new ConcurrentHashMap<Integer, SceneBase>();
	public ConcurrentHashMap<Integer, RoomObjBase> RoomMap = new ConcurrentHashMap<Integer, RoomObjBase>();
	public ConcurrentHashMap<Integer, ConnectionRecord> SmartConnRecMap = new ConcurrentHashMap<Integer, ConnectionRecord>();
	public ConcurrentHashMap<Integer, TimeTableBase> timetable = new ConcurrentHashMap<Integer, TimeTableBase>();

	public AccountBase(SmartControlServerBase fparent) {
		this.fparent = fparent;
	}

	public abstract SmartDeviceBase CreateSmartDevice(int device_type);

	public void debug(String message) {
		fparent.debug(message);
	}

	public void warn(String message, Exception ex) {
		fparent.warn(message, ex);
	}

	/**
	 * Returns one past the largest key and never less than 1: keys {1, 4, 2} give 5, and an empty
	 * map gives 1. The map is not changed, so two callers that ask before either inserts get the
	 * same id.
	 */
	public static int nextId(Map<Integer, ?> map) {
		int id = 0;
		for (Integer key : map.keySet())
			id = Math.max(id, key);
		return id + 1;
	}

	/** Reads the "account" object; each sensor's start() runs once all of it is there. */
	public void setJSONObj(JSONObject json) {
		// A missing account id makes getInt throw a JSONException; every other field falls back to
		// a default.
		ta_account_id = json.getInt("ta_account_id");
		ta_name = json.optString("ta_name", "");
		serial_no = json.optString("serial_no", "");
		scene_db_id = json.optInt("scene_db_id", -1);
		account_viewVersion = json.optInt("view_version", 0);
		account_gwVersion = json.optInt("gw_version", 0);
		JSONArray list = json.optJSONArray("devices", new JSONArray());
		for (int i = 0; i < list.length(); i++) {
			JSONObject dj = list.getJSONObject(i);
			SmartDeviceBase sd = CreateSmartDevice(dj.optInt("device_type", 0));
			sd.setJSONObj(dj);
			SmartDeviceMap.put(sd.device_db_id, sd);
			JSONArray sensors = dj.optJSONArray("sensors", new JSONArray());
			for (int k = 0; k < sensors.length(); k++) {
				JSONObject sj = sensors.getJSONObject(k);
				// k, the sensor's position in the device's list, is passed to the factory along
				// with the type fields read from the sensor entry.
				SmartDeviceSensorBase si = sd.CreateSmartDeviceSensor(sj.optInt("ti_type", 0), sj.optInt("sensor_direction", 0), k, sj.optInt("sensor_type", 0));
				si.setJSONObj(sj);
				addSensor(si);
			}
		}
		list = json.optJSONArray("scenes", new JSONArray());
		for (int i = 0; i < list.length(); i++) {
			SceneBase so = new SceneBase(fparent, this);
			so.setJSONObj(list.getJSONObject(i));
			SceneMap.put(so.scene_db_id, so);
		}
		list = json.optJSONArray("rooms", new JSONArray());
		for (int i = 0; i < list.length(); i++) {
			RoomObjBase ro = new RoomObjBase(fparent, this);
			ro.setJSONObj(list.getJSONObject(i));
			RoomMap.put(ro.Room_db_id, ro);
		}
		list = json.optJSONArray("connections", new JSONArray());
		for (int i = 0; i < list.length(); i++) {
			ConnectionRecord cr = new ConnectionRecord();
			cr.setJSONObj(list.getJSONObject(i));
			SmartConnRecMap.put(cr.id, cr);
		}
		list = json.optJSONArray("timetables", new JSONArray());
		for (int i = 0; i < list.length(); i++) {
			TimeTableBase tt = new TimeTableBase(fparent, this);
			tt.setJSONObj(list.getJSONObject(i));
			timetable.put(tt.timetable_db_id, tt);
		}
		// Devices register before sensors, and both register before any sensor starts; these three
		// loops keep that order.
		for (SmartDeviceBase sd : SmartDeviceMap.values())
			sd.addDeviceBySerialNo();
		for (SmartDeviceSensorBase si : SmartSensorMap.values())
			si.addSensorBySerialNo();
		for (SmartDeviceSensorBase si : SmartSensorMap.values())
			si.start();
	}

	/** A sensor joins its device and the account. */
	public void addSensor(SmartDeviceSensorBase si) {
		// si.device must not be null. A sensor whose id is already in SmartSensorMap replaces the
		// old entry there, while the device list keeps both objects.
		si.device.sensors.add(si);
		SmartSensorMap.put(si.sensor_db_id, si);
	}

	public JSONObject getJSONObject() {
		return getJSONObject(null);
	}

	/** The account as a user sees it (the file keeps it whole, with no user). */
	public JSONObject getJSONObject(SmartControlUserClass uo) {
		JSONObject json = new JSONObject();
		json.put("ta_account_id", ta_account_id);
		json.put("ta_name", ta_name);
		json.put("serial_no", serial_no);
		json.put("scene_db_id", scene_db_id);
		json.put("view_version", account_viewVersion);
		json.put("gw_version", account_gwVersion);
		if (uo != null)
			json.put("tu_username", uo.tu_username);
		JSONArray list = new JSONArray();
		// Sensors have no list at the account level; each device entry carries its own sensors.
		// Entry order follows map iteration, not load order.
		for (SmartDeviceBase sd : SmartDeviceMap.values())
			list.put(sd.getJSONObject());
		json.put("devices", list);
		list = new JSONArray();
		for (SceneBase so : SceneMap.values())
			list.put(so.getJSONObject());
		json.put("scenes", list);
		list = new JSONArray();
		for (RoomObjBase ro : RoomMap.values())
			list.put(ro.getJSONObject());
		json.put("rooms", list);
		list = new JSONArray();
		for (ConnectionRecord cr : SmartConnRecMap.values())
			list.put(cr.getJSONObject());
		json.put("connections", list);
		list = new JSONArray();
		for (TimeTableBase tt : timetable.values())
			list.put(tt.getJSONObject());
		json.put("timetables", list);
		return json;
	}

	/** The structure changed: a new version, and the account file is written again. */
	public void updateVersion() {
		account_gwVersion++;
		updatePageVersion();
	}

	public void updatePageVersion() {
		account_viewVersion++;
	}

	/** A new rule (id -2) with its first detail, or one more detail of rule id. */
	public boolean AddLink(int dest_sensor_db_id, int source_sensor_db_id, String tii_name, int input_condition, int output_condition, int input_option, int input_option2, int output_option, int output_timer, int output_attr, int scene_db_id, int id, JSONObject jsond) {
		ConnectionRecord cr;
		// A new rule takes its input fields from the arguments. An existing rule keeps its input
		// fields, and only a detail can be added to it.
		if (id == -2) {
			cr = new ConnectionRecord();
			// The new rule is stored only at the put below, so returning false for a missing
			// destination sensor stores nothing.
			cr.id = nextId(SmartConnRecMap);
			cr.source_sensor_db_id = source_sensor_db_id;
			cr.scene_db_id = scene_db_id;
			cr.tii_name = tii_name == null ? "" : tii_name;
			cr.input_condition = input_condition;
			cr.input_option = input_option;
			cr.input_option2 = input_option2;
		} else {
			cr = SmartConnRecMap.get(id);
			if (cr == null)
				return false;
		}
		// An output_condition of -2 adds no detail, so a new rule can be stored with an empty
		// detail list.
		if (output_condition != -2) {
			if (!SmartSensorMap.containsKey(dest_sensor_db_id))
				return false;
			connectionDetailRecord crd = new connectionDetailRecord();
			// tcd_id becomes one past the larger of the fresh record's value and every existing
			// detail's value. Details 1 and 3 give 4 when the fresh record starts lower.
			for (connectionDetailRecord d : cr.conDetail)
				crd.tcd_id = Math.max(crd.tcd_id, d.tcd_id);
			crd.tcd_id++;
			crd.dest_sensor_db_id = dest_sensor_db_id;
			crd.output_condition = output_condition;
			crd.output_option = output_option;
			crd.output_timer = output_timer;
			crd.output_attr = output_attr;
			cr.conDetail.add(crd);
			// jsond must not be null. It receives tcd_id only when a detail was added, and id on
			// every successful call.
			jsond.put("tcd_id", crd.tcd_id);
		}
		SmartConnRecMap.put(cr.id, cr);
		jsond.put("id", cr.id);
		updateVersion();
		return true;
	}

	/** mode 1 changes the condition, 2 the detail, -2 both. */
	public boolean UpdateLink(int id, int tcd_id, ConnectionRecord conRec, connectionDetailRecord crd, String tii_name, int input_condition, int output_condition, int input_option, int input_option2, int output_option, int output_timer, int output_attr, int source_device_db_id, int dest_device_db_id, int mode) {
		// Modes 1 and -2 need a non-null conRec. In mode -2 with a null crd, the condition fields
		// are already written when false is returned, and the version is not raised.
		if (mode == -2 || mode == 1) {
			conRec.tii_name = tii_name == null ? "" : tii_name;
			conRec.input_condition = input_condition;
			conRec.input_option = input_option;
			conRec.input_option2 = input_option2;
		}
		if (mode == -2 || mode == 2) {
			if (crd == null)
				return false;
			crd.output_condition = output_condition;
			crd.output_option = output_option;
			crd.output_timer = output_timer;
			crd.output_attr = output_attr;
		}
		updateVersion();
		return true;
	}

	/** Deletes one detail of rule id, or the whole rule (tcd_id -2, or its last detail). */
	public boolean deleteLink(int id, int tcd_id, int detail_count, int source_sensor_db_id, int scene_db_id) {
		ConnectionRecord cr = SmartConnRecMap.get(id);
		if (cr == null)
			return false;
		// detail_count comes from the caller, not from cr.conDetail. If tcd_id names no detail,
		// getDetail returns null and remove finds nothing, so the method returns false.
		if (tcd_id == -2 || (detail_count <= 1 && cr.getDetail(tcd_id) != null)) {
			SmartConnRecMap.remove(id);
		} else if (!cr.conDetail.remove(cr.getDetail(tcd_id))) {
			return false;
		}
		updateVersion();
		return true;
	}

	public boolean AddSensorToRoom(AccountBase account, int room_db_id, SmartDeviceBase sd, int td_x, int td_y) {
		// This only checks the room and stores nothing. Room 0, meaning no room, or an id present
		// in the given account's RoomMap returns true.
		return room_db_id == 0 || account.RoomMap.containsKey(room_db_id);
	}

	/** A device that points at a room no longer there is put in no room. */
	public void arrangeRoom() {
		for (SmartDeviceBase sd : SmartDeviceMap.values())
			if (sd.id_room != 0 && !RoomMap.containsKey(sd.id_room))
				sd.id_room = 0;
	}

	/** Deletes a device with its sensors and the rules that use them. */
	public boolean DeleteObj(AccountBase account, int device_db_id) {
		// The device is removed first, so a second call with the same id returns false at once.
		SmartDeviceBase sd = account.SmartDeviceMap.remove(device_db_id);
		if (sd == null)
			return false;
		sd.removeDeviceBySerialNo();
		for (SmartDeviceSensorBase si : sd.sensors) {
			account.SmartSensorMap.remove(si.sensor_db_id);
			for (ConnectionRecord cr : account.SmartConnRecMap.values()) {
				boolean removed = cr.conDetail.removeIf(d -> d.dest_sensor_db_id == si.sensor_db_id);
				// Take a rule that targets sensors 5 and 7. Deleting sensor 5 leaves the detail
				// for 7, and the rule goes once 7 is deleted too. A rule that had no details
				// before stays unless the sensor is its source.
				if (cr.source_sensor_db_id == si.sensor_db_id || (removed && cr.conDetail.isEmpty()))
					account.SmartConnRecMap.remove(cr.id);
			}
		}
		account.updateVersion();
		return true;
	}

	/** A new scene starts with each sensor's settings of the current scene. */
	public void add_new_scene(SceneBase so) {
		for (SmartDeviceSensorBase si : SmartSensorMap.values()) {
			// Settings are copied from the current scene id. A sensor with no setting there gets
			// none for the new scene. so.scene_db_id must already be set.
			int[] setting = si.sceneSetting.get(scene_db_id);
			if (setting != null)
				si.sceneSetting.put(so.scene_db_id, setting.clone());
		}
	}
}
