/*
 * Handles a device that answers with text replies of the form "(CMD=payload": update_data splits
 * each reply, decodes the numbers and forwards them to sensors that CreateSmartDeviceSensor stored
 * in fields for the matching types. Sensors still null are skipped, so replies that arrive before
 * those sensors exist are only logged. setJSONObj adds three schedule-group settings on top of the
 * base configuration.
 */
package ZaldeZa;

import SmartControlLibMain.SmartControlServerBase;
import SmartControlLibMain.SmartDeviceSensorBase;
import SmartControlLibMain.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class XbeeSmartDeviceGW extends SmartDeviceGW {

    public int td_schedule_group;
    public int td_schedule_group_by_group;
    public int td_schedule_group_version;

    public int old_td_schedule_group_version;

    public void setJSONObj(JSONObject json) {
        super.setJSONObj(json);
        // The keys are read in order; if one is missing or not an int the exception is swallowed,
        // the fields read before it keep their new values and the rest keep their old ones.
        try {
            td_schedule_group = json.getInt("td_schedule_group");
            td_schedule_group_by_group = json.getInt("td_schedule_group_by_group");
            td_schedule_group_version = json.getInt("td_schedule_group_version");
        } catch (JSONException ex) {
        }
    }

    public XbeeSmartDeviceGW(SmartControlServerBase fparent, String name, AccountGW accountGW) {
        super(fparent, name, accountGW);
    }

    /**
     * Filled by the factory below and read by update_data; creating a sensor of the same type
     * again replaces the earlier reference.
     */
    xBeeSmartDeviceSensorGW currentSensor;
    private xBeeSmartDeviceSensorGW voltageSensor;
    private xBeeSmartDeviceSensorGW powerSensor;
    private xBeeSmartDeviceSensorGW powerSensor2;
    private xBeeSmartDeviceSensorGW powerSensor3;

    @Override
    public SmartDeviceSensorBase CreateSmartDeviceSensor(int ti_type, int sensor_direction, int recordke, int sensor_type) {
        // Types 130 and 136 to 138 become xBeeLightSmartDeviceSensorGW, 150 to 153 the second
        // light class, and unlisted types a plain sensor that update_data never feeds.
        switch (ti_type) {
            case 130:
            case 136:
            case 137:
            case 138:
                return new xBeeLightSmartDeviceSensorGW(fparent, account, this);
            case 131:
                powerSensor2 = new xBeeSmartDeviceSensorGW(fparent, account, this);
                return powerSensor2;
            case 132:
                powerSensor3 = new xBeeSmartDeviceSensorGW(fparent, account, this);
                return powerSensor3;
            case 133: // Current
                currentSensor = new xBeeSmartDeviceSensorGW(fparent, account, this);
                return currentSensor;
            case 134: // POWER
                powerSensor = new xBeeSmartDeviceSensorGW(fparent, account, this);
                return powerSensor;
            case 135: // VOLTAGE
                voltageSensor = new xBeeSmartDeviceSensorGW(fparent, account, this);
                return voltageSensor;
            case 150:
            case 151:
            case 152:
            case 153:
                return new xBeeLightSmartDeviceSensorGW2(fparent, account, this);
            default:
                return new xBeeSmartDeviceSensorGW(fparent, account, this);
        }
    }

    public void update_data(byte[] data) {
        // update_conencted runs for every reply, before the format is checked.
        update_conencted();
        // Bytes are decoded with the platform default charset.
        String data_str = new String(data);
        // Only the text between the first and second "=" is used; anything after a second "=" is
        // dropped.
        String[] data_strs = data_str.split("=");
        if (data_strs.length >= 2) {
            fparent.debug("[XBE] receive cmd " + data_strs[0]);
            String cmd = data_strs[0];
            if (cmd.equals("(ALLL")) {
                String tempS = data_strs[1];
                fparent.debug("[XBE] ALL =" + tempS);
                // The ALLL payload is a run of 8-hex-digit fields and needs at least 48 characters
                // or substring throws; each field must fit an int, since Integer.parseInt with
                // radix 16 throws beyond 7FFFFFFF. For example "0000012C" parses to 300.
                String tempS2 = tempS.substring(0, 8);
                int tempI = Integer.parseInt(tempS2, 16);
                fparent.debug("[XBE] Current =" + tempI + " " + tempS2);
                if (currentSensor != null) {
                    currentSensor.fromDevice_SetValue(tempI);
                }
                tempS2 = tempS.substring(8, 16);
                tempI = Integer.parseInt(tempS2, 16);
                fparent.debug("[XBE] Voltage =" + tempI + " " + tempS2);
                if (voltageSensor != null) {
                    voltageSensor.fromDevice_SetValue(tempI);
                }
                tempS2 = tempS.substring(16, 24);
                tempI = Integer.parseInt(tempS2, 16);
                // The third field goes to the type 131 sensor.
                fparent.debug("[XBE] KWH Meter =" + tempI + " " + tempS2);
                if (powerSensor2 != null) {
                    powerSensor2.fromDevice_SetValue(tempI);
                }
                tempS2 = tempS.substring(24, 32);
                tempI = Integer.parseInt(tempS2, 16);
                // The fourth and fifth fields are only logged.
                fparent.debug("[XBE] Life =" + tempI + " " + tempS2);
                tempS2 = tempS.substring(32, 40);
                tempI = Integer.parseInt(tempS2, 16);
                fparent.debug("[XBE] RMS =" + tempI + " " + tempS2);
                tempS2 = tempS.substring(40, 48);
                tempI = Integer.parseInt(tempS2, 16);
                // The sixth field goes to the type 134 sensor.
                fparent.debug("[XBE] Power =" + tempI + " " + tempS2);
                if (powerSensor != null) {
                    powerSensor.fromDevice_SetValue(tempI);
                }
            } else if (cmd.equals("(IRMS")) {
                String tempS = data_strs[1];
                // The last three characters are cut off before parsing, e.g. "230abc" leaves
                // "230"; payloads of three characters or fewer are ignored.
                if (tempS.length() > 3) {
                    tempS = tempS.substring(0, tempS.length() - 3);
                    fparent.debug("[XBE] Current =" + tempS);
                    if (currentSensor != null) {
                        currentSensor.fromDevice_SetValue(Utils.ParseInt(tempS, 0));
                    }
                }

            } else if (cmd.equals("(VRMS")) {
                String tempS = data_strs[1];
                if (tempS.length() > 3) {
                    tempS = tempS.substring(0, tempS.length() - 3);
                    fparent.debug("[XBE] Voltage =" + tempS);
                    if (voltageSensor != null) {
                        voltageSensor.fromDevice_SetValue(Utils.ParseInt(tempS, 0));
                    }
                }
            } else if (cmd.equals("(EOB0")) {
                String tempS = data_strs[1];
                // Three 8-hex-digit fields at offsets 13, 21 and 29 are decoded with
                // Utils.ParseHex but only logged; payloads shorter than 37 characters are skipped.
                if (tempS.length() >= 37) {
                    String tempS2 = tempS.substring(13, 21);
                    int tempI = Utils.ParseHex(tempS2, 0);
                    fparent.debug("[XBE] Power =" + tempS2 + " " + tempI);
                    tempS2 = tempS.substring(21, 29);
                    tempI = Utils.ParseHex(tempS2, 0);
                    fparent.debug("[XBE] Power Cumulative =" + tempS2 + " " + tempI);
                    tempS2 = tempS.substring(29, 37);
                    tempI = Utils.ParseHex(tempS2, 0);
                    fparent.debug("[XBE] Power total =" + tempS2 + " " + tempI);
                }
            } else if (cmd.equals("(POWE")) {
                String tempS = data_strs[1];
                if (tempS.length() > 3) {
                    tempS = tempS.substring(0, tempS.length() - 3);
                    fparent.debug("[XBE] Power =" + tempS);
                    if (powerSensor != null) {
                        powerSensor.fromDevice_SetValue(Utils.ParseInt(tempS, 0));
                    }
                }
            } else if (cmd.equals("(KWh0")) {
                // KWh0 readings feed the same type 131 sensor as the third ALLL field.
                String tempS = data_strs[1];
                if (tempS.length() > 3) {
                    tempS = tempS.substring(0, tempS.length() - 3);
                    fparent.debug("[XBE] KWh0 =" + tempS);
                    if (powerSensor2 != null) {
                        powerSensor2.fromDevice_SetValue(Utils.ParseInt(tempS, 0));
                    }
                }
            } else if (cmd.equals("(Temp")) {
                String tempS = data_strs[1];
                // This value is trimmed the same way but only logged; no sensor receives it.
                if (tempS.length() > 3) {
                    tempS = tempS.substring(0, tempS.length() - 3);
                    fparent.debug("[XBE] Temp =" + tempS);
                }
            }
        } else {
            // Replies without any "=" land here.
            fparent.debug("[XBE] receive cmd " + data_str + " unknown format");
        }

    }
}
