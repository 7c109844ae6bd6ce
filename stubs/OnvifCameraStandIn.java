/*
 * Stand-in for an ONVIF camera on this machine (a device: plain, not rebuilt): answers a
 * WS-Discovery probe on UDP 127.0.0.1:3702 with a probe match naming its RTSP service on port 554.
 * Run: java stubs/OnvifCameraStandIn.java
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers each UDP datagram containing "Probe" with a probe match whose RelatesTo echoes its
 * MessageID; unlike a real WS-Discovery device, it binds loopback only, joins no multicast group
 * and ignores the probe's Types.
 */
public class OnvifCameraStandIn {
	public static void main(String[] args) throws Exception {
		DatagramSocket socket = new DatagramSocket(3702, InetAddress.getLoopbackAddress());
		System.out.println("ONVIF camera stand-in on 127.0.0.1:3702");
		byte[] buf = new byte[65536];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			socket.receive(p);
			String probe = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			if (!probe.contains("Probe"))
				continue;
			Matcher id = Pattern.compile("MessageID>([^<]*)<").matcher(probe);
			String relates = id.find() ? id.group(1) : "";
			String match = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\"><e:Header><w:MessageID>uuid:" + UUID.randomUUID() + "</w:MessageID><w:RelatesTo>" + relates + "</w:RelatesTo><w:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</w:Action></e:Header><e:Body><d:ProbeMatches><d:ProbeMatch><d:Types>dn:NetworkVideoTransmitter</d:Types><d:XAddrs>http://127.0.0.1/onvif/device_service</d:XAddrs></d:ProbeMatch></d:ProbeMatches></e:Body></e:Envelope>";
			byte[] data = match.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, p.getSocketAddress()));
			System.out.println("probe from " + p.getSocketAddress() + " answered");
		}
	}
}
