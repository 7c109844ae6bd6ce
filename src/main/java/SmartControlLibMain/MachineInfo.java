/*
 * Keeps the gateway settings the cloud returns, fetches the firmware package named by
 * firmware_version, and writes an install command next to it. write_command_file writes only when
 * the package file is already at path, as a successful download_firmware leaves it.
 */
package SmartControlLibMain;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/**
 * What the cloud says of this gateway at login (query_machine_info), kept in machine_info.txt.
 */
public class MachineInfo {
	public static String cloud_url = "http://cloud.gateway.example:11004/";
	SmartControlServerBase parent;
	public int version = -1;
	public int account_id = 0;
	public int cloud_type = 0;
	public int firmware_version = 0;
	public int template_version = 0;
	public int user_update_flag = 0;
	public String Cloud_ConnectionString = "";
	public int Cloud_Host_type = 0;

	public MachineInfo(SmartControlServerBase parent) {
		this.parent = parent;
	}

	public void setJSONObj(JSONObject json) {
		// A key missing from json leaves its field at the current value instead of resetting it to
		// a default.
		version = json.optInt("version", version);
		account_id = json.optInt("account_id", account_id);
		cloud_type = json.optInt("cloud_type", cloud_type);
		firmware_version = json.optInt("firmware_version", firmware_version);
		template_version = json.optInt("template_version", template_version);
		user_update_flag = json.optInt("user_update_flag", user_update_flag);
		Cloud_ConnectionString = json.optString("Cloud_ConnectionString", Cloud_ConnectionString);
		Cloud_Host_type = json.optInt("Cloud_Host_type", Cloud_Host_type);
	}

	String firmwareFile() {
		// Version 12 gives firmware_12.zip. The download, the existence check and the command all
		// use this name.
		return "firmware_" + firmware_version + ".zip";
	}

	/** Fetches this firmware version's package from the cloud into path. */
	public void download_firmware(String path) {
		try (InputStream in = Utils.openStream(cloud_url + firmwareFile())) {
			// path is joined to the name with no separator, so path must end with its own
			// separator. Failures are logged, not thrown.
			Files.copy(in, Paths.get(path + firmwareFile()), StandardCopyOption.REPLACE_EXISTING);
			parent.info("[FIRMWARE] downloaded " + firmwareFile());
		} catch (Exception e) {
			parent.warn("[FIRMWARE] download " + firmwareFile(), e);
		}
	}

	/** Leaves the command that installs the downloaded firmware for the board's updater. */
	public void write_command_file(String path) {
		if (Files.exists(Paths.get(path + firmwareFile())))
			Utils.saveToFile(path + "command.sh", "unzip -o " + firmwareFile() + "\n");
	}
}
