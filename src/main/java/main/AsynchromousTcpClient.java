/*
 * Connects out to a given host and port, reads frames made of 0x5A, a two-byte length and a
 * payload, and hands each complete payload to the inherited processRecord. start blocks until the
 * connection is made, then marks the link connected, arms a read that renews itself, and drains
 * any queued output through the inherited write. Each failure path sets closeFlag and clears
 * parent.fatc only while closeFlag is still false, so that reset happens at most once.
 */
package main;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;

public class AsynchromousTcpClient extends AsynchronousTcpClientGW {
	String        server;
	int 		  port;
	
	/**
	 * closeFlag starts as true in the base class, so it is set to false here to let the first
	 * failure clear parent.fatc.
	 */
	public AsynchromousTcpClient(SmartControlGW _parent, String _server, int _port){
		parent = _parent;
		server = _server;
		port = _port;
		closeFlag = false;
	}
	
	public void start() {
	    try {
	      ch = AsynchronousSocketChannel.open();

	      parent.debug("[TCP] connect:" + server);
	      // get() blocks the calling thread until the connect ends, and a refused connect is
	      // thrown into the catch at the end of start.
	      ch.connect(new InetSocketAddress(server, port)).get();
	      parent.debug("[TCP] connect.:" + server + " connected");
	      connected = true;
	      parent.Server.init_send();

	      final ByteBuffer incomingBuffer = ByteBuffer.allocateDirect(1024);
	      ch.read(incomingBuffer, incomingBuffer, new CompletionHandler<Integer, ByteBuffer>() {
	        public void completed(Integer result, ByteBuffer buffer) {
	          if (result > 0) {
	            try {
	              if (buffer != null) {
	                buffer.flip();
	                int buf_pos = 0;
	                byte[] buf = new byte[buffer.remaining()];
	                buffer.get(buf, 0, buf.length);
	                // frame: 0x5A, length low byte, length high byte, payload
	                while ((buf.length - buf_pos) > 0) {
	                  parent.debug("[TCP] buf lengh:" + buf.length + " pos:" + buf_pos + " " + starttx + " buffer lengh:" + buffer_len + " pos:" + buffer_pos);
	                  // starttx moves from 0 to 3: it waits for 0x5A, reads the low length byte,
	                  // then the high length byte, then copies the payload. Any byte other than
	                  // 0x5A is skipped while starttx is 0.
	                  if (starttx == 0) {
	                    if (buf[buf_pos] == 0x5A) {
	                      parent.debug("[TCP] start packet");
	                      starttx = 1;
	                    }
	                    buf_pos = buf_pos + 1;
	                  } else if (starttx == 1) {
	                    starttx = 2;
	                    buffer_len = (buf[buf_pos] & 0xff);
	                    buf_pos = buf_pos + 1;
	                  } else if (starttx == 2) {
	                    starttx = 3;
	                    buffer_len += ((buf[buf_pos] & 0xff) << 8);
	                    buffer_pos = 0;
	                    buffer_record = new byte[buffer_len];
	                    buf_pos = buf_pos + 1;
	                    // SET LEN;
	                  } else {
	                    // Example: if one read holds 5A 02 00 07 01, the payload step starts at
	                    // buf_pos 3 with 2 bytes left and 2 needed. The record [7,1] is processed
	                    // as a ping and buf_pos ends at 5, and any further bytes begin the next
	                    // frame.
	                    if ((buf.length - buf_pos) >= (buffer_len - buffer_pos)) { // TAKE ALL
	                      int len = buffer_len - buffer_pos;
	                      System.arraycopy(buf, buf_pos, buffer_record, buffer_pos, len);
	                      parent.debug("[TCP] receive command");
	                      processRecord(parent, buffer_record);
	                      buf_pos = buf_pos + len;
	                      starttx = 0;
	                    } else {
	                      // For a partial payload, the code copies what this chunk holds and stays
	                      // in state 3, keeping buffer_pos so the next read resumes at that point.
	                      int len = buf.length - buf_pos;
	                      System.arraycopy(buf, buf_pos, buffer_record, buffer_pos, len);
	                      buf_pos = buf_pos + len;
	                      buffer_pos = buffer_pos + len;
	                    }
	                  }
	                }
	                incomingBuffer.clear();
	                // Passing this re-arms the same handler, so exactly one read is outstanding at
	                // a time.
	                ch.read(incomingBuffer, incomingBuffer, this);
	              } else {
	                parent.info("[TCP] read_client:: null");
	                ch.read(incomingBuffer, incomingBuffer, this);
	              }
	            } catch (Exception ex) {
	              parent.warn("[TCP] read_client:", ex);
	              if (!closeFlag) {
	                closeFlag = true;
	                parent.fatc = null;
	              }
	              stop();
	            }

	          } else {
	            // A count of 0 or less, such as -1 at end of stream, closes the channel, and no
	            // further read is armed.
	            try {
	              ch.close();
	            }
	            catch (Exception e) {
	              parent.warn("[TCP] close socket failed", e);
	            }
	            parent.info("[TCP] read_client:disconnect [" + server + ":" + port + "]");
	            if (!closeFlag) {
	              closeFlag = true;
	              parent.fatc = null;
	            }
	          }
	        }

	        @Override
	        public void failed(Throwable exc, ByteBuffer buffer) {
	          parent.warn("[TCP] write_abort:", exc);
	          if (!closeFlag) {
	            closeFlag = true;
	            parent.fatc = null;
	          }
	          stop();
	        }
	      });

	      // Flushes anything queued before the connection existed; write does nothing when the
	      // queue is empty.
	      write();

	    }
	    catch (Exception ex) {
	      parent.warn("[TCP] AsynchronousTcpServer", ex);
	      if (!closeFlag) {
	        closeFlag = true;
	        parent.fatc = null;
	      }
	    }
	  }
	
	void stop(){
		try {
			if (!closeFlag) {
				closeFlag = true;
				parent.fatc = null;
			}
			ch.close();
		}
		catch (IOException e) {}

	}
}
