package main;

import com.microsoft.azure.iothub.DeviceClient;
import com.microsoft.azure.iothub.IotHubClientProtocol;
import com.microsoft.azure.iothub.Message;

/**
 * The gateway's link to the IoT hub, over the Azure device client.
 */
public class CloudServer {
	public String Cloud_ConnectionString = "";
	/** True while no connection is open. */
	public boolean closeflag = true;
	DeviceClient client;

	/**
	 * The connection string and closeflag change only after client.open() returns.
	 */
	public void open(String connectionString, IotHubClientProtocol protocol) throws Exception {
		client = new DeviceClient(connectionString, protocol);
		client.open();
		Cloud_ConnectionString = connectionString;
		closeflag = false;
	}

	public void close() throws Exception {
		closeflag = true;
		if (client != null)
			client.close();
	}

	public void send(Message msg) {
		// Returns before the hub answers; the callback only logs the status.
		client.sendEventAsync(msg, (status, context) -> SmartControlGW.Server.debug("[EXTERNAL2] sent: " + status), null);
	}
}
