package main;

import ZaldeZa.SmartDeviceSensorGW;

/**
 * One sensor event waiting for the event receiver or the IoT hub.
 */
public class ServerQueueObj2 {
	public SmartDeviceSensorGW sensor;
	public int currentValue;
}
