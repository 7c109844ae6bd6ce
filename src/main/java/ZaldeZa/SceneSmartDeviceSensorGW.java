/*
 * Lets a sensor value switch the account's scene. start looks up the scene ids named default,
 * night, secure and panic, and each changed output value is then mapped to one of them. start must
 * run first, or the ids are still -1 when a scene change is requested.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SceneBase;
import SmartControlLibMain.SmartControlServerBase;
import SmartControlLibMain.SmartDeviceBase;

import java.util.Map;

class SceneSmartDeviceSensorGW extends ZigBeeSmartDeviceSensorGW {

    private int home_scene_db_id = -1;
    private int secure_scene_db_id = -1;
    private int night_scene_db_id = -1;
    private int panic_scene_db_id = -1;

    public SceneSmartDeviceSensorGW(SmartControlServerBase _parent, AccountBase _account, SmartDeviceBase sd) {
        super(_parent, _account, sd);
    }

    @Override
    public void start() {
        // If several scenes share a name, the last one seen in the map wins, and a name that is
        // not found keeps -1.
        for (Map.Entry<Integer, SceneBase> entry : account.SceneMap.entrySet()) {
            SceneBase value = entry.getValue();
            if (value.scene_name.equals("default")) {
                home_scene_db_id = value.scene_db_id;
            } else if (value.scene_name.equals("night")) {
                night_scene_db_id = value.scene_db_id;
            } else if (value.scene_name.equals("panic")) {
                panic_scene_db_id = value.scene_db_id;
            } else if (value.scene_name.equals("secure")) {
                secure_scene_db_id = value.scene_db_id;
            }
        }
    }

    // switches the account scene when the output value changes
    @Override
    public void ChangeCurrentValue(int currentValue, int pos) {
        boolean changeFlag = false;
        // The change test reads lastCurrentValue before the base update runs.
        if (lastCurrentValue != currentValue) {
            changeFlag = true;
        }
        super.ChangeCurrentValue(currentValue, pos);
        if (changeFlag && getOutputEnable()) {
            int val = getOutputValue();
            // 0 selects the default scene, 2 night, 3 secure and 4 panic; 1 and any other value
            // change no scene.
            switch (val) {
                case 0:
                    ((AccountGW) account).doChangeScene(home_scene_db_id, false);
                    break;
                case 2:
                    ((AccountGW) account).doChangeScene(night_scene_db_id, false);
                    break;
                case 3:
                    ((AccountGW) account).doChangeScene(secure_scene_db_id, false);
                    break;
                case 4:
                    ((AccountGW) account).doChangeScene(panic_scene_db_id, false);
                    break;
            }
        }
    }
}
