/*
 * Sends a sensor value as an IR code through a network IR sensor looked up by serial number, using
 * one icode_ file per config file, sensor library name and value. A present file is emitted to the
 * sensor's IP and port, and a missing one is learned into that path. The value is recorded locally
 * either way.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import main.IcodeIRSensorRec;
import main.SmartControlGW;

class IcodeSmartDeviceSensorGW extends SmartDeviceSensorGW {

    public IcodeSmartDeviceSensorGW(SmartControlServerBase _parent, AccountBase _account, SmartDeviceGW sd) {
        super(_parent, _account, sd);
    }

    @Override
    public void toDevice_SetValue(int pos) {
        int currentValue = getOutputValue();
        // Input sensors never send. sensor_type 0 with select_type 1 sends only when the value is
        // 1, and any other combination records without sending.
        if ((sensor_direction != 0) && (((sensor_type == 1) && (select_type == 1)) || ((sensor_type == 0) && (select_type == 0)) || ((sensor_type == 0) && (select_type == 1) && (currentValue == 1)))) {
            fparent.debug("[SENSOR:" + sensor_name + "(" + sensor_db_id + ")] toDevice_SetValue ");
            IcodeIRSensorRec irSensor = SmartControlGW.Server.IcodeIRSensor.get(device.serial_no);
            if (irSensor != null) {
                fparent.debug("found icode device " + device.serial_no + " " + irSensor.ipAddress.getHostAddress());
                try {
                    // For example config_file hall, sensor_lib_name light and value 0 give
                    // ./icode_hall_light_0.ir.
                    String tempS = "./icode_" + device.config_file + "_" + sensor_lib_name + "_" + currentValue + ".ir";
                    fparent.debug("file:" + tempS);
                    Path filePath = Paths.get(tempS);
                    if (Files.exists(filePath)) {
                        fparent.debug("icode device emit");
                        SmartControlGW.Server.ocw.emit(irSensor.ipAddress, irSensor.port, filePath);
                    } else {
                        // The pending learn path lives on the shared record and is set before
                        // learn, so a second learn for the same sensor replaces it.
                        irSensor.learn_path = filePath;
                        fparent.debug("icode device learn");
                        SmartControlGW.Server.ocw.learn(irSensor.ipAddress, irSensor.port, filePath);
                    }
                } catch (Exception ex) {
                    fparent.warn("", ex);
                }
            } else {
                fparent.debug("not found icode device " + device.serial_no);
            }
            fparent.debug("set " + device.serial_no + " " + device.config_file + " " + sensor_lib_name + " " + currentValue);
            fparent.debug(sensor_name + " done");
        }
        ChangeCurrentValue(currentValue, pos);
        super.toDevice_SetValue(pos);
    }

}
