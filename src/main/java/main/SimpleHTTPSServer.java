/*
 * Runs an HTTP endpoint on port 8000 under /SmartControl that turns query-string commands into
 * reads and changes of one account's devices, sensors, connections, rooms, scenes and schedules,
 * and answers each request with a JSON object. The constructor starts the server with a single
 * MyHandler. For each request, handle parses the raw query with queryToMap and decode, resolves
 * the account and user through SmartControlGW.Server.getCurrentAccountId, then dispatches on the
 * command parameter through four guarded groups. The first group runs for any resolved account;
 * the later groups need no user, a user with tu_rules 0, or the matching tu_command, tu_scene or
 * tu_add flag. Replies, including those for caught exceptions, go out with status 200.
 */
package main;

import SmartControlLibMain.ConnectionRecord;
import SmartControlLibMain.DeviceGroupTypeRecord;
import SmartControlLibMain.RoomObjBase;
import SmartControlLibMain.SceneBase;
import SmartControlLibMain.SmartControlUserClass;
import SmartControlLibMain.SmartDeviceBase;
import SmartControlLibMain.SmartDeviceSensorBase;
import SmartControlLibMain.SmartDeviceSensorLibBase;
import SmartControlLibMain.TimeTableBase;
import SmartControlLibMain.Utils;
import SmartControlLibMain.connectionDetailRecord;

import ZaldeZa.AccountGW;
import ZaldeZa.AccountUserRec;
import ZaldeZa.SmartDeviceSensorGW;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the HTTP server's lifetime: it is started from the constructor, and no shown member stops
 * or returns it.
 */
public class SimpleHTTPSServer {
 SmartControlGW parent;
 public SimpleHTTPSServer(SmartControlGW _parent) {
  parent=_parent;
  try {
   SmartControlGW.println("[HTTP] SimpleHTTPSServer.init()");
   // Built from a port alone, so the address is the wildcard one and the server listens on every
   // local interface. It serves plain HTTP through com.sun.net.httpserver.HttpServer.
   InetSocketAddress address = new InetSocketAddress( 8000);
   // A backlog of 0 lets the system choose its default queue length for pending connections.
   HttpServer httpServer = HttpServer.create(address, 0);
   httpServer.createContext("/SmartControl", new MyHandler( ));
   // A null executor selects the default one, which runs handle on the thread created by start(),
   // so requests are processed one after another.
   httpServer.setExecutor(null);
   httpServer.start();
  } catch (Exception exception) {
   SmartControlGW.println("[HTTP] Failed to create HTTPS server on port 8000 of localhost");
  }
 }

 /**
  * Being a static nested class, the handler cannot reach the outer parent field. It works only
  * through SmartControlGW's static members, and one instance serves all requests.
  */
 public static class MyHandler implements HttpHandler {
  /**
   * Shared by all requests; only login uses it, to draw each new account_pass value.
   */
  private static final SecureRandom sessionRandom = new SecureRandom();
  /**
   * Splits on & first and then on the first = only, so "a=1&b&c=x=y" gives a→1, b→"" and c→"x=y".
   * A repeated name keeps its last value, and a null query gives an empty map.
   */
  public   Map< String,  String> queryToMap(String query) {
   Map<String, String> result = new HashMap < String, String > ();
   if (query == null)
    return result;
   for (String param: query.split("&")) {
    String pair[] = param.split("=", 2);
    if (pair.length > 1) {
     result.put(decode(pair[0]), decode(pair[1]));
    } else {
     result.put(decode(pair[0]), "");
    }
   }
   return result;
  }

  // Each name and value is decoded only after the raw query is split, so an encoded & or = stays
  // in its value; + stays itself, as in getQuery().
  static String decode(String s) {
   // Example: "a+b%20c" becomes "a+b c". A malformed % sequence makes URLDecoder throw
   // IllegalArgumentException, which reaches handle's catch block.
   return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  /**
   * Builds one JSON reply per request. Every command writes "result" or "error" into jsond, and
   * anything thrown along the way, including NumberFormatException from Integer.parseInt on a
   * missing or non-numeric parameter, is answered with a stack trace.
   */
  public void handle(HttpExchange t) throws IOException {
   try {
    SmartControlGW.println("[HTTP] " + t.getRequestMethod());
    String tempS=t.getRequestURI().toASCIIString();
    SmartControlGW.println("[HTTP] " + tempS);
    // The raw, still-encoded query is used so that queryToMap splits before decode runs.
    final String queryString = t.getRequestURI().getRawQuery();
    Map<String, String> params = queryToMap(queryString);
    JSONObject jsond = null;
    jsond=new JSONObject();
    // The session lookup receives the same jsond that is sent back, and its record carries the
    // account object ao and the user object uo used by every check below.
    SessionRecord sr= SmartControlGW.Server.getCurrentAccountId(params,  jsond);
    AccountGW ao=sr.ao;
    SmartControlUserClass uo=sr.uo;
    // With no account, no command runs and jsond is sent in whatever state the lookup left it.
    if (ao!=null) {
     ao.debug("[HTTP] SmartControlRequestObj-QueryString:" + queryString);
     // A request without a command parameter fails in command.equals with a NullPointerException
     // and is answered by the catch block.
     String command = params.get("command");
     // Stays true until some branch handles the command; each later group is entered only while it
     // is still true.
     boolean noDoneFlag = true;
     if (command.equals("login")) {
      // A null uo passes this check, so login succeeds without a user object and reports tu_rules
      // as 0.
      if (uo!=null && uo.tu_flag != 1) {
       jsond.put("error", "1008"); // 1008：帳號已停用
      } else {
       jsond.put("result", "1");
       jsond.put("cloud_type", SmartControlGW.Server.cloud_type);
       jsond.put("serial_no", ao.serial_no);
       jsond.put("tu_rules", uo == null ? 0 : uo.tu_rules);
       AccountUserRec aur = new AccountUserRec();
       aur.user_name = params.get("user_name");
       // 0x1b7740 is 1,800,000 milliseconds added to the current time.
       aur.timeout = System.currentTimeMillis() + 0x1b7740; //30min
       aur.userClass = uo;
       // nextInt covers the whole int range, so the key handed back as account_pass can be
       // negative or zero.
       int accountPass = sessionRandom.nextInt();
       SmartControlGW.Server.SmartAccountUser.put( accountPass, aur);
       jsond.put("account_pass", accountPass);
      }
      noDoneFlag = false;
     } else
     if (command.equals("debug")) {
      // Only the presence of debug_flag counts, so even "debug_flag=" with an empty value turns
      // debugging on; its absence turns it off and answers result 2.
      if (params.get("debug_flag") != null) {
       jsond.put("result", "1");
       SmartControlGW.debugflag = true;
      } else {
       SmartControlGW.debugflag  =false;
       jsond.put("result", "2");
      }
      noDoneFlag = false;
     }else 
      if (command.equals("upload_tbl_user")) {
       // Only clears Sgt.loginFlag; nothing else in the reply depends on it.
       SmartControlGW.Server.Sgt.loginFlag=false;
      jsond.put("result", "1");
      noDoneFlag = false;
     } else
     if (command.equals("request_version")) {
      jsond.put("result", "1");
      jsond.put("view_version", ao.account_viewVersion);
      jsond.put("gw_version", ao.account_gwVersion);
      jsond.put("cloud_type", SmartControlGW.Server.cloud_type);
      jsond.put("serial_no", ao.serial_no);
      noDoneFlag = false;
     } else
     if (command.equals("request_obj")) {
      jsond.put("result", "1");
      jsond.put("test", "1");
      // Unlike request_version, this reply reports the view version raised by 1000.
      jsond.put("view_version", ao.account_viewVersion + 1000);
      jsond.put("gw_version", ao.account_gwVersion);
      jsond.put("account", ao.getJSONObject(uo));
      JSONArray list2 = new JSONArray();
      // JSONObject.put keeps a reference to the array, so the entries added in the loop below
      // still appear in the reply.
      jsond.put("DeviceGroupType", list2);
      for (Map.Entry < Integer, DeviceGroupTypeRecord > entry: ao.DeviceGroupType.entrySet()) {
       DeviceGroupTypeRecord value = entry.getValue();
       list2.put(value.getJSONObject());
      }
      // Rebinding list2 leaves the already stored DeviceGroupType array unchanged; the new array
      // is filled for smartDeviceSensorLib.
      list2 = new JSONArray();
      jsond.put("smartDeviceSensorLib", list2);
      for (Map.Entry < Integer, SmartDeviceSensorLibBase > entry: ao.smartDeviceSensorLib.entrySet()) {
       SmartDeviceSensorLibBase value = entry.getValue();
       list2.put(value.getJSONObject());
      }
      noDoneFlag = false;
     } else
     if (command.equals("request_sensor_history")) {
      // Answers error 1 when the id parses but no sensor has it.
      int device_id = Integer.parseInt(params.get("sensor_db_id"));
      SmartDeviceSensorBase sd = ao.SmartSensorMap.get(device_id);
      if (sd != null) {
      jsond.put("result", "1");
      JSONObject jsond2 = new JSONObject();
      sd.getJSONObjectHistory(jsond2);
      jsond.put("device", jsond2);
      } else
       jsond.put("error", "1");
      noDoneFlag = false;
     }
     // Sensor-value commands run without a user, with tu_rules 0, or when tu_command is 1. When
     // the guard fails, the command falls through to the later groups.
     if (noDoneFlag && (uo==null || uo.tu_rules==0 || uo.tu_command==1)) {
     if (command.equals("update_sensor_value_toggle")) {
      int sensor_db_id = Integer.parseInt(params.get("sensor_db_id"));
      int time = Utils.ParseInt(params.get("timer"));
      int attr = Utils.ParseInt(params.get("attr"));
      // A sensor that is not a SmartDeviceSensorGW throws ClassCastException here and is answered
      // by the catch block.
      SmartDeviceSensorGW si = (SmartDeviceSensorGW) ao.SmartSensorMap.get(sensor_db_id);
      if (si != null) {
       // Only an output of 0 becomes 1; any other value, such as 5, becomes 0.
       int value=si.getOutputValue(); 
       if (value==0)value=1;
       else
        value=0; 
       si.fromServer_ForceSetValue(value, attr, time);
       jsond.put("result", "1");
      } else
       jsond.put("error", "1");
      ao.debug("result " + command + ":" + jsond.toString());
      noDoneFlag = false;
     } else
     if (command.equals("update_sensor_value")) {
      int sensor_db_id = Integer.parseInt(params.get("sensor_db_id"));
      int value = Utils.ParseInt(params.get("value"));
      int time = Utils.ParseInt(params.get("timer"));
      int attr = Utils.ParseInt(params.get("attr"));
      SmartDeviceSensorGW si = (SmartDeviceSensorGW) ao.SmartSensorMap.get(sensor_db_id);
      if (si != null) {
       si.fromServer_ForceSetValue(value, attr, time);
       jsond.put("result", "1");
      } else
       jsond.put("error", "1");
      ao.debug("result " + command + ":" + jsond.toString());
      noDoneFlag = false;
     }
     }
     // change_scene needs no user, tu_rules 0, or tu_scene set to 1.
     if (noDoneFlag &&    (uo==null || uo.tu_rules==0 || uo.tu_scene==1)) {
      if (command.equals("change_scene")) {
      String scene_id_str = params.get("scene_db_id");
      int scene_id = Integer.parseInt(scene_id_str);
      if (ao.doChangeScene(scene_id, false)) {
       jsond.put("result", "1");
      } else
       jsond.put("error", "1");
      noDoneFlag = false;
     }
     }
     // The last group needs no user, tu_rules 0, or tu_add set to 1. If this guard fails while no
     // branch has handled the command, the reply is error 1009. If it passes and the command
     // matches none of its branches, no result or error is added.
     if (noDoneFlag &&  (uo==null || uo.tu_rules==0 || uo.tu_add==1)) {
     if (command.equals("add_device")) {
      String dev_id_str = params.get("new_device_db_id");
      int dev_id = Integer.parseInt(dev_id_str);
      String room_db_id_str = params.get("wizard_dev_room_id");
      int room_db_id = 0;
      // wizard_dev_room_id, advance_configure and uploadToCloud are optional and default to 0, but
      // a present value must parse as an int.
      if (room_db_id_str != null)
       room_db_id = Integer.parseInt(room_db_id_str);
      String advance_configure_str = params.get("advance_configure");
      int advance_configure = 0;
      if (advance_configure_str != null)
       advance_configure = Integer.parseInt(advance_configure_str);
      String uploadToCloud_str = params.get("uploadToCloud");
      int uploadToCloud = 0;
      if (uploadToCloud_str != null)
       uploadToCloud = Integer.parseInt(uploadToCloud_str);
      int new_dev_id = SmartControlGW.Server.WizardObject(ao, ao.ta_account_id, dev_id, params.get("wizard_device_serial"), params.get("wizard_device_name"), params.get("wizard_device_description"), params.get("wizard_config_file"), room_db_id, advance_configure, uploadToCloud);
      // WizardObject signals failure with -1; any other returned id counts as success.
      if (new_dev_id != -1) {
       jsond.put("result", "1");
      } else
       jsond.put("error", "1");
     } else
     if (command.equals("update_device")) {
      int device_id = Integer.parseInt(params.get("device_db_id"));
      SmartDeviceBase sd = ao.SmartDeviceMap.get(device_id);
      if (sd != null) {
       // Absent name or description parameters store null into the device.
       sd.device_name = params.get("device_name");
       sd.device_desc = params.get("device_desc");
       sd.updateVersion(true);
       jsond.put("result", "1");
      } else
       jsond.put("error", "1");
     } else
     if (command.equals("delete_device")) {
      String dev_id_str = params.get("device_db_id");
      int dev_id = Integer.parseInt(dev_id_str);
      if (ao.DeleteObj(ao, dev_id)) {
       jsond.put("result", "1");
      } else
       jsond.put("error", "1");
     } else
     if (command.equals("update_sensor")) {
      int sensor_db_id = Integer.parseInt(params.get("sensor_db_id"));
      SmartDeviceSensorBase si = ao.SmartSensorMap.get(sensor_db_id);
      if (si != null) {
       si.sensor_desc = params.get("sensor_desc");
       si.sensor_name = params.get("sensor_name");
       // tempS is reused from the logging above. Each of the four fields is reset to 0 when its
       // parameter is missing, and sensor_sub_type2_param must hold at least three elements.
       tempS =params.get("input_type");
       // The cast keeps only the low 8 bits, so 300 is stored as 44.
       if (tempS!=null)
        si.sensor_sub_type2=(byte)Integer.parseInt(tempS);
       else
     si.sensor_sub_type2=0;
       // The short casts keep the low 16 bits, so 70000 is stored as 4464.
       tempS =params.get("Input_param_1");
       if (tempS!=null)
        si.sensor_sub_type2_param[0]=(short)Integer.parseInt(tempS);
       else
       si.sensor_sub_type2_param[0]=0;
       tempS =params.get("Input_param_2");
       if (tempS!=null)
        si.sensor_sub_type2_param[1]=(short)Integer.parseInt(tempS);
       else
       si.sensor_sub_type2_param[1]=0;
       tempS =params.get("Input_param_3");
       if (tempS!=null)
        si.sensor_sub_type2_param[2]=(short)Integer.parseInt(tempS);
       else
       si.sensor_sub_type2_param[2]=0;
       ao.updateVersion();
       jsond.put("result", "1");
      } else
       jsond.put("error", "3");
     } else
     if (command.equals("update_sensor_scene")) {
      int sensor_db_id = Integer.parseInt(params.get("sensor_db_id"));
      SmartDeviceSensorGW si = (SmartDeviceSensorGW) ao.SmartSensorMap.get(sensor_db_id);
      if (si != null) {
       int rules = Utils.ParseInt(params.get("rules"));
       int schedule_flag = Utils.ParseInt(params.get("schedule_flag"));
       // -2 marks a value left unset. The schedule pair is read only when schedule_flag is not -2,
       // and the pin value and timer only when pin_def_value_attr is not -2.
       int schedule_mode = -2;
       int schdule_select = -2;
       if (schedule_flag != -2) {
        schedule_mode = Utils.ParseInt(params.get("schedule_mode"));
        schdule_select = Utils.ParseInt(params.get("schedule_select"));
       }
       int pin_def_value_attr = Utils.ParseInt(params.get("pin_def_value_attr"));
       int pin_def_value_timer = -2;
       int pin_def_value = -2;
       if (pin_def_value_attr != -2) {
        pin_def_value = Utils.ParseInt(params.get("pin_def_value"));
        pin_def_value_timer = Utils.ParseInt(params.get("pin_def_value_timer"));
       }
       // scene_db_id is required and parsed only after the optional values are read.
       int scene_db_id = Integer.parseInt(params.get("scene_db_id"));
       SceneBase sceneObj = ao.SceneMap.get(scene_db_id);
       if(sceneObj==null) {
        jsond.put("error", "4");       
       }else {
       int updateSceneFlag=si.updateSceneObj(sceneObj, rules, schedule_flag, schedule_mode, pin_def_value_attr, pin_def_value, pin_def_value_timer, schdule_select);
       // Error codes here: 3 for no sensor, 4 for no scene, and 2 when updateSceneObj returns 0 or
       // less. refresh_schedule runs only on success.
       if (updateSceneFlag>0) {
        si.refresh_schedule();
        jsond.put("result", "1");
        
       } else
        jsond.put("error", "2");
       }
      } else
       jsond.put("error", "3");
     } else
     if (command.equals("add_connection")) {
      boolean errorFlag=false;
      int id = Utils.ParseInt(params.get("id"));
      int ref_sensor_id = Utils.ParseInt(params.get("ref_sensor_db_id"));
      int sensor_id = Integer.parseInt(params.get("sensor_db_id"));
   
      String connection_desc = "";
      int connection_input_condition = 0;
      int triger_mode = 0;
      int connection_input_option = 0;
      int connection_input_option2 = 0;
      // Only when id is -2 are the input side's description and options read from the request;
      // otherwise they stay "" and 0, though sensor_db_id must still parse.
      if (id == -2) {
       int connection_mode = 0;
       int connection_scha = 0;
       int connection_schb = 0;
       triger_mode = 0;
       int connection_data = 0;
       connection_data = Integer.parseInt(params.get("connection_data"));
       connection_desc = params.get("tii_name");
       // Packs trigger mode into bits 0–1, connection mode into bits 2–3, the two schedule flags
       // into bits 4 and 5, and connection_data into bits 6–8. With the other parts 0,
       // connection_data 5 gives 320 and 9 gives (9&7)<<6 = 64.
       connection_input_condition = (triger_mode & 3) + ((connection_mode & 3) << 2) + ((connection_scha & 1) << 4) + ((connection_schb & 1) << 5) + ((connection_data & 7) << 6);
       SmartDeviceSensorBase sourceSi = ao.SmartSensorMap.get(sensor_id);
       if (sourceSi != null) {
        connection_input_option = sourceSi.getDisplayValue(params.get("connection_input_option"),0);
        connection_input_option2 = sourceSi.getDisplayValue(params.get("connection_input_option2"),
         0);
       }else {
        errorFlag=true;
       }
      }
      int output_type = Utils.ParseInt(params.get("output_type"));
      // ao.scene_db_id is passed as the fallback when scene_db_id is not given.
      int scene_db_id=Utils.ParseInt(params.get("scene_db_id"),ao.scene_db_id);
      int connection_output_condition = -2;
      int connection_output_option = -2;
      int connection_output_timer = -2;
      int connection_output_attr = -2;
      // The output side is filled only when output_type is not -2; otherwise all four output
      // values stay -2. A missing target sensor sets errorFlag, as a missing source does above.
      if (output_type != -2) {
       connection_output_condition = output_type;
       SmartDeviceSensorBase destSi = ao.SmartSensorMap.get(ref_sensor_id);
       if(destSi!=null) {
       connection_output_option = destSi.getDisplayValue(params.get("connection_output_option"), 1);
       connection_output_timer = Integer.parseInt(params.get("connection_output_timer"));
       connection_output_attr = Integer.parseInt(params.get("connection_output_attr"));
       }
       else {
        errorFlag=true;
       }
      }
      if(errorFlag) {
       jsond.put("error", "2");       
      }
      else
      if (ao.AddLink(ref_sensor_id, sensor_id, connection_desc, connection_input_condition, connection_output_condition, connection_input_option, connection_input_option2, connection_output_option, connection_output_timer, connection_output_attr,scene_db_id, id, jsond )) {
       jsond.put("result", "1");
      } else
       jsond.put("error", "1");
     } else
     if (command.equals("update_connection")) {
      boolean resultFlag=true;
      // Mode 1 updates only the input side, mode 2 only the output side, and -2 both. With mode 1,
      // tcd_id stays -2, crd stays null and dest_device_db_id stays 0.
      int mode = Utils.ParseInt(params.get("mode"));
      int id = Integer.parseInt(params.get("id"));
      int tcd_id=-2;
      ConnectionRecord conRec = ao.SmartConnRecMap.get(id);
     if(conRec!=null) {
      connectionDetailRecord crd = null;
      SmartDeviceSensorBase sourceSi = ao.SmartSensorMap.get(conRec.source_sensor_db_id);
      SmartDeviceSensorBase destSi = null;
      if (sourceSi != null) {
       String tii_name = "";
       int connection_input_condition = 0;
       int connection_output_condition = 0;
       int connection_output_option = 0;
       int connection_output_timer = 0;
       int connection_output_attr = 0;
       int connection_input_option = 0;
       int connection_input_option2 = 0;
       int dest_device_db_id = 0;
       if (mode == -2 || mode == 1) {
        tii_name = params.get("tii_name");
        connection_input_option = sourceSi.getDisplayValue(params.get("connection_input_option")
         , 0);
        connection_input_option2 = sourceSi.getDisplayValue(params.get("connection_input_option2"),
         0);
        int triger_mode = 0;
        int connection_mode = 0;
        int connection_scha = 0;
        int connection_schb = 0;
        int connection_data = Integer.parseInt(params.get("connection_data"));
        // Same bit layout as in add_connection, with only connection_data taken from the request.
        connection_input_condition = (triger_mode & 3) + ((connection_mode & 3) << 2) + ((connection_scha & 1) << 4) + ((connection_schb & 1) << 5) + ((connection_data & 7) << 6);
       }
       if (mode == -2 || mode == 2) {
        tcd_id = Integer.parseInt(params.get("tcd_id"));
        crd = conRec.getDetail(tcd_id);
        // The assignment inside the condition makes destSi the target sensor of that detail
        // whenever the detail exists.
        if (crd != null && (destSi = ao.SmartSensorMap.get(crd.dest_sensor_db_id)) != null) {
        dest_device_db_id = destSi.device.device_db_id;
        int output_type = Integer.parseInt(params.get("output_type"));
        connection_output_condition = output_type;
        connection_output_option = destSi.getDisplayValue(params.get("connection_output_option"),1);
        connection_output_timer = Utils.ParseInt(params.get("connection_output_timer"));
        connection_output_attr = Utils.ParseInt(params.get("connection_output_attr"));
        } else
         crd = null; // no such detail or target sensor: UpdateLink refuses it
       }
       // Error codes: 20 for no connection record, 22b for a missing source sensor, and 22 when
       // UpdateLink returns false.
       if (ao.UpdateLink( id, tcd_id, conRec, crd, tii_name, connection_input_condition , connection_output_condition, connection_input_option, connection_input_option2, connection_output_option, connection_output_timer, connection_output_attr,sourceSi.device.device_db_id, dest_device_db_id,mode )) {
        jsond.put("result", "1");
       } else {
        jsond.put("error", "22");
        resultFlag=false;
       }
      } else {
       jsond.put("error", "22b");
       resultFlag=false;
      }
     }else {
      jsond.put("error", "20");
      resultFlag=false;
     }
     if(resultFlag)jsond.put("result", "1");
     } else
     if (command.equals("delete_connection")) {
      int id = Utils.ParseInt(params.get("id"));
      int tcd_id = Utils.ParseInt(params.get("tcd_id"));
      ConnectionRecord conRec = ao.SmartConnRecMap.get(id);
     if (conRec != null) {
      // Passes the current number of details together with the record's source sensor and scene.
      // Error 2 means no record has that id.
      if (ao.deleteLink(id, tcd_id, conRec.conDetail.size(), conRec.source_sensor_db_id, conRec.scene_db_id))
       jsond.put("result", "1");
      else
       jsond.put("error", "1");
     } else{
      jsond.put("error", "2");   
     }
    }
     else
     if (command.equals("add_room")) {
      // Latitude, longitude and type default to 0, and a present but non-numeric value throws from
      // parseDouble or parseInt.
      RoomObjBase ro = new RoomObjBase(ao.fparent, ao);
      if (ro != null) {
       ro.RoomName = params.get("RoomName");
       ro.filename = params.get("filename");
       ro.tr_lat = 0;
       ro.tr_long = 0;
       ro.tr_type = 0;
       tempS = params.get("tr_lat");
       if (tempS != null)
        ro.tr_lat = Double.parseDouble(tempS);
       tempS = params.get("tr_long");
       if (tempS != null)
        ro.tr_long = Double.parseDouble(tempS);
       tempS = params.get("tr_type");
       if (tempS != null)
        ro.tr_type = Integer.parseInt(tempS);
       if (ro.newRecord()) {
        // The map key is Room_db_id as read after newRecord returns true, and the room is added to
        // RoomMap only when the insert succeeds.
        ao.RoomMap.put(ro.Room_db_id, ro);
        ao.updatePageVersion();
        jsond.put("result", "1");
       } else
        jsond.put("error", "1");
      } else
       jsond.put("error", "2");

     } else
     if (command.equals("update_room")) {
      String room_id_str = params.get("room_db_id");
      int room_id = Integer.parseInt(room_id_str);
      RoomObjBase ro = ao.RoomMap.get(room_id);
      if (ro != null) {
       // Name and filename are overwritten before updateDb, so a failed save still leaves the new
       // values in memory.
       ro.RoomName = params.get("RoomName");
       ro.filename = params.get("filename");
       if (ro.updateDb()) {
        ao.updatePageVersion();
        jsond.put("result", "1");
       } else
        jsond.put("error", "1");
      } else
       jsond.put("error", "2");

     } else
     if (command.equals("delete_room")) {
      //what if child obj reference it?
      String room_db_id_str = params.get("room_db_id");
      int room_db_id = Integer.parseInt(room_db_id_str);
      RoomObjBase ro = ao.RoomMap.get(room_db_id);
      if (ro != null) {
       // The room leaves RoomMap only after its record is deleted; arrangeRoom and
       // updatePageVersion then run on the reduced map.
       if (ro.deleteRecord()) {
        ao.RoomMap.remove(room_db_id);
        ao.arrangeRoom();
        ao.updatePageVersion();
        jsond.put("result", "1");
       } else
        jsond.put("error", "1");
      } else
       jsond.put("error", "2");
     } else
     if (command.equals("update_device_room")) {
      // Despite the variable name, the id is a device id looked up in SmartDeviceMap, and
      // room_db_id is required.
      int sensor_id = Integer.parseInt(params.get("device_db_id"));
      SmartDeviceBase sd = ao.SmartDeviceMap.get(sensor_id);
      if (sd != null) {
       int room_db_id = Integer.parseInt(params.get("room_db_id"));
       int td_x = Utils.ParseInt(params.get("td_x"), 0);
       int td_y = Utils.ParseInt(params.get("td_y"), 0);
       // The device's room and its td_x, td_y coordinates (default 0) are changed only after
       // AddSensorToRoom accepts them.
       if (ao.AddSensorToRoom(ao, room_db_id, sd, td_x, td_y)) {
        sd.id_room = room_db_id;
        sd.td_x = td_x;
        sd.td_y = td_y;
        ao.arrangeRoom();
        sd.updatePageVersion();
        jsond.put("result", "1");
       } else
        jsond.put("error", "1");
      } else
       jsond.put("error", "2");
     } else
     if (command.equals("add_scene")) {
      SceneBase so = new SceneBase(ao.fparent, ao);
      if (so != null) {
       so.scene_name = params.get("scene_name");
       so.scene_filename = params.get("filename");
       // On a successful insert the scene goes into SceneMap under its scene_db_id and is also
       // passed to add_new_scene before updateVersion.
       if (so.newRecord()) {
        ao.SceneMap.put(so.scene_db_id, so);
        ao.add_new_scene(so);
        ao.updateVersion();
        jsond.put("result", "1");
       } else
        jsond.put("error", "1");
      } else
       jsond.put("error", "2");
     } else
     if (command.equals("delete_scene")) {
      //what if child obj reference it?
      String scene_db_id_str = params.get("scene_db_id");
      int scene_db_id = Integer.parseInt(scene_db_id_str);
      SceneBase sm = ao.SceneMap.get(scene_db_id);
      if (sm != null) {
       // The scene is removed from SceneMap only after deleteRecord succeeds.
       if (sm.deleteRecord()) {
        ao.SceneMap.remove(sm.scene_db_id);
        ao.updateVersion();
        jsond.put("result", "1");
       } else
        jsond.put("error", "1");
      } else
       jsond.put("error", "2");
     } else

     if (command.equals("add_schedule")) {
      TimeTableBase tt = new TimeTableBase(ao.fparent, ao);
      if (tt != null) {
       tt.timetable_name = params.get("sch_name");
       tt.timetable_desc = params.get("sch_desc");
       tt.timetable_filename = params.get("sch_filename");
       tt.sensor_lib_db_id = Utils.ParseInt(params.get("sensor_lib_db_id"));
       // New schedules are always created with timetable_flag 3; update_schedule does not change
       // it.
       tt.timetable_flag = 3;
       if (tt.newRecord()) {
        ao.timetable.put(tt.timetable_db_id, tt);
        ao.updateVersion();
        jsond.put("result", "1");
       } else
        jsond.put("error", "1");
      } else
       jsond.put("error", "2");
     } else

     if (command.equals("delete_schedule")) {
      //what if child obj reference it?
      String sch_db_id_str = params.get("sch_db_id");
      int sch_db_id = Integer.parseInt(sch_db_id_str);
      TimeTableBase tt = ao.timetable.get(sch_db_id);
      if (tt != null) {
       // As with scenes, the map entry is dropped only after the record is deleted.
       if (tt.deleteRecord()) {
        ao.timetable.remove(tt.timetable_db_id);
        ao.updateVersion();
        jsond.put("result", "1");
       } else
        jsond.put("error", "1");
      } else
       jsond.put("error", "2");
     } else

     if (command.equals("update_schedule")) {
      String sch_db_id_str = params.get("sch_db_id");
      int sch_db_id = Integer.parseInt(sch_db_id_str);
      TimeTableBase tt = ao.timetable.get(sch_db_id);
      if (tt != null) {
       tt.timetable_name = params.get("sch_name");
       tt.timetable_desc = params.get("sch_desc");
       tt.timetable_filename = params.get("sch_filename");
       tt.sensor_lib_db_id = Utils.ParseInt(params.get("sensor_lib_db_id"));
       // Unlike the add and delete branches, this branch answers error 2 when the save fails and
       // error 1 when no schedule has the id.
       if (tt.updateDb()) {
        ao.updateVersion();
        jsond.put("result", "1");
       } else
        jsond.put("error", "2");
      } else
       jsond.put("error", "1");
     } else


     if (command.equals("add_task_schedule")) {
      String sch_db_id_str = params.get("sch_db_id");
      int sch_db_id = Integer.parseInt(sch_db_id_str);
      String sch_db_idx_str = params.get("sch_db_idx");
      int sch_db_idx = Integer.parseInt(sch_db_idx_str);
      TimeTableBase tt = ao.timetable.get(sch_db_id);
      if (tt != null) {
       // The whole parameter map is handed to SaveTaskSchedule. On success last_datetime and
       // last_action are reset to 0.
       if (tt.SaveTaskSchedule(params, sch_db_idx)) {
        tt.last_datetime = 0;
        tt.last_action = 0;
        jsond.put("result", "1");
       } else
        jsond.put("error", "2");
      } else
       jsond.put("error", "1");
     } else
     if (command.equals("delete_task_schedule")) {
      String sch_db_id_str = params.get("sch_db_id");
      int sch_db_id = Integer.parseInt(sch_db_id_str);
      String sch_db_idx_str = params.get("sch_db_idx");
      int sch_db_idx = Integer.parseInt(sch_db_idx_str);
      TimeTableBase tt = ao.timetable.get(sch_db_id);
      if (tt != null) {
       // Error 2 when deleteRecordIndex refuses the index, error 1 when no schedule has the id.
       if (tt.deleteRecordIndex(sch_db_idx)) {
        jsond.put("result", "1");
       } else
        jsond.put("error", "2");
      } else
       jsond.put("error", "1");
     }
     } else if (noDoneFlag)
      jsond.put("error", "1009");
    }
    String response = jsond.toString();
    SmartControlGW.Server.debug("[HTTP] response:" + response);
    HttpExchange httpExchange = t;
    // allow cross-origin requests
    httpExchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
    // getBytes() uses the platform default charset, and the length sent is the byte count, which
    // can exceed the character count for non-ASCII text.
    byte[] responseBytes = response.getBytes();
    // Headers, including the CORS header, must be set before sendResponseHeaders; the status is
    // 200 even when jsond holds an error.
    t.sendResponseHeaders(200, responseBytes.length);
    OutputStream os = t.getResponseBody();
    // Closing the body stream completes the exchange.
    os.write(responseBytes);
    os.close();
   } catch (Exception e) {
    // Only JSONException is caught here. An IOException while sending the error reply, for example
    // when headers were already sent before the failure, propagates out of handle.
    try {
     JSONObject jsond = new JSONObject();
     StringWriter errors=new StringWriter();
     // The full stack trace text becomes the error value of the reply.
     e.printStackTrace(new PrintWriter(errors));
     jsond.put("error",errors.toString() );
     String response = jsond.toString();
     SmartControlGW.Server.debug("[HTTP] exception:" + response);
     HttpExchange httpExchange = t;
     // allow cross-origin requests
     httpExchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
     byte[] responseBytes = response.getBytes();
     t.sendResponseHeaders(200, responseBytes.length);
     OutputStream os = t.getResponseBody();
     os.write(responseBytes);
     os.close();
    } catch (JSONException e1) {
    }

   }
  }
 }

}
