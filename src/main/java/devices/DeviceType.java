/*
 * Enumerates the two device kinds a device can be: ALLONE and SOCKET.
 */
package devices;

public enum DeviceType {
	ALLONE, SOCKET
}
