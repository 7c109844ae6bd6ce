/*
 * Models one gateway device: the sensor class for each of its sensors comes from the device's
 * libd_type first and its ti_type second. The device registers itself under an 8-byte MAC parsed
 * from its serial number. update_conencted pushes the device's ping and refresh deadlines forward
 * whenever it is heard from, and update_conenct_status marks it disconnected once the refresh
 * deadline has passed. Both state changes send every sensor's current output to the apps, together
 * with the new connected flag.
 */
package ZaldeZa;

import SmartControlLibMain.SmartControlServerBase;
import SmartControlLibMain.SmartDeviceBase;
import SmartControlLibMain.SmartDeviceSensorBase;
import SmartControlLibMain.Utils;

import java.nio.ByteBuffer;

import main.SmartControlGW;

/**
 * A device of the gateway: ZigBee addresses, connection state and the sensor classes it makes.
 */
public class SmartDeviceGW extends SmartDeviceBase {
	/**
	 * ti_type codes matched in CreateSmartDeviceSensor; any other code gets the plain
	 * ZigBeeSmartDeviceSensorGW.
	 */
	public static final int TI_SIREN = 20, TI_PIR = 21, TI_VIRTUAL_SCENE = 22, TI_SCENE = 23, TI_SPIN_CURTAIN = 30, TI_OPEN_CURTAIN = 31, TI_EXTERNAL = 40;

	public byte[] zigbee_mac_addr = new byte[8];
	/**
	 * Overwritten by refreshDevice in ZigbeePacket with the address carried in each frame from the
	 * device.
	 */
	public byte[] zigbee_dest_short_addr = new byte[2];

	public SmartDeviceGW(SmartControlServerBase fparent, String serial_no, AccountGW account) {
		super(fparent, serial_no, account);
	}

	@Override
	public SmartDeviceSensorBase CreateSmartDeviceSensor(int ti_type, int sensor_direction, int recordke, int sensor_type) {
		// libd_type 1 or 2 decides the class whatever ti_type is; for type 1 the static flag
		// SmartControlGW.OrviboIR picks between the two classes.
		if (libd_type == 1) {
			if (SmartControlGW.OrviboIR)
				return new ArviboSmartDeviceSensorGW(fparent, account, this);
			return new IcodeSmartDeviceSensorGW(fparent, account, this);
		}
		if (libd_type == 2)
			return new OnvifSmartDeviceSensorGW(fparent, account, this);
		switch (ti_type) {
		case TI_SIREN:
			return new SirenSmartDeviceSensorGW(fparent, account, this);
		case TI_PIR:
			return new OrviboPIRSmartDeviceSensorGW(fparent, account, this);
		case TI_VIRTUAL_SCENE:
			return new VirtualSceneSmartDeviceSensorGW(fparent, account, this);
		case TI_SCENE:
			return new SceneSmartDeviceSensorGW(fparent, account, this);
		case TI_SPIN_CURTAIN:
			return new SpinCurtainZigBeeSmartDeviceSensorGW(fparent, account, this);
		case TI_OPEN_CURTAIN:
			return new OpenCurtainZigBeeSmartDeviceSensorGW(fparent, account, this);
		case TI_EXTERNAL:
			return new ExternalSmartDeviceSensorGW(fparent, account, this);
		default:
			return new ZigBeeSmartDeviceSensorGW(fparent, account, this);
		}
	}

	/** A serial number of 16 hex digits is the device's 8-byte MAC, the key it is found under. */
	@Override
	public void addDeviceBySerialNo() {
		// Example: "00124b0001a2b3c4" gives the bytes 00 12 4b 00 01 a2 b3 c4. Any other length or
		// a non-hex character registers nothing. The map key wraps a clone, so later writes to
		// zigbee_mac_addr cannot change a key already stored.
		if (serial_no.matches("[0-9a-fA-F]{16}")) {
			for (int i = 0; i < 8; i++)
				zigbee_mac_addr[i] = (byte) Utils.ParseHex(serial_no.substring(i * 2, i * 2 + 2), 0);
			((AccountGW) account).SmartDeviceMapBySerial.put(ByteBuffer.wrap(zigbee_mac_addr.clone()), this);
		}
	}

	@Override
	public void removeDeviceBySerialNo() {
		AccountGW ac = (AccountGW) account;
		// Removal goes by value, because the keys are MAC buffers that this object need not still
		// hold.
		ac.SmartDeviceMapBySerial.values().remove(this);
		for (SmartDeviceSensorBase si : sensors)
			ac.SmartSensorMapBySerial.values().remove(si);
	}

	/** The device was heard from. */
	@Override
	public void update_conencted() {
		long now = System.currentTimeMillis();
		// last_ping and last_refresh are deadlines, not times of contact. With refresh_time 60, a
		// device silent for more than 60 s is marked disconnected.
		last_ping = now + ping_time * 1000L;
		last_refresh = now + refresh_time * 1000L;
		// The apps are told only on the change from not connected to connected, not on every
		// packet.
		if (connected != 1) {
			connected = 1;
			tellApps();
		}
	}

	/** A device not heard from within refresh_time counts as disconnected. */
	public void update_conenct_status() {
		// A last_refresh of 0 means no deadline has been set yet, so the device is left as it is.
		if (connected == 1 && last_refresh != 0 && System.currentTimeMillis() > last_refresh) {
			connected = 0;
			fparent.debug("[DEVICE] " + device_name + " disconnected");
			tellApps();
		}
	}

	private void tellApps() {
		// Each frame carries device.connected, which is how the apps learn the new state.
		for (SmartDeviceSensorBase si : sensors)
			((SmartDeviceSensorGW) si).toServer_SetValue(null, ((SmartDeviceSensorGW) si).getOutputValue(), 0);
	}

	/** Each sensor takes the current scene's settings. */
	public void refresh_scene(boolean sendFlag) {
		for (SmartDeviceSensorBase si : sensors)
			((SmartDeviceSensorGW) si).applyScene(sendFlag);
	}
}
