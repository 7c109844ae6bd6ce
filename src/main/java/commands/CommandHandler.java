/*
 * Single-method callback that takes a protocol Message to process.
 */
package commands;

import protocol.Message;

public interface CommandHandler {

	void handle(Message message);

}
