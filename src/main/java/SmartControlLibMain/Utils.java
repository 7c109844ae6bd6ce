package SmartControlLibMain;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Byte, number and file helpers shared by the gateway. Ints and longs are copied low byte first,
 * the order of the frames' own length fields.
 */
public class Utils {

	/**
	 * Writes 4 bytes low byte first: 0x01020304 lands as 04 03 02 01. pos + 4 must not pass the
	 * array's end.
	 */
	public static void copyIntToBytes(byte[] data, int pos, int value) {
		for (int i = 0; i < 4; i++)
			data[pos + i] = (byte) (value >> (8 * i));
	}

	public static void copyLongToBytes(byte[] data, int pos, long value) {
		for (int i = 0; i < 8; i++)
			data[pos + i] = (byte) (value >> (8 * i));
	}

	/**
	 * Reads back what copyIntToBytes wrote. The & 0xff keeps a byte such as 0x80 from spreading
	 * its sign into the higher bytes.
	 */
	public static int copyBytesToInt(byte[] data, int pos) {
		int res = 0;
		for (int i = 3; i >= 0; i--)
			res = (res << 8) | (data[pos + i] & 0xff);
		return res;
	}

	public static long copyBytesToLong(byte[] data, int pos) {
		long res = 0;
		for (int i = 7; i >= 0; i--)
			res = (res << 8) | (data[pos + i] & 0xff);
		return res;
	}

	/** An address: high byte first. */
	public static void copyShortToBytesAddr(byte[] data, int pos, int value) {
		// 0x1234 gives 12 34. Bits above the low 16 are dropped.
		data[pos] = (byte) (value >> 8);
		data[pos + 1] = (byte) value;
	}

	/** -2 stands for a value that is missing or unreadable. */
	public static int ParseInt(String s) {
		return ParseInt(s, -2);
	}

	public static int ParseInt(String s, int def) {
		try {
			// Any failure, a null string included, gives def. trim lets " 12 " parse as 12.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static int ParseHex(String s, int def) {
		try {
			// Parsed as a long and then cut to int, so "ffffffff" gives -1 instead of failing.
			return (int) Long.parseLong(s.trim(), 16);
		} catch (Exception e) {
			return def;
		}
	}

	public static String printAddr(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte b : data)
			buf.append(String.format("%02x", b & 0xff));
		return buf.toString();
	}

	public static byte[] read(String filename) {
		try {
			return Files.readAllBytes(Paths.get(filename));
		} catch (IOException e) {
			// A missing or unreadable file gives null, and readFile passes the null on.
			return null;
		}
	}

	public static boolean write(byte[] data, String filename) {
		try {
			Files.write(Paths.get(filename), data);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static String readFile(String filename) {
		byte[] data = read(filename);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	public static boolean saveToFile(String filename, String text) {
		return write(text.getBytes(StandardCharsets.UTF_8), filename);
	}

	/** A cloud URL's body; a server that takes the connection but stops answering fails it in 10 s. */
	public static InputStream openStream(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		return connection.getInputStream();
	}

	public static boolean removeFile(String filename) {
		// False when the file was not there or could not be deleted.
		return new File(filename).delete();
	}
}
