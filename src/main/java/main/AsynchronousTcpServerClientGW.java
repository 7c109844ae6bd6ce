/*
 * Wraps an already accepted channel as a server-side link, so it counts as connected at once, and
 * adds a write that queues the data and starts draining when no drain is running.
 */
package main;

import java.nio.channels.AsynchronousSocketChannel;

public class AsynchronousTcpServerClientGW extends AsynchronousTcpClientGW {
	long fupdate_time;
	AsynchronousTcpServerClientGW(SmartControlGW _parent, AsynchronousTcpServerGW _server, AsynchronousSocketChannel fsocket){
    parent = _parent;
    ch = fsocket;
    connected = true;
	}
	
	  public synchronized void write(byte []data) {
	    ServerQueueObj q = new ServerQueueObj();
        q.data = data;
        ServerQueue.add(q);
        if(!write_on_process) {
        	  write();
        }
	  }
}
