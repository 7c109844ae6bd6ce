package main;

/**
 * One frame waiting in a queue: to an app, the cloud link or a dongle.
 */
public class ServerQueueObj {
	/**
	 * Sent byte for byte: the serial and app writers add nothing around it.
	 */
	public byte[] data;
}
