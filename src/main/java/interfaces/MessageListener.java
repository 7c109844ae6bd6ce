/*
 * Callback that receives a parsed Message along with the address it came from.
 */
package interfaces;

import java.net.InetAddress;

import protocol.Message;

public interface MessageListener {
	public void messageReceived(InetAddress address, Message message);
}
