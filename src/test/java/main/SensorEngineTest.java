/*
 * Exercises the sensor value engine of the sample account: forced values, device reports, rules,
 * scene defaults, schedules, timers and counters, the GPIO siren and the curtain's steps. Each
 * test gets a new gateway and records the frames sent to apps through GW.appFrames, while frames
 * queued for the cloud are read from ServerQueue2. processSch is called with chosen times, so
 * timed behaviour is checked without waiting.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import SmartControlLibMain.SceneBase;
import SmartControlLibMain.Utils;

import ZaldeZa.SmartDeviceSensorGW;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The value engine as the sample account joins it. */
public class SensorEngineTest {
	SmartControlGW gw;
	List<byte[]> frames;

	@Before
	public void setUp() {
		gw = GW.load();
		frames = GW.appFrames(gw);
	}

	SmartDeviceSensorGW sensor(int id) {
		return (SmartDeviceSensorGW) gw.account.SmartSensorMap.get(id);
	}

	/** The last value frame (2) the apps got for a sensor, or -1. */
	int appValue(int sensor_db_id) {
		// Each app frame starts with 0x5A and two length bytes, so the command is byte 3, the
		// sensor id is the int at 4 and the value is the int at 8; the last match wins.
		int value = -1;
		for (byte[] f : frames)
			if (f[3] == 2 && Utils.copyBytesToInt(f, 4) == sensor_db_id)
				value = Utils.copyBytesToInt(f, 8);
		return value;
	}

	/**
	 * Today at that hour and minute, with the seconds and milliseconds taken from now.
	 */
	long at(int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		return cal.getTimeInMillis();
	}

	@Test
	public void forcedValueIsTheOutputAndAppsAreTold() {
		SmartDeviceSensorGW plug = sensor(1);
		// Cleared first, so the one frame polled below and the emptiness check after it cover only
		// this force.
		gw.ServerQueue2.clear();
		plug.fromServer_ForceSetValue(1, -2, -2);
		assertEquals(1, plug.getOutputValue());
		assertEquals(1, appValue(1));
		byte[] frame = gw.ServerQueue2.poll().data;
		assertEquals(0x04, frame[12]);
		assertEquals(6, frame[18]);
		assertEquals(1, frame[22]);
		assertTrue(gw.ServerQueue2.isEmpty());
	}

	@Test
	public void forcedValueWithTimerFallsBack() {
		SmartDeviceSensorGW plug = sensor(1);
		// With the arguments 1 and 30, the forced 1 still holds at +10 s and has fallen back to 0
		// by +31 s, and the apps are told 0.
		plug.fromServer_ForceSetValue(1, 1, 30);
		long now = System.currentTimeMillis();
		gw.account.processSch(now + 10000);
		assertEquals(1, plug.getOutputValue());
		gw.account.processSch(now + 31000);
		assertEquals(0, plug.getOutputValue());
		assertEquals(0, appValue(1));
	}

	@Test
	public void deviceReportOverridesForcedValueOnlyWhenItDiffers() {
		SmartDeviceSensorGW plug = sensor(1);
		plug.fromServer_ForceSetValue(1, 1, 60);
		// A report equal to the forced value keeps pin_force_value_attrb at 1; a different report
		// replaces the value and clears the attribute.
		plug.fromDevice_SetValue(1);
		assertEquals(1, plug.pin_force_value_attrb);
		plug.fromDevice_SetValue(0);
		assertEquals(0, plug.getOutputValue());
		assertEquals(0, plug.pin_force_value_attrb);
	}

	@Test
	public void ruleFiresOnMatchingValueOnly() {
		SmartDeviceSensorGW motion = sensor(2), plug = sensor(1);
		// Value 2 does not fire the rule, but 1 does; later the motion sensor goes 0 and then 1,
		// so a change happens while scene 2 is active.
		motion.fromDevice_SetValue(2);
		assertEquals(0, plug.getOutputValue());
		motion.fromDevice_SetValue(1);
		assertEquals(1, plug.getOutputValue());
		assertEquals(1, appValue(1));

		plug.fromServer_ForceSetValue(0, -2, -2);
		gw.account.doChangeScene(2, false);
		motion.fromDevice_SetValue(0);
		motion.fromDevice_SetValue(1);
		assertEquals("the rule belongs to scene 1", 0, plug.getOutputValue());
	}

	@Test
	public void sceneChangeAppliesTheSceneDefault() {
		SmartDeviceSensorGW plug = sensor(1);
		plug.fromServer_ForceSetValue(1, -2, -2);
		gw.account.doChangeScene(2, false);
		assertEquals(0, plug.getOutputValue());
		assertEquals(0, appValue(1));
		// The last app frame carries the scene id 2 as the int at byte 4.
		assertEquals(2, Utils.copyBytesToInt(frames.get(frames.size() - 1), 4));

		SceneBase copy = new SceneBase(gw, gw.account);
		copy.newRecord();
		gw.account.SceneMap.put(copy.scene_db_id, copy);
		gw.account.add_new_scene(copy);
		assertEquals(0, plug.sceneSetting.get(copy.scene_db_id)[SmartDeviceSensorGW.DEF_VALUE]);
	}

	@Test
	public void scheduleTaskAppliesAtItsTime() {
		SmartDeviceSensorGW plug = sensor(1);
		SceneBase scene = gw.account.SceneMap.get(1);
		// updateSceneObj adds timed settings for the plug to scene 1, and refresh_schedule loads
		// them for processSch. At 18:30 the plug turns to 1; a forced 0 still holds at 18:31, so
		// the task fires only once; at 23:05 the plug is back at 0.
		assertTrue(plug.updateSceneObj(scene, -2, 1, 0, -2, -2, -2, 1) > 0);
		plug.refresh_schedule();
		gw.account.processSch(at(18, 30));
		assertEquals(1, plug.getOutputValue());
		plug.fromServer_ForceSetValue(0, -2, -2);
		gw.account.processSch(at(18, 31));
		assertEquals("the task does not come again", 0, plug.getOutputValue());
		plug.fromServer_ForceSetValue(1, -2, -2);
		gw.account.processSch(at(23, 5));
		assertEquals(0, plug.getOutputValue());
		assertEquals(0, appValue(1));
	}

	@Test
	public void timerCounterSceneAndSirenHooks() {
		SmartDeviceSensorGW timer = sensor(11), elapsed = sensor(12), add = sensor(13), count = sensor(14), siren = sensor(3);
		timer.fromServer_ForceSetValue(1, -2, -2);
		// 12.3 s after the timer starts, the elapsed sensor reads 10, not 12; forcing the timer to
		// 0 resets it.
		gw.account.processSch(System.currentTimeMillis() + 12300);
		assertEquals(10, elapsed.getOutputValue());
		timer.fromServer_ForceSetValue(0, -2, -2);
		assertEquals(0, elapsed.getOutputValue());

		// Each 3 forced on sensor 13 is added to sensor 14 (3 + 3 = 6), and forcing 0 clears the
		// count.
		add.fromServer_ForceSetValue(3, -2, -2);
		add.fromServer_ForceSetValue(3, -2, -2);
		assertEquals(6, count.getOutputValue());
		add.fromServer_ForceSetValue(0, -2, -2);
		assertEquals(0, count.getOutputValue());

		sensor(4).fromDevice_SetValue(2);
		assertEquals("the scene selector's value 2 is the night scene", 2, gw.account.scene_db_id);
		sensor(15).fromServer_ForceSetValue(3, -2, -2);
		assertEquals(3, gw.account.scene_db_id);

		// The simulated pi4j platform is set before initGpio, so fpin3 works without GPIO
		// hardware; sensor 3 drives it.
		System.setProperty("pi4j.platform", "simulated");
		gw.initGpio();
		siren.fromServer_ForceSetValue(1, -2, -2);
		assertTrue(gw.fpin3.isHigh());
		siren.fromServer_ForceSetValue(0, -2, -2);
		assertFalse(gw.fpin3.isHigh());
	}

	@Test
	public void curtainStepsThroughItsCommands() {
		for (int i = 0; i < 3; i++)
			gw.account.processSch(System.currentTimeMillis() + 100000);
		gw.ServerQueue2.clear();
		sensor(5).fromServer_ForceSetValue(3, -2, -2);
		long now = System.currentTimeMillis();
		gw.account.processSch(now + 1000);
		gw.account.processSch(now + 21000);
		gw.account.processSch(now + 35000);
		int[] commands = new int[3];
		for (int i = 0; i < 3; i++)
			commands[i] = gw.ServerQueue2.poll().data[16];
		org.junit.Assert.assertArrayEquals(new int[] { 4, 3, 2 }, commands);
		assertTrue(gw.ServerQueue2.isEmpty());
	}
}
