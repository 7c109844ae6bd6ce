/*
 * Plain holder for a device's IP address, port and refresh flag.
 */
package devices;

public class OnvifDevice {
	public String  ipaddress = "";
	public int     port = 0;
	public boolean refresh = false;
}
