package SmartControlLibMain;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A schedule: tasks, each a time of day ("HH:mm"), the week days it runs on (bit 0 Sunday; 127
 * every day) and the value it sets.
 */
public class TimeTableBase {
	SmartControlServerBase fparent;
	AccountBase account;
	public int timetable_db_id;
	public String timetable_name = "";
	public String timetable_desc = "";
	public String timetable_filename = "";
	public int sensor_lib_db_id;
	public int timetable_flag;
	public String time_detail = "";
	/** The start of the task the schedule last gave, and its value. */
	public long last_datetime;
	public int last_action;
	/**
	 * Each task is {minutes since midnight, day mask, value}. For example, "07:30" is 450.
	 */
	List<int[]> tasks = new ArrayList<int[]>();

	public TimeTableBase(SmartControlServerBase fparent, AccountBase account) {
		this.fparent = fparent;
		this.account = account;
	}

	public void setJSONObj(JSONObject json) {
		timetable_db_id = json.getInt("timetable_db_id");
		timetable_name = json.optString("timetable_name", "");
		timetable_desc = json.optString("timetable_desc", "");
		timetable_filename = json.optString("timetable_filename", "");
		sensor_lib_db_id = json.optInt("sensor_lib_db_id", 0);
		timetable_flag = json.optInt("timetable_flag", 0);
		time_detail = json.optString("time_detail", "");
		JSONArray list = json.optJSONArray("tasks", new JSONArray());
		// Cleared first so reading again replaces the tasks instead of adding to them.
		tasks.clear();
		for (int i = 0; i < list.length(); i++) {
			JSONObject t = list.getJSONObject(i);
			// time and value are required. days defaults to 127, every day.
			tasks.add(new int[] { t.getInt("time"), t.optInt("days", 127), t.getInt("value") });
		}
	}

	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		json.put("timetable_db_id", timetable_db_id);
		json.put("timetable_name", timetable_name);
		json.put("timetable_desc", timetable_desc);
		json.put("timetable_filename", timetable_filename);
		json.put("sensor_lib_db_id", sensor_lib_db_id);
		json.put("timetable_flag", timetable_flag);
		json.put("time_detail", time_detail);
		JSONArray list = new JSONArray();
		for (int[] t : tasks)
			list.put(new JSONObject().put("time", t[0]).put("days", t[1]).put("value", t[2]));
		json.put("tasks", list);
		return json;
	}

	public boolean newRecord() {
		timetable_db_id = AccountBase.nextId(account.timetable);
		return true;
	}

	public boolean updateDb() {
		return account.timetable.get(timetable_db_id) == this;
	}

	/** Sensors that followed this schedule stop following it. */
	public boolean deleteRecord() {
		// Only the schedule flag is cleared: SCH_SELECT keeps the old id. The schedule itself is
		// not removed from the map.
		for (SmartDeviceSensorBase si : account.SmartSensorMap.values())
			for (int[] setting : si.sceneSetting.values())
				if (setting[SmartDeviceSensorBase.SCH_SELECT] == timetable_db_id)
					setting[SmartDeviceSensorBase.SCH_FLAG] = 0;
		return true;
	}

	/** Adds a task (index past the end) or replaces the one at index; task_time, task_days, task_value. */
	public boolean SaveTaskSchedule(Map<String, String> params, int index) {
		String time = params.get("task_time");
		int value = Utils.ParseInt(params.get("task_value"));
		// A value of -2 is refused. Only the time's shape is checked, not its range: "25:70"
		// passes and gives 1570.
		if (time == null || !time.matches("\\d{1,2}:\\d{2}") || value == -2)
			return false;
		String[] hm = time.split(":");
		// For example, "7:05" gives 7 * 60 + 5 = 425.
		int[] task = { Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]), Utils.ParseInt(params.get("task_days"), 127), value };
		// Any index out of range, including a negative one, appends.
		if (index >= 0 && index < tasks.size())
			tasks.set(index, task);
		else
			tasks.add(task);
		account.updateVersion();
		return true;
	}

	public boolean deleteRecordIndex(int index) {
		if (index < 0 || index >= tasks.size())
			return false;
		// Later tasks move down one index.
		tasks.remove(index);
		account.updateVersion();
		return true;
	}

	/**
	 * The task in force at current_time: the one that started last within the past week. Sets
	 * last_datetime and last_action; false when the schedule has no task.
	 */
	public boolean getAction(long current_time) {
		Calendar cal = Calendar.getInstance();
		// 0 means no task found.
		long best = 0;
		for (int[] t : tasks) {
			// Today plus seven days back, so a weekly task whose time today is still ahead is
			// found from a week ago.
			for (int back = 0; back < 8; back++) {
				// Reset every pass because add and set change the calendar.
				cal.setTimeInMillis(current_time);
				cal.add(Calendar.DAY_OF_MONTH, -back);
				cal.set(Calendar.HOUR_OF_DAY, t[0] / 60);
				cal.set(Calendar.MINUTE, t[0] % 60);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				long start = cal.getTimeInMillis();
				// DAY_OF_WEEK is 1 for Sunday, so Sunday is bit 0 and Saturday bit 6. For example,
				// a Monday tests mask & 2.
				if (start <= current_time && (t[1] & (1 << (cal.get(Calendar.DAY_OF_WEEK) - 1))) != 0) {
					// Strictly greater, so when two tasks start at the same moment the earlier one
					// in the list wins.
					if (start > best) {
						best = start;
						last_action = t[2];
					}
					// The first matching day is this task's latest start; older days cannot beat
					// it.
					break;
				}
			}
		}
		last_datetime = best;
		// No match, including when every mask is 0, leaves last_action unchanged and sets
		// last_datetime to 0.
		return best != 0;
	}
}
