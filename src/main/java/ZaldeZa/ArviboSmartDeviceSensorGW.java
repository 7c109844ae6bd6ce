/*
 * Sends a sensor value as an IR code through a blaster looked up by serial number in the server's
 * device list, using one .ir file per config file, sensor library name and value. An existing file
 * is replayed, while a missing one puts the blaster into learn mode aimed at that path. The value
 * is recorded locally either way.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;

import devices.AllOne;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import main.SmartControlGW;

class ArviboSmartDeviceSensorGW extends SmartDeviceSensorGW {

    public ArviboSmartDeviceSensorGW(SmartControlServerBase _parent, AccountBase _account, SmartDeviceGW sd) {
        super(_parent, _account, sd);
    }

    @Override
    public void toDevice_SetValue(int pos) {
        int currentValue = getOutputValue();
        // Input sensors (sensor_direction 0) never send. sensor_type 0 with select_type 1 sends
        // only for value 1, so switching such a sensor to 0 just records the value.
        if ((sensor_direction != 0) && (((sensor_type == 1) && (select_type == 1)) || ((sensor_type == 0) && (select_type == 0)) || ((sensor_type == 0) && (select_type == 1) && (currentValue == 1)))) {
            fparent.debug("[SENSOR:" + sensor_name + "(" + sensor_db_id + ")] toDevice_SetValue ");
            AllOne al = null;
            if (SmartControlGW.Server.ocw != null) {
                al = (AllOne) SmartControlGW.Server.ocw.client.getAllDevices().get(device.serial_no);
            }
            if (al != null) {
                fparent.debug("found orvibo. device " + device.serial_no);
                try {
                    // For example config_file tv, sensor_lib_name power and value 1 give
                    // ./tv_power_1.ir, resolved against the working directory.
                    String tempS = "./" + device.config_file + "_" + sensor_lib_name + "_" + currentValue + ".ir";
                    fparent.debug("file:" + tempS);
                    Path filePath = Paths.get(tempS);
                    if (Files.exists(filePath)) {
                        al.emit(filePath);
                    } else {
                        al.learn(filePath);
                    }
                } catch (Exception ex) {
                    // Failures in emit or learn are only logged, so the value is still recorded
                    // below.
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
