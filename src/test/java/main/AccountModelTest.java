/*
 * Runs structural HTTP commands against a freshly loaded gateway, then restarts it with GW.restart
 * and checks that each change was saved and reloaded. The tests cover rooms, devices, scenes,
 * sensor settings, connections and schedules; a last test checks the error code each command
 * returns for an id that does not exist. Every command carries the account_pass that setUp
 * obtained by logging in.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import SmartControlLibMain.ConnectionRecord;
import SmartControlLibMain.TimeTableBase;

import ZaldeZa.AccountGW;
import ZaldeZa.SmartDeviceSensorGW;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

/** The structural commands change the account, and the change is there after a restart. */
public class AccountModelTest {
	SmartControlGW gw;
	String pass;

	@Before
	public void setUp() throws Exception {
		// Each test starts from a newly loaded gateway and a fresh session.
		gw = GW.load();
		pass = GW.login("admin", "admin123");
	}

	JSONObject cmd(String query) throws Exception {
		// The query is sent with the current session's account_pass appended.
		return GW.http(query + "&account_pass=" + pass);
	}

	@Test
	public void accountFileLoadsAndSavesBackEqual() {
		String before = gw.account.getJSONObject().toString();
		// This bumps the version fields, which is why the JSON comparison below strips
		// view_version and gw_version before comparing.
		gw.account.updatePageVersion();
		((SmartDeviceSensorGW) gw.account.SmartSensorMap.get(1)).fromServer_ForceSetValue(1, -2, 600);
		gw.account.save_to_file();
		AccountGW reloaded = GW.restart().account;
		assertEquals("the saved values come back", 1, ((SmartDeviceSensorGW) reloaded.SmartSensorMap.get(1)).getOutputValue());
		// Apart from the version numbers, the account must reload as exactly the same JSON it was
		// saved as.
		assertEquals(before.replaceAll("\"(view|gw)_version\":\\d+", ""), reloaded.getJSONObject().toString().replaceAll("\"(view|gw)_version\":\\d+", ""));
		// The sample account holds 13 devices, so the device added in roomsAndDevices gets id 14.
		assertEquals(13, reloaded.SmartDeviceMap.size());
		assertEquals(gw.account.DeviceGroupType.size(), reloaded.DeviceGroupType.size());
	}

	@Test
	public void roomsAndDevices() throws Exception {
		assertEquals("1", cmd("command=add_room&RoomName=Kitchen&filename=k.png").getString("result"));
		assertEquals("1", cmd("command=update_room&room_db_id=2&RoomName=Cellar&filename=c.png").getString("result"));
		assertEquals("1", cmd("command=update_device_room&device_db_id=1&room_db_id=2&td_x=5&td_y=6").getString("result"));
		// Adds a device from template 1 with a serial, a name and room 2; after the restart it
		// shows up as device 14.
		assertEquals("1", cmd("command=add_device&new_device_db_id=1&wizard_device_serial=00124b00010203ff&wizard_device_name=Lamp&wizard_dev_room_id=2").getString("result"));
		assertEquals("1", cmd("command=update_device&device_db_id=2&device_name=Hall&device_desc=PIR").getString("result"));
		assertEquals("1", cmd("command=delete_device&device_db_id=2").getString("result"));

		AccountGW ac = GW.restart().account;
		assertEquals("Cellar", ac.RoomMap.get(2).RoomName);
		assertEquals(2, ac.SmartDeviceMap.get(1).id_room);
		assertEquals(6, ac.SmartDeviceMap.get(1).td_y);
		assertEquals("Lamp", ac.SmartDeviceMap.get(14).device_name);
		assertEquals(23, ac.SmartDeviceMap.get(14).sensors.get(0).sensor_db_id);
		assertNotNull(ac.SmartDeviceMapBySerial.get(java.nio.ByteBuffer.wrap(((ZaldeZa.SmartDeviceGW) ac.SmartDeviceMap.get(14)).zigbee_mac_addr)));
		// Deleting device 2 must also remove its sensor 2 and the one connection rule, which left
		// SmartConnRecMap empty.
		assertNull("the device's sensor and its rule went with it", ac.SmartSensorMap.get(2));
		assertTrue(ac.SmartConnRecMap.isEmpty());

		// A new login is made after the restart, and later commands carry this new pass.
		pass = GW.login("admin", "admin123");
		assertEquals("1", cmd("command=delete_room&room_db_id=2").getString("result"));
		assertEquals(0, GW.restart().account.SmartDeviceMap.get(1).id_room);
	}

	@Test
	public void scenesAndSensorSettings() throws Exception {
		assertEquals("1", cmd("command=update_sensor&sensor_db_id=1&sensor_name=Lamp&sensor_desc=desk&input_type=2&Input_param_1=7").getString("result"));
		assertEquals("1", cmd("command=update_sensor_scene&sensor_db_id=1&scene_db_id=3&rules=0&pin_def_value_attr=1&pin_def_value=1&pin_def_value_timer=0").getString("result"));
		assertEquals("1", cmd("command=add_scene&scene_name=away&filename=a.png").getString("result"));
		assertEquals("1", cmd("command=delete_scene&scene_db_id=4").getString("result"));

		AccountGW ac = GW.restart().account;
		SmartDeviceSensorGW plug = (SmartDeviceSensorGW) ac.SmartSensorMap.get(1);
		assertEquals("Lamp", plug.sensor_name);
		// Input_param_1 is stored as the first entry of sensor_sub_type2_param.
		assertEquals(7, plug.sensor_sub_type2_param[0]);
		assertEquals(0, plug.sceneSetting.get(3)[SmartDeviceSensorGW.RULES]);
		assertEquals(1, plug.sceneSetting.get(3)[SmartDeviceSensorGW.DEF_VALUE]);
		// The new scene gets id 5, and scene 4 is removed by the delete_scene above.
		assertEquals("away", ac.SceneMap.get(5).scene_name);
		assertNull(ac.SceneMap.get(4));
	}

	@Test
	public void connectionsAndSchedules() throws Exception {
		JSONObject added = cmd("command=add_connection&sensor_db_id=4&ref_sensor_db_id=3&connection_data=2&tii_name=alarm&connection_input_option=3&output_type=0&connection_output_option=on&connection_output_timer=30&connection_output_attr=1");
		assertEquals("1", added.getString("result"));
		int id = added.getInt("id");
		// A second add_connection that names an existing id adds a second detail to that
		// connection, hence the two entries checked below.
		assertEquals("1", cmd("command=add_connection&id=" + id + "&sensor_db_id=4&ref_sensor_db_id=1&output_type=1&connection_output_option=0&connection_output_timer=0&connection_output_attr=1").getString("result"));
		// mode 2 ends up in bits 6 to 8 of input_condition, which the assert reads back with the
		// shift by 6 and the mask 7.
		assertEquals("1", cmd("command=update_connection&id=" + id + "&mode=2&tcd_id=1&output_type=0&connection_output_option=off").getString("result"));
		assertEquals("1", cmd("command=delete_connection&id=1&tcd_id=-2").getString("result"));
		assertEquals("1", cmd("command=add_schedule&sch_name=Morning&sch_desc=d&sch_filename=f&sensor_lib_db_id=1").getString("result"));
		assertEquals("1", cmd("command=update_schedule&sch_db_id=1&sch_name=Night&sch_desc=d&sch_filename=f&sensor_lib_db_id=1").getString("result"));
		// sch_db_idx -1 appends a task to schedule 2; 07:15 is stored as minute 435 (7 × 60 + 15).
		assertEquals("1", cmd("command=add_task_schedule&sch_db_id=2&sch_db_idx=-1&task_time=07:15&task_value=1").getString("result"));
		assertEquals("1", cmd("command=delete_task_schedule&sch_db_id=1&sch_db_idx=0").getString("result"));

		AccountGW ac = GW.restart().account;
		ConnectionRecord cr = ac.SmartConnRecMap.get(id);
		assertNull(ac.SmartConnRecMap.get(1));
		assertEquals(2, cr.conDetail.size());
		assertEquals(2, (cr.input_condition >> 6) & 7);
		assertEquals(3, cr.input_option);
		assertEquals(0, cr.getDetail(1).output_option);
		assertEquals(1, cr.getDetail(2).output_condition);
		TimeTableBase tt = ac.timetable.get(2);
		assertEquals("Morning", tt.timetable_name);
		assertTrue(tt.getJSONObject().toString().contains("\"time\":435"));
		assertEquals("Night", ac.timetable.get(1).timetable_name);
		// After its first task is deleted, schedule 1 must no longer hold minute 1080 (18 × 60).
		assertFalse(ac.timetable.get(1).getJSONObject().toString().contains("\"time\":1080"));
	}

	@Test
	public void unknownIdsAreRefused() throws Exception {
		// Each command reports its own code for an unknown id, for example "2" for rooms and
		// scenes, "3" for sensors and "20" for update_connection.
		assertEquals("2", cmd("command=update_room&room_db_id=99&RoomName=x").getString("error"));
		assertEquals("2", cmd("command=delete_scene&scene_db_id=99").getString("error"));
		assertEquals("1", cmd("command=delete_device&device_db_id=99").getString("error"));
		assertEquals("1", cmd("command=update_device&device_db_id=99&device_name=x").getString("error"));
		assertEquals("3", cmd("command=update_sensor&sensor_db_id=99").getString("error"));
		assertEquals("4", cmd("command=update_sensor_scene&sensor_db_id=1&scene_db_id=99&rules=1").getString("error"));
		assertEquals("20", cmd("command=update_connection&id=99&mode=1").getString("error"));
		assertEquals("2", cmd("command=delete_connection&id=99").getString("error"));
		assertEquals("1", cmd("command=update_schedule&sch_db_id=99").getString("error"));
		assertEquals("1", cmd("command=add_device&new_device_db_id=99").getString("error"));
	}
}
