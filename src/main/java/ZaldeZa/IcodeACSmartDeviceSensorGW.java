/*
 * Sends AC settings as IR codes through a network IR sensor record looked up by serial number,
 * addressed by IP and port through the server's ocw channel. Sensors attach to their
 * ArviboACSmartDeviceGW by sub type. Each write picks an icode_-prefixed .ir file from the
 * device's AC parameter string, emits it when present and otherwise starts a learn that targets
 * it. The value is recorded afterwards whether or not anything was sent.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import main.IcodeIRSensorRec;
import main.SmartControlGW;

class IcodeACSmartDeviceSensorGW extends SmartDeviceSensorGW {

    public IcodeACSmartDeviceSensorGW(SmartControlServerBase fparent, AccountBase account, SmartDeviceGW sd) {
        super(fparent, account, sd);
    }

    @Override
    public void addSensorBySerialNo() {
        // Sub types 41, 42, 43 and 46 fill the device's temp, swing, fan and on/off slots, and
        // other sub types are ignored; the device has to be an ArviboACSmartDeviceGW for the cast
        // to succeed.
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
        // Input sensors never send. sensor_type 0 with select_type 1 sends only for value 1, so
        // turning such a sensor to 0 only records it.
        if ((sensor_direction != 0) && (((sensor_type == 1) && (select_type == 1)) || ((sensor_type == 0) && (select_type == 0)) || ((sensor_type == 0) && (select_type == 1) && (currentValue == 1)))) {
            fparent.debug("[SENSOR:" + sensor_name + "(" + sensor_db_id + ")] toDevice_SetValue ");
            IcodeIRSensorRec irSensor = SmartControlGW.Server.IcodeIRSensor.get(device.serial_no);
            if (irSensor != null) {
                fparent.debug("found icode device " + device.serial_no + " " + irSensor.ipAddress.getHostAddress());
                try {
                    // The icode_ prefix keeps these files apart from the plain-named ones, so the
                    // same config file and parameter string can hold a separate code for each kind
                    // of blaster.
                    String tempS = "./icode_" + device.config_file + "_AC_" + ((ArviboACSmartDeviceGW) device).get_ac_parameter() + ".ir";
                    fparent.debug("file:" + tempS);
                    Path filePath = Paths.get(tempS);
                    if (Files.exists(filePath)) {
                        fparent.debug("icode device emit");
                        SmartControlGW.Server.ocw.emit(irSensor.ipAddress, irSensor.port, filePath);
                    } else {
                        // The record holds the pending learn path, and it is set before learn is
                        // called; a later learn on the same record replaces it.
                        irSensor.learn_path = filePath;
                        fparent.debug("icode device learn.");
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
