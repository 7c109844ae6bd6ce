/*
 * Runs the gateway's main polling loop on its own thread, about once a second until terminate() is
 * called. Each pass logs in to the cloud HTTP service when needed and, if the cloud type calls for
 * it, checks a version number and pulls the account object. It then refreshes the user list and
 * the template whenever their version flags differ from the last applied values. Results are
 * written into fields shared on the parent SmartControlGW and saved to local files. A counter that
 * wraps every 30 passes schedules re-login, queued firmware downloads, discovery steps and
 * connection checks.
 */
package main;

import SmartControlLibMain.MachineInfo;
import SmartControlLibMain.SmartControlUserClass;
import SmartControlLibMain.Utils;

import com.microsoft.azure.iothub.IotHubClientProtocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartControlGWThread implements Runnable {

    private Thread th = null;
    /**
     * Volatile so that a terminate() call made from another thread is seen by the loop in run().
     */
    private volatile boolean terminated = false;
    private final SmartControlGW parent;
    /**
     * Set once a login succeeds; cleared every 30 passes, or when the server rejects a version or
     * object request, which forces a new login on the next pass.
     */
    public boolean loginFlag = false;
    /**
     * Password value returned by the login response and sent on every later request; it is masked
     * as *** whenever a URL is logged.
     */
    int account_pass = 0;
    /**
     * Time at the start of the latest loop pass; SmartControlGWThread2 reads lastProcess through
     * SmartControlGW.Server.Sgt and ends the process if it grows too old.
     */
    long lastProcess;

    /**
     * The thread is created here but not started; start() must be called, and only once, because
     * Thread.start cannot be repeated.
     */
    public SmartControlGWThread(SmartControlGW _parent) {
        parent = _parent;
        th = new Thread(this);
        lastProcess = System.currentTimeMillis();
    }

    void start() {
        th.start();
    }

    /**
     * The loop only checks the flag at the top of each pass, so it stops after the current pass,
     * which may include up to one second of sleep.
     */
    public void terminate() {
        terminated = true;
    }

    /**
     * Reads one char at a time until read() returns -1, so the whole response is held in memory;
     * an empty stream gives an empty string.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int cp; (cp = rd.read()) != -1;) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    /**
     * Decodes the stream as UTF-8 and parses it as one JSON object. The finally block closes the
     * stream even when parsing throws a JSONException, which is passed to the caller.
     */
    public static JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
        InputStream input = Utils.openStream(url);
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(input, Charset.forName("UTF-8")));
            String jsonText = readAll(rd);
            return new JSONObject(jsonText);
        } finally {
            input.close();

        }
    }

    /**
     * Last gw_version whose account object was applied. Starting at -1 means the first successful
     * version check fetches the object, unless the server reports -1.
     */
    private int last_version = -1;
    /**
     * Pass counter in the range 0..29 at the top of each pass. It drives re-login, connection
     * checks and the discovery and download steps.
     */
    private int firmware_counter = 0;

    @Override
    public void run() {
        parent.debug("[CMD] Start Thread 1");
        while (!terminated) {
            try {
                // Refreshed first on each pass, so a pass that blocks on a slow request still
                // leaves the watchdog timestamp from its own start.
                lastProcess = System.currentTimeMillis();

                // Runs when the counter is 0, 6, 12, 18 or 24, that is about every six passes, and
                // creates and starts the TCP client only if none exists yet.
                if ((firmware_counter % 6) == 0) {
                    if (parent.fatc == null) {
                        parent.fatc = new AsynchromousTcpClient(parent, "cloud.gateway.example", SmartControlGW.AsynPort);
                        parent.fatc.start();
                    }
                }

                parent.account.update_connect_status();
                // Nothing is requested from the cloud until the server reports it is synced; until
                // then each pass only gives fpin a 1000 pulse.
                if (SmartControlGW.Server.synFlag) {
                    if (!loginFlag) {
                        // Login URL carrying the serial number, OS version, location, local IP and
                        // current machine_info version. The text fields are URL-encoded with
                        // UTF-8.
                        String url = "  http://cloud.gateway.example:11004/" + SmartControlGW.Context + "SmartControlRequestObjAuth?command=query_machine_info&serial_number=" + URLEncoder.encode(parent.serial_number, "UTF-8") + "&os_version=" + URLEncoder.encode(parent.os_version, "UTF-8") + "&location_str=" + URLEncoder.encode(parent.location_str, "UTF-8") + "&ta_local_ip_addr=" + parent.getLocalIpAddr() + "&version=" + parent.machine_info.version;
                        parent.debug("[HTTP_SERVICES] login [" + url + "]");
                        JSONObject loginResponse = SmartControlGWThread.readJsonFromUrl(url);
                        if (loginResponse != null) {
                            if (loginResponse.has("result")) {
                                int res = loginResponse.getInt("result");
                                // result 1 means the login was accepted. Any other result, or a
                                // missing result key, gives a 1000 pulse and leaves loginFlag
                                // false, so the login is retried on the next pass.
                                if (res == 1) {

                                    MachineInfo machine_info = new MachineInfo(parent);
                                    machine_info.setJSONObj(loginResponse.getJSONObject("machine_info"));
                                    // The received machine info replaces the current one only when
                                    // its version differs. The firmware is downloaded only if
                                    // firmware_version also changed, and this happens before the
                                    // swap, while the old values are still in parent.machine_info.
                                    if (machine_info.version != parent.machine_info.version) {
                                        parent.account.save_to_file();
                                        if (parent.fpin != null) {
                                            parent.fpin.pulse(200L, false);
                                        }
                                        parent.debug("[REINIT] update machine_info");

                                        if (machine_info.firmware_version != parent.machine_info.firmware_version) {
                                            machine_info.download_firmware(parent.path);
                                        }

                                        parent.machine_info = machine_info;
                                        parent.machine_info.write_command_file(parent.path);

                                    }

                                    // Copied on every successful login, even when machine_info was
                                    // not replaced.
                                    account_pass = loginResponse.getInt("account_pass");
                                    parent.account_id = machine_info.account_id;
                                    parent.debug("[HTTP_SERVICES] login ok : account_pass=*** account_id=" + parent.account_id);
                                    // If any of cloud type, user update flag, template version or
                                    // connection string differ, all five cloud fields are copied
                                    // together and the raw machine_info JSON is saved. A changed
                                    // user_update_flag or template_version then triggers the
                                    // fetches further down in this same pass.
                                    if ((parent.cloud_type != machine_info.cloud_type) || (parent.user_update_flag != machine_info.user_update_flag) || (parent.template_version != machine_info.template_version) || (!parent.Cloud_ConnectionString.equals(machine_info.Cloud_ConnectionString))) {
                                        parent.Cloud_ConnectionString = machine_info.Cloud_ConnectionString;
                                        parent.Cloud_Host_type = machine_info.Cloud_Host_type;
                                        parent.cloud_type = machine_info.cloud_type;
                                        parent.user_update_flag = machine_info.user_update_flag;
                                        parent.template_version = machine_info.template_version;
                                        JSONObject machineInfoJson = loginResponse.getJSONObject("machine_info");
                                        if (machineInfoJson != null) {
                                            Utils.saveToFile("machine_info.txt", machineInfoJson.toString());
                                        }
                                    }

                                    // An open cloud connection is closed and reopened only when
                                    // its connection string no longer matches. A closed one is
                                    // reopened whenever a non-empty string is known; an empty
                                    // string leaves the cloud disconnected.
                                    if (!parent.cloudServer.closeflag) {
                                        if (!parent.cloudServer.Cloud_ConnectionString.equals(parent.Cloud_ConnectionString)) {

                                            parent.cloudServer.close();
                                            if (parent.Cloud_ConnectionString.length() > 0) {
                                                parent.cloudServer = new CloudServer();
                                                SmartControlGW.Server.cloudServer.open(parent.Cloud_ConnectionString, IotHubClientProtocol.HTTPS);
                                            }

                                        }
                                    } else {
                                        if (parent.Cloud_ConnectionString.length() > 0) {
                                            SmartControlGW.Server.cloudServer.open(parent.Cloud_ConnectionString, IotHubClientProtocol.HTTPS);
                                        }
                                    }

                                    // For type 2, an account_id that differs from the stored
                                    // account's id drops the type back to 1 and clears the users.
                                    // Types 1 and others clear the users on every login. Setting
                                    // last_user_update_flag to -1 makes the user fetch below run
                                    // again, unless user_update_flag is also -1.
                                    if (parent.cloud_type == 0) {
                                        loginFlag = true;
                                    } else if ((parent.cloud_type == 2)) {
                                        if (machine_info.account_id != parent.account.ta_account_id) {
                                            parent.cloud_type = 1;
                                            parent.AllUser = new ConcurrentHashMap<>();
                                            parent.last_user_update_flag = -1;
                                            Utils.removeFile("alluser.txt");
                                        }
                                    } else {
                                        parent.AllUser = new ConcurrentHashMap<>();
                                        parent.last_user_update_flag = -1;
                                        Utils.removeFile("alluser.txt");
                                    }

                                    loginFlag = true;
                                } else {
                                    if (parent.fpin != null) {
                                        parent.fpin.pulse(1000l, false);
                                    }
                                    parent.debug("[HTTP_SERVICES] login:fail 3");
                                }
                            } else {
                                if (parent.fpin != null) {
                                    parent.fpin.pulse(1000l, false);
                                }
                                parent.debug("[HTTP_SERVICES] login:fail 2");
                            }
                        } else {
                            parent.debug("[HTTP_SERVICES] login:fail [" + url + "]");
                            if (parent.fpin != null) {
                                parent.fpin.pulse(1000l, false);
                            }
                        }
                    }

                    // The version check runs only for cloud types 0 and 1; type 2 skips straight
                    // to the user and template checks.
                    if ((parent.cloud_type == 0) || (parent.cloud_type == 1)) {
                        if (loginFlag) {
                            parent.debug("[HTTP_SERVICES] check version " + firmware_counter);
                            String url = "http://cloud.gateway.example:11004/" + SmartControlGW.Context + "SmartControlRequestObj?account_id=" + parent.account_id + "&command=request_version_gw&account_pass=" + account_pass;

                            JSONObject versionResponse = SmartControlGWThread.readJsonFromUrl(url);
                            if (versionResponse != null) {
                                // A reply with no gw_version is taken as a rejected session, so
                                // loginFlag is cleared and the next pass logs in again.
                                if (!versionResponse.has("gw_version")) {
                                    if (parent.fpin != null) {
                                        parent.fpin.pulse(1000l, false);
                                    }
                                    parent.debug("[HTTP_SERVICES] check version:fail 2 [" + url.replace("account_pass=" + account_pass, "account_pass=***") + "]");
                                    loginFlag = false;
                                } else {
                                    int res = versionResponse.getInt("gw_version");
                                    // If the version is unchanged, no object is fetched. For type
                                    // 1 the cloud type is also re-queried here, which can switch
                                    // it to 2.
                                    if (res == last_version) {
                                        if (parent.fpin != null) {
                                            parent.fpin.pulse(200L, false);
                                        }
                                        parent.debug("[HTTP_SERVICES] gw_version - not changed [" + last_version + "]");

                                        if (parent.cloud_type == 1) {
                                            updateCloudType();
                                        }

                                    } else {
                                        parent.debug("[HTTP_SERVICES] version - change [" + res + "]");

                                        // The account object is fetched only when gw_version
                                        // changed. For example, with last_version -1 and a reply
                                        // of 5, the object is requested and applied, and
                                        // last_version becomes 5.
                                        url = "http://cloud.gateway.example:11004/" + SmartControlGW.Context + "SmartControlRequestObj?account_id=" + parent.account_id + "&command=request_obj&account_pass=" + account_pass;
                                        JSONObject objResponse = SmartControlGWThread.readJsonFromUrl(url);
                                        if (objResponse != null) {
                                            if (!objResponse.has("account")) {
                                                if (parent.fpin != null) {
                                                    parent.fpin.pulse(1000l, false);
                                                }
                                                loginFlag = false;
                                            } else {
                                                if (parent.fpin != null) {
                                                    parent.fpin.pulse(200L, false);
                                                }
                                                parent.UpdateAccount(objResponse, true);
                                                Utils.saveToFile("smartcontrol.txt", objResponse.toString());
                                                // Recorded only after the object was applied, so if
                                                // the object fetch fails or has no account key, the
                                                // same version is fetched again on the next pass.
                                                last_version = versionResponse.getInt("gw_version");
                                            }
                                        } else {
                                            if (parent.fpin != null) {
                                                parent.fpin.pulse(1000l, false);
                                            }
                                            parent.debug("[HTTP_SERVICES] update version: fail [" + url.replace("account_pass=" + account_pass, "account_pass=***") + "]");
                                        }
                                    }
                                }
                            } else {
                                if (parent.fpin != null) {
                                    parent.fpin.pulse(1000l, false);
                                }
                                parent.debug("[HTTP_SERVICES] check version: fail [" + url.replace("account_pass=" + account_pass, "account_pass=***") + "]");
                            }
                        }
                    }

                    // The user database is fetched whenever the current flag differs from the last
                    // applied one, for example 3 against -1 after a reset. Failures leave both
                    // values unchanged, so the fetch is retried on every pass.
                    if ((parent.user_update_flag != parent.last_user_update_flag)) {
                        String url = "http://cloud.gateway.example:11004/" + SmartControlGW.Context + "SmartControlRequestObj?account_id=" + parent.account_id + "&command=request_user_db&account_pass=" + account_pass;
                        JSONObject userDbResponse = SmartControlGWThread.readJsonFromUrl(url);
                        if (userDbResponse != null) {
                            int result = userDbResponse.getInt("result");
                            if (result == 1) {
                                parent.debug("[HTTP_SERVICES] request_user_db:ok");
                                // After a successful fetch the flag is set to 0 and recorded as
                                // applied, so the next fetch waits until a login copies in a
                                // different value.
                                parent.user_update_flag = 0;

                                JSONArray user_lib = userDbResponse.getJSONArray("user_lib");

                                // The new map is filled completely before it replaces
                                // parent.AllUser, so readers see either the old or the new user
                                // set and never a partial one.
                                ConcurrentHashMap<String, SmartControlUserClass> allUser = new ConcurrentHashMap<>();
                                for (int i = 0; i < user_lib.length(); i++) {
                                    JSONObject userJson = user_lib.getJSONObject(i);
                                    SmartControlUserClass user = new SmartControlUserClass();
                                    user.setJSONObj(userJson);

                                    // Keys are lower-cased usernames, so two entries that differ
                                    // only in case collapse into one, and the later entry in
                                    // user_lib wins.
                                    allUser.put(user.tu_username.toLowerCase(), user);

                                }

                                //save to file
                                Utils.saveToFile("alluser.txt", userDbResponse.toString());
                                parent.AllUser = allUser;
                                parent.last_user_update_flag = parent.user_update_flag;
                            } else {
                                parent.debug("[HTTP_SERVICES] request_user_db:fail");
                            }
                        } else {
                            parent.debug("[HTTP_SERVICES] request_user_db:fail");
                        }
                    }

                    // The template is fetched when its version differs from the last applied one.
                    // last_template_version is updated only after a reply that holds a template,
                    // so a failed or null reply is retried on the next pass.
                    if ((parent.template_version != parent.last_template_version)) {
                        String url = "http://cloud.gateway.example:11004/" + SmartControlGW.Context + "SmartControlRequestObj?account_id=" + parent.account_id + "&command=request_template&account_pass=" + account_pass;
                        parent.debug("[HTTP_SERVICES] uploading template " + url.replace("account_pass=" + account_pass, "account_pass=***"));
                        JSONObject templateResponse = SmartControlGWThread.readJsonFromUrl(url);
                        if (templateResponse != null) {
                            if (templateResponse.has("template")) {
                                parent.debug("[HTTP_SERVICES] uploading template done");
                                parent.debug("[HTTP_SERVICES] template :" + templateResponse.toString());
                                parent.UpdateTemplate(templateResponse);
                                Utils.saveToFile("smartcontrol_template.txt", templateResponse.toString());
                                parent.last_template_version = parent.template_version;
                            } else {
                                parent.debug("[HTTP_SERVICES] uploading template failure");

                            }
                        }
                    }

                } else {
                    if (parent.fpin != null) {
                        parent.fpin.pulse(1000l, false);
                    }
                }
            } catch (Throwable e) {
                parent.warn("run:", e);
            }

            try {
                // Example: a pass that starts at 29 raises the counter to 30, which resets it to
                // 0, clears loginFlag and handles at most one queued firmware file. The next pass
                // then runs the connection check and a fresh login.
                firmware_counter++;
                if (firmware_counter >= 30) {
                    firmware_counter = 0;
                    loginFlag = false;
                    String tempS = parent.DownloadAndExecuteFile.poll();
                    if (tempS != null) {
                        parent.download_firmware(tempS);
                    }
                } else {
                    // Discovery is spread over the cycle: it starts after the counter reaches 1,
                    // and its results are processed at 6 and 11. This gives the scan about five
                    // passes each time before processing.
                    if (firmware_counter == 1) {
                        parent.debug("[INFO] Scanning Orvibo/Onvif client");
                        if (parent.ocw != null) {
                            parent.ocw.DoDiscovery();
                        }
                    } else if (firmware_counter == 6) {
                        if (parent.ocw != null) {
                            parent.ocw.processDiscovery();
                        }
                    } else if (firmware_counter == 11) {
                        if (parent.ocw != null) {
                            parent.ocw.processDiscovery2();
                        }

                    }
                }

                // The account is saved on every pass, whether or not the network part succeeded.
                parent.account.save_to_file();
                parent.debug("[INFO] " + parent.infoServer());

                // One-second pause between passes; one full counter cycle of 30 passes therefore
                // takes at least 30 seconds, plus request time.
                Thread.sleep(1000L);
            } catch (Throwable ex) {
                parent.warn("run:", ex);
            }

        } //while      

    }

    /**
     * Asks the server with only the serial number. Only a reply with result 1 promotes the cloud
     * type to 2; any other reply, or an exception, leaves it unchanged and is logged.
     */
    void updateCloudType() {
        try {
            String url = "http://cloud.gateway.example:11004/" + SmartControlGW.Context + "SmartControlRequestObjAuth?command=update_machine_info&serial_number=" + URLEncoder.encode(parent.serial_number, "UTF-8");
            parent.debug("[HTTP_SERVICES] update_machine_info [" + url + "]");
            JSONObject response = SmartControlGWThread.readJsonFromUrl(url);
            if (response != null) {
                if (response.has("result") && response.getInt("result") == 1) {
                    parent.cloud_type = 2;
                }

            }
 
        } catch (Throwable ex) {
            parent.warn("run:", ex);
        }
    }

}
