/*
 * Listens on a TCP port and gives each accepted connection its own AsynchronousTcpServerClientGW,
 * which is registered in parent.SocketMapGW with an update deadline. Each connection gets a read
 * that renews itself and uses the same 0x5A length-prefixed framing as the outbound client. The
 * parser state is kept on the per-connection object, so connections never share it. Complete
 * records go to that object's processRecord. End of stream, a read failure or an exception while
 * parsing hands the channel to parent.CloseSocket. The accept handler re-arms itself after each
 * connection, and destroy closes the listening channel.
 */
package main;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;

public class AsynchronousTcpServerGW {
	SmartControlGW parent;
	int channel_no;
  	String anum;
  	String bnum;
  	String com_id2;
  	public int ftype = 1;
  	/**
  	 * Lets the anonymous handlers pass the outer instance to each new connection object.
  	 */
  	AsynchronousTcpServerGW _this;
	AsynchronousServerSocketChannel fserver;
	public AsynchronousTcpServerGW(SmartControlGW _parent, int ServerPort, int _type) {
	    parent = _parent;
	    _this = this;
	    ftype = _type;
	    try {
	      // Binds the wildcard address on ServerPort; a failure to bind is only logged by the
	      // catch at the end of the constructor.
	      final AsynchronousServerSocketChannel server = AsynchronousServerSocketChannel
	          .open()
	          .bind(new InetSocketAddress(ServerPort));
	      fserver = server;

	      server.accept(null, new CompletionHandler<AsynchronousSocketChannel, Object>() {
	        public void completed(final AsynchronousSocketChannel ch, Object att) {
	          try {
	        	// getHostName on the remote address may perform a reverse name lookup inside the
	        	// handler.
	        	InetSocketAddress remoteAddress = (InetSocketAddress) ch.getRemoteAddress();
	      		boolean acceptFlag = false;
	      		info("Incoming_connection: " + remoteAddress +" hostname:" + remoteAddress.getHostName());

	    		info("accepted");
	            acceptFlag = true;
	            if(!acceptFlag){
	            	ch.close();
	            }else{
		              final AsynchronousTcpServerClientGW serverClient = new AsynchronousTcpServerClientGW(parent, _this, ch);
		              AsynTCPObjGW obj = new AsynTCPObjGW();
		              obj.server = serverClient;
		              // The deadline is in milliseconds: with connect_time 30 it is the current
		              // time plus 30000.
		              obj.server.fupdate_time = System.currentTimeMillis() + parent.connect_time * 1000L;
		              // Entries are keyed by the channel's hashCode.
		              parent.SocketMapGW.put(ch.hashCode(), obj);

		              // Each connection owns a 1024-byte buffer that is reused for all of its
		              // reads.
		              final ByteBuffer incomingBuffer = ByteBuffer.allocateDirect(1024);

		              ch.read(incomingBuffer, incomingBuffer, new CompletionHandler<Integer, ByteBuffer>() {
		                public void completed(Integer result, ByteBuffer buffer) {
		                    parent.debug("[TCP] read");
		                  if (result > 0) {
		                    try {
		                      if (buffer != null) {
		                        buffer.flip();
		                        int buf_pos = 0;
		                        byte[] buf = new byte[buffer.remaining()];
		                        buffer.get(buf, 0, buf.length);
		                        for (int i = 0; i < buf.length; i++) {
		                        }
		                          // frame: 0x5A, length low byte, length high byte, payload
		                          while ((buf.length - buf_pos) > 0) {
		                            // A frame split across several reads resumes from the
		                            // serverClient.buffer_pos saved at the end of the previous
		                            // chunk.
		                            if (serverClient.starttx == 0) {
		                              if (buf[buf_pos] == 0x5A) {
		                                serverClient.starttx = 1;
		                              }
		                              buf_pos = buf_pos + 1;
		                            } else
		                            if (serverClient.starttx == 1) {
		                              serverClient.starttx = 2;
		                              serverClient.buffer_len = (buf[buf_pos] & 0xff);

		                              buf_pos = buf_pos + 1;
		                            } else if (serverClient.starttx == 2) {
		                              serverClient.starttx = 3;
		                              // Example: length bytes 0x05 0x00 give 5 and a 5-byte
		                              // record; 0x00 0x01 give 256.
		                              serverClient.buffer_len += ((buf[buf_pos] & 0xff) << 8);
		                              serverClient.buffer_pos = 0;
		                              serverClient.buffer_record = new byte[serverClient.buffer_len];
		                              buf_pos = buf_pos + 1;
		                              // SET LEN;
		                            } else {
		  								parent.debug("[TCP] " + buf[buf_pos] + " " + buf_pos + " " + buf.length + " recv 3");
		                              // When the chunk holds the rest of the payload, only the
		                              // needed bytes are taken, and the loop goes on to any
		                              // following frame in the same chunk.
		                              if ((buf.length - buf_pos) >= (serverClient.buffer_len - serverClient.buffer_pos)) { // TAKE ALL
		                                int len = serverClient.buffer_len - serverClient.buffer_pos;
		                                System.arraycopy(buf, buf_pos, serverClient.buffer_record, serverClient.buffer_pos, len);
		  								parent.debug("[TCP] found packet");
		                                serverClient.processRecord(parent, serverClient.buffer_record);
		                                buf_pos = buf_pos + len;
		                                serverClient.starttx = 0;
		                              } else {
		                                int len = buf.length - buf_pos;
		                                System.arraycopy(buf, buf_pos, serverClient.buffer_record, serverClient.buffer_pos, len);
		                                buf_pos = buf_pos + len;
		                                serverClient.buffer_pos = serverClient.buffer_pos + len;
		                              }
		                            }
		                          }
		                      } else {
		            					info("[TCP] read_server: null");
		                      }
		                      // Reading is also re-armed after a null buffer; only the exception
		                      // path and a non-positive count stop it.
		                      incomingBuffer.clear();
		                      ch.read(incomingBuffer, incomingBuffer, this);
		                    } catch (Exception ex) {
		                    	info("expd:");
		                    	ex.printStackTrace();
		      					warn("read_server:exception:", ex);
		                    	try {
		                    	  parent.CloseSocket(ch);
		                    	} catch (Exception e) {
		                    	  warn("close socket failed ", e);
		                    	}
		                    }

		                  } else {
		                    // A count of 0 or less, such as -1 at end of stream, ends the
		                    // connection.
		                    try {
		                      parent.CloseSocket(ch);
		                    }
		                    catch (Exception e) {
		      					warn("close socket failed ", e);
		                    }
		      				debug("[TCP] read_server:disconnect:" + remoteAddress);
		                  }
		                }

		                @Override
		                public void failed(Throwable exc, ByteBuffer buffer) {
		                  try {
		                    parent.CloseSocket(ch);
		                  } catch (Exception e) {
		                    warn("close socket failed ", e);
		                  }
		                }
		              });
	            }
	          } catch (Exception ex) {
	        	  ex.printStackTrace();
					warn("accept_server:exception:", ex);
	          }
	          // Re-armed after each accepted connection, even when handling it threw, so the
	          // server keeps accepting.
	          server.accept(null, this);
	        }

	        @Override
	        public void failed(Throwable exc, Object att) {
				// An accept failure is only logged, and no new accept is issued from here.
				parent.warn("accept_server:exception:", exc);
	        }
	      });
	    }
	    catch (Exception ex) {
			warn("server:exception:", ex);
	    }
	  }
	  
	private void debug(String message) {
		parent.debug(message);
	}
	private void info(String message) {
				parent.info(message);
	}

	private void warn(String message, Exception ex) {
				parent.warn(message, ex);
	}

	/**
	 * Sends the string's bytes in the platform default charset with a single write call. It
	 * returns true once the write has started, not when it finishes, and false only when socket is
	 * null; a write failure is ignored.
	 */
	public boolean ack(final AsynchronousSocketChannel socket, String data) {
	    if (socket != null) {
	      debug("[TCP] write_server:" + data);
	      ByteBuffer writeBuffer = ByteBuffer.wrap(data.getBytes());
	      socket.write(writeBuffer, writeBuffer, new CompletionHandler<Integer, ByteBuffer>() {
	        @Override
	        public void completed(Integer result, ByteBuffer buffer) {
	          debug("[TCP] write_server:done");
	        }

	        @Override
	        public void failed(Throwable exc, ByteBuffer buffer) {
	        }
	      });
	      return true;
	    }
	    return false;
	}
  /**
   * Closes the listening channel and ignores any IOException from the close.
   */
  void destroy(){
	  try {
		fserver.close();
	} catch (IOException e) {}
  }
}
