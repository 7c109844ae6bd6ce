package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;
import SmartControlLibMain.SmartDeviceBase;

/**
 * A sensor with no hardware (timer, counter, virtual scene): its output is at once its value.
 */
public class SmartDeviceSensorGW2 extends SmartDeviceSensorGW {

	public SmartDeviceSensorGW2(SmartControlServerBase fparent, AccountBase account, SmartDeviceBase device) {
		super(fparent, account, device);
	}

	@Override
	public void toDevice_SetValue(int pos) {
		// There is no device to report back, so the output becomes the current value at once.
		// super then finds it equal to lastCurrentValue and does nothing.
		pin_current_value = getOutputValue();
		ChangeCurrentValue(pin_current_value, pos);
		super.toDevice_SetValue(pos);
	}
}
