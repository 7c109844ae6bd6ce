/*
 * Forwards sensor readings from the parent's ServerQueue4 to the cloud client as small JSON
 * messages, on a thread that never exits. While cloudServer.closeflag is set it does not read the
 * queue; it either waits ten minutes for a connection string or opens the client over HTTPS and
 * checks the flag again, so readings stay queued until closeflag is cleared. Any failure is logged
 * and followed by a one-second pause.
 */
package main;

import ZaldeZa.SmartDeviceSensorGW;

import com.microsoft.azure.iothub.IotHubClientProtocol;
import com.microsoft.azure.iothub.Message;

import java.util.concurrent.TimeUnit;

public class ExternalModule2 implements Runnable
{

    SmartControlGW parent;

    public ExternalModule2(SmartControlGW fparent)
    {
        this.parent = fparent;
        parent.debug("[EXTERNAL2] create");
    }

    @Override
    public void run()
    {
        parent.debug("[EXTERNAL2] start");

        while (true)
        {
            try
            {
                if (parent.cloudServer.closeflag)
                {
                    if (parent.Cloud_ConnectionString == null || (parent.Cloud_ConnectionString.length() == 0))
                    {
                        parent.debug("[INIT][CLOUD] wait");

                        try
                        {
                            // 600000 ms is ten minutes; the connection string is checked again
                            // after each wait.
                            Thread.sleep(600000);
                        }
                        catch (InterruptedException e)
                        {
                        }
                        continue;
                    }
                    parent.debug("[INIT][CLOUD] open");
                    parent.cloudServer.open(SmartControlGW.Server.Cloud_ConnectionString, IotHubClientProtocol.HTTPS);
                    parent.debug("[INIT][CLOUD] done");
                    // Loops back so closeflag is checked again before any queue item is taken.
                    continue;
                }
                ServerQueueObj2 q = parent.ServerQueue4.poll(1, TimeUnit.MILLISECONDS);
                if (q != null)
                {
                    SmartDeviceSensorGW si = q.sensor;

                    // Every property helper appends a comma; the last one is dropped before the
                    // closing brace of the JSON body.
                    String tempS = MsgSetProperty("account_db_id", si.account.ta_account_id);

                    tempS = tempS + MsgSetProperty("device_db_id", si.device.device_db_id);
                    tempS = tempS + MsgSetProperty("sensor_db_id", si.sensor_db_id);
                    tempS = tempS + MsgSetProperty("value", q.currentValue);

                    tempS = tempS + MsgSetProperty2("account_name", si.account.ta_name);
                    tempS = tempS + MsgSetProperty2("device_config_file", si.device.config_file);
                    tempS = tempS + MsgSetProperty2("sensor_lib_name", si.sensor_lib_name);

                    // Example: account id 7 and value 21 give
                    // {"account_db_id":7,...,"value":21,"account_name":"...",...}, numbers
                    // unquoted and the three text fields quoted.
                    Message msg2 = new Message("{" + tempS.substring(0, tempS.length() - 1) + "}");

                    msg2.setExpiryTime(5000);
                    parent.cloudServer.send(msg2);
                    parent.debug("[EXTERNAL2] send :" + tempS);

                }
            }
            catch (Throwable ex)
            {
                parent.warn("ExternalModule:", ex);
                try
                {
                    // The pause keeps a repeatedly failing open or send from spinning the loop.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e1)
                {
                }
            }

        }

    }

    /**
     * Builds an unquoted JSON number member with a trailing comma, e.g. ("value", 21) gives
     * "value":21, .
     */
    private String MsgSetProperty(String msg_param, int msg_value)
    {
        return "\"" + msg_param + "\":" + Integer.toString(msg_value) + ",";
    }

    /**
     * String.valueOf turns a null value into the text null, which is then quoted. Backslashes are
     * doubled before quotes are escaped so the backslash added for a quote is not doubled again;
     * a"b becomes a\"b.
     */
    private String MsgSetProperty2(String msg_param, String msg_value)
    {
        // escape backslashes and quotes so the value stays inside its JSON string
        String escaped = String.valueOf(msg_value).replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"" + msg_param + "\":\"" + escaped + "\",";
    }

}
