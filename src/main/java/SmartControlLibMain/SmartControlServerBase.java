package SmartControlLibMain;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * What every part of the account logs through: debug lines only while debugflag is set.
 */
public class SmartControlServerBase {
	/**
	 * Static, so one flag controls debug output for every server object.
	 */
	public static boolean debugflag = false;

	public static void println(String message) {
		// A new SimpleDateFormat is built per call because that class is not thread-safe.
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + message);
	}

	public void debug(String message) {
		if (debugflag)
			println("[DEBUG] " + message);
	}

	public void info(String message) {
		println("[INFO] " + message);
	}

	public void warn(String message) {
		println("[WARN] " + message);
	}

	public void warn(String message, Throwable ex) {
		// Logs only the exception's toString, with no stack trace.
		println("[WARN] " + message + " " + ex);
	}

	public void error(String message) {
		println("[ERROR] " + message);
	}
}
