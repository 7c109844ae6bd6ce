/*
 * Runs a once-a-minute step machine that sends command strings to a Zigbee light device. The steps
 * are a start request, then a clock sync with the local time, then the 156-character schedule text
 * split over four packets; the schedule is sent only when the device's schedule group version has
 * changed. Each step wraps its text with xBeeZigbeePacket.send_packet, using the device's MAC and
 * short address, and queues the result on ServerQueue5. A null packet is dropped, but the step
 * still advances. Setting a value sends the output as two hex digits, records it, then delegates
 * to the parent class.
 */
package ZaldeZa;

import SmartControlLibMain.AccountBase;
import SmartControlLibMain.SmartControlServerBase;
import SmartControlLibMain.TimeTableBase;

import java.text.SimpleDateFormat;

import main.ServerQueueObj;
import main.SmartControlGW;

import ixtezo.xBeeZigbeePacket;

class xBeeLightSmartDeviceSensorGW2 extends SmartDeviceSensorGW
{
    /**
     * Earliest time the next step may run. When a step fires, this is set to one minute past that
     * call's time, so calls in between reach only the superclass.
     */
    long last_current_time = 0;
    /**
     * Current step, from 0 to 6. Steps 0 to 2 repeat every minute; steps 3 to 6 follow only when
     * step 2 finds a changed schedule.
     */
    int pos=0;
    int update_sch_counter = 0;
    /**
     * Schedule text captured at step 2 and sliced by steps 3 to 6; it holds exactly 156 characters
     * whenever those steps run.
     */
    String time_detail = "";
    
    @Override
    public void process_sch(long current_time)
    {
        // Example: a step at current_time 1,000,000 sets the gate to 1,060,000, so the next step
        // needs a call with a time above that.
        if( last_current_time < current_time )
        {
            last_current_time = current_time + 60000; // update 60 seconds
                       
            ServerQueueObj sq = new ServerQueueObj();
            
            if( pos==0 )// start
            {
                String data = "R(0000)";
                sq.data = xBeeZigbeePacket.send_packet(((SmartDeviceGW)device).zigbee_mac_addr,((SmartDeviceGW)device).zigbee_dest_short_addr,data.getBytes());
                if( sq.data!= null )
                {
                    SmartControlGW.Server.ServerQueue5.add(sq);
                }
                pos++;
            }
            else
            if( pos==1 )// sync time
            {
                // Formats the current local time as 14 digits, year down to seconds.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                        
                String data = "E(0090;"+sdf.format(System.currentTimeMillis())+")";
                sq.data = xBeeZigbeePacket.send_packet(((SmartDeviceGW)device).zigbee_mac_addr,((SmartDeviceGW)device).zigbee_dest_short_addr,data.getBytes());
                if( sq.data!= null )
                {
                    SmartControlGW.Server.ServerQueue5.add(sq);
                }
                pos++;
            }
            else
            if( pos==2 )// sync time schedule
            {
                // This step assumes the device really is an XbeeSmartDeviceGW.
                XbeeSmartDeviceGW parent_device = (XbeeSmartDeviceGW)device ;                
                // An unchanged version means there is nothing to send, so the cycle restarts at
                // step 0.
                if(parent_device.old_td_schedule_group_version == parent_device.td_schedule_group_version )
                {
                    pos = 0;
                }
                else
                {
                    // The version is recorded before the timetable is checked, so a timetable that
                    // fails the checks below is not retried until the version changes again.
                    parent_device.old_td_schedule_group_version = parent_device.td_schedule_group_version;
                    int schdule_id = 0;
                    pos = 0;
                    // A schedule group set directly on the device wins over one inherited through
                    // its group; if both are 0, nothing is sent.
                    if( parent_device.td_schedule_group != 0 )
                    {
                        schdule_id = parent_device.td_schedule_group ;
                    }
                    else if( parent_device.td_schedule_group_by_group != 0 )
                    {
                        schdule_id = parent_device.td_schedule_group_by_group ;
                    }
                    if( schdule_id != 0 )
                    {
                        TimeTableBase tt = SmartControlGW.Server.account.timetable.get(schdule_id);
                        // Only flag 4 with exactly 156 characters qualifies, matching the 12 + 48
                        // + 48 + 48 characters sliced in steps 3 to 6; otherwise pos stays 0.
                        if( tt.timetable_flag== 4 && tt.time_detail.length() == 156 )
                        {
                            time_detail = tt.time_detail;
                            pos = 3;
                        }
                    }
                }
            }
            else
            if( pos==3 )// sync time schedule
            {
                // Characters 0 to 11.
                String data = "E(0016;"+(time_detail.substring(0,12))+")";
                sq.data = xBeeZigbeePacket.send_packet(((SmartDeviceGW)device).zigbee_mac_addr,((SmartDeviceGW)device).zigbee_dest_short_addr,data.getBytes());
                if( sq.data!= null )
                {
                    SmartControlGW.Server.ServerQueue5.add(sq);
                }
                pos++;
            }
            else
            if( pos==4 )// sync time schedule
            {
                // Characters 12 to 59.
                String data = "E(0011;"+(time_detail.substring(12,60))+")";
                sq.data = xBeeZigbeePacket.send_packet(((SmartDeviceGW)device).zigbee_mac_addr,((SmartDeviceGW)device).zigbee_dest_short_addr,data.getBytes());
                if( sq.data!= null )
                {
                    SmartControlGW.Server.ServerQueue5.add(sq);
                }
                pos++;
            }
            else
            if( pos==5 )// sync time schedule
            {
                // Characters 60 to 107.
                String data = "E(0012;"+(time_detail.substring(60,108))+")";
                sq.data = xBeeZigbeePacket.send_packet(((SmartDeviceGW)device).zigbee_mac_addr,((SmartDeviceGW)device).zigbee_dest_short_addr,data.getBytes());
                if( sq.data!= null )
                {
                    SmartControlGW.Server.ServerQueue5.add(sq);
                }
                pos++;
            }
            else
            if( pos==6 )// sync time schedule
            {
                // The last 48 characters reuse the 0012 prefix of the previous step, after which
                // the cycle returns to step 0.
                String data = "E(0012;"+(time_detail.substring(108,156))+")";
                sq.data = xBeeZigbeePacket.send_packet(((SmartDeviceGW)device).zigbee_mac_addr,((SmartDeviceGW)device).zigbee_dest_short_addr,data.getBytes());
                if( sq.data!= null )
                {
                    SmartControlGW.Server.ServerQueue5.add(sq);
                }
                pos = 0;
            }
        }
                
        // Superclass scheduling runs on every call, whether or not a step fired.
        super.process_sch(current_time) ;
    }
    
    public xBeeLightSmartDeviceSensorGW2(SmartControlServerBase fparent, AccountBase account,XbeeSmartDeviceGW sd)
    {
        super(fparent, account,sd) ;
    }
    
    /**
     * The packet goes out only for device types 1000 and above whose sensor direction is non-zero;
     * the value is recorded either way.
     */
    @Override
    public void toDevice_SetValue(int pos)
    {
        int currentValue = getOutputValue() ;
        
        if( device.device_type >= 1000 )
        {
            if( sensor_direction!= 0 ) // output or 2-ways            
            {
                fparent.debug("[SENSOR:"+sensor_name+"("+sensor_db_id+")] send query");
                ServerQueueObj sq = new ServerQueueObj();
                String valstr = "";
                // Reduces the value to two lowercase hex digits. For example, 5 becomes "05", 300
                // (0x12c) keeps its last two digits "2c", and zero or a negative value becomes
                // "00".
                if( currentValue > 0 )
                {
                    valstr = Integer.toHexString(currentValue) ;
                    if( valstr.length() < 2 )
                    {
                        valstr = "0"+valstr ;
                    }
                    else 
                    if( valstr.length()  > 2 )
                    {
                        valstr = valstr.substring(valstr.length() -2,valstr.length());
                    }
                }
                else
                {
                    valstr = "00" ;
                }
                
                String data = "E(0093;"+valstr+")";

                sq.data = xBeeZigbeePacket.send_packet(((SmartDeviceGW)device).zigbee_mac_addr,((SmartDeviceGW)device).zigbee_dest_short_addr,data.getBytes());

                if( sq.data!= null )
                {
                    SmartControlGW.Server.ServerQueue5.add(sq);
                }
            }
        }
        ChangeCurrentValue(currentValue,pos) ;
        
        super.toDevice_SetValue(pos);
    }
}
