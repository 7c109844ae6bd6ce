/*
 * Device that skips connection checks: it counts as connected once added and queues its config
 * file for firmware download after the base registration.
 */
package ZaldeZa;

import SmartControlLibMain.SmartControlServerBase;

class ArviboRemoteSmartDeviceGW extends SmartDeviceGW {

    public ArviboRemoteSmartDeviceGW(SmartControlServerBase fparent, String serialNo, AccountGW account) {
        super(fparent, serialNo, account);
    }

    @Override
    public void update_conencted() {
        //We don't check connection for remote
    }

    @Override
    public void addDeviceBySerialNo() {
        connected = 1;
        super.addDeviceBySerialNo();
        ((AccountGW) account).add_download_firmware(config_file);
    }

}
