/*
 * Callback that receives each raw datagram packet as it arrives.
 */
package interfaces;

import java.net.DatagramPacket;

public interface PacketListener {
	public void packetReceived(DatagramPacket packet);
}
