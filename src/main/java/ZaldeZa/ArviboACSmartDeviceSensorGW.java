/*
 * Drives an AC unit through an IR blaster looked up by serial number in the server's device list.
 * Sensors attach themselves to their ArviboACSmartDeviceGW by sub type. A value write turns the
 * device's combined AC parameter string into an .ir file name, replays that file if it exists, and
 * otherwise starts a learn into it. In every case the new value is then recorded through
 * ChangeCurrentValue and the base class.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;

import devices.AllOne;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import main.SmartControlGW;

class ArviboACSmartDeviceSensorGW extends SmartDeviceSensorGW {

    public ArviboACSmartDeviceSensorGW(SmartControlServerBase _parent, AccountBase _account, SmartDeviceGW sd) {
        super(_parent, _account, sd);
    }

    @Override
    public void addSensorBySerialNo() {
        // Sub types 41, 42, 43 and 46 attach this sensor to the device's temp_sensor,
        // swing_sensor, fan_sensor or onoff_sensor slot, and any other sub type registers nothing;
        // the device must be an ArviboACSmartDeviceGW or the cast fails.
        if (sensor_sub_type == 41) {
            ((ArviboACSmartDeviceGW) device).temp_sensor = this;
            account.debug("[SENSOR] ac temperature found");
        } else if (sensor_sub_type == 42) {
            ((ArviboACSmartDeviceGW) device).swing_sensor = this;
            account.debug("[SENSOR] ac swing found");
        } else if (sensor_sub_type == 43) {
            ((ArviboACSmartDeviceGW) device).fan_sensor = this;
            account.debug("[SENSOR] ac fan found");
        } else if (sensor_sub_type == 46) {
            ((ArviboACSmartDeviceGW) device).onoff_sensor = this;
            account.debug("[SENSOR] ac onoff found");
        }
    }

    @Override
    public void toDevice_SetValue(int pos) {
        int currentValue = getOutputValue();
        // Input sensors (sensor_direction 0) never send. sensor_type 0 with select_type 1 sends
        // only when the value is 1, so that pair with value 0 skips the IR step but still records
        // the value below.
        if ((sensor_direction != 0) && (((sensor_type == 1) && (select_type == 1)) || ((sensor_type == 0) && (select_type == 0)) || ((sensor_type == 0) && (select_type == 1) && (currentValue == 1)))) {
            fparent.debug("[SENSOR:" + sensor_name + "(" + sensor_db_id + ")] toDevice_SetValue ");
            AllOne al = null;
            if (SmartControlGW.Server.ocw != null) {
                al = (AllOne) SmartControlGW.Server.ocw.client.getAllDevices().get(device.serial_no);
            }
            if (al != null) {
                fparent.debug("found orvibo device " + device.serial_no);
                try {
                    // The name is keyed on the device's full get_ac_parameter string, not on this
                    // sensor's value, so each distinct parameter string needs its own learned
                    // file.
                    String tempS = "./" + device.config_file + "_AC_" + ((ArviboACSmartDeviceGW) device).get_ac_parameter() + ".ir";
                    fparent.debug("file:" + tempS);
                    Path filePath = Paths.get(tempS);
                    if (Files.exists(filePath)) {
                        al.emit(filePath);
                    } else {
                        fparent.debug("[IR_LEARN] learn: " + ((ArviboACSmartDeviceGW) device).get_ac_parameter_info());
                        fparent.debug("[IR_LEARN] learn: " + tempS);
                        al.learn(filePath);
                    }
                } catch (Exception ex) {
                    fparent.warn("", ex);
                }
            } else {
                fparent.debug("not found orvibo. device " + device.serial_no);
            }
            fparent.debug("set " + device.serial_no + " " + device.config_file + " " + sensor_lib_name + " " + currentValue);
            fparent.debug(sensor_name + " done");
        }
        ChangeCurrentValue(currentValue, pos);
        super.toDevice_SetValue(pos);
    }

}
