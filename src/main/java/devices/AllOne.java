package devices;

import commands.Command;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import main.SmartControlGW;

import protocol.Message;

/**
 * The AllOne IR blaster: emits a learned code, and learns one into a file.
 */
public class AllOne extends OrviboDevice {
	Path learnPath;

	AllOne(OrviboClient client, byte[] mac, InetAddress address) {
		super(client, DeviceType.ALLONE, mac, address);
	}

	public void emit(Path file) throws IOException {
		send(Command.EMIT, Files.readAllBytes(file));
	}

	/** Puts the AllOne in learning; the code it sends back is written to file. */
	public void learn(Path file) throws IOException {
		learnPath = file;
		send(Command.LEARN, new byte[0]);
	}

	@Override
	public void handle(Message message) {
		// Only a LEARN reply with data while a learn is pending goes to the file. Everything else
		// goes to the base handling.
		if (message.command == Command.LEARN && message.data.length > 0 && learnPath != null) {
			try {
				Files.write(learnPath, message.data);
				SmartControlGW.Server.info("[IR_LEARN] " + getDeviceId() + " learned " + learnPath);
				// Cleared only after a successful write. After a failed write learnPath stays, and
				// a later LEARN reply tries again.
				learnPath = null;
			} catch (IOException e) {
				SmartControlGW.Server.warn("[IR_LEARN] " + learnPath, e);
			}
		} else {
			super.handle(message);
		}
	}
}
