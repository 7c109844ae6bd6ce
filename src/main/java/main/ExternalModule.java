/*
 * Runs forever on its own thread, taking sensor readings from the parent's ServerQueue3 and
 * reporting each one as an HTTP GET whose query string carries the reading's account, device and
 * sensor identifiers and value, then logging the JSON reply or its absence.
 */
package main;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

class ExternalModule implements Runnable
{

    SmartControlGW parent;

    public ExternalModule(SmartControlGW fparent)
    {
        this.parent = fparent;
        parent.debug("[EXTERNAL] create");
    }

    @Override
    public void run()
    {
        parent.debug("[EXTERNAL] start");

        while (true)
        {
            try
            {
                // The 1 ms timeout keeps the loop polling almost without pause while the queue is
                // empty; a null result skips to the next poll.
                ServerQueueObj2 q = parent.ServerQueue3.poll(1, TimeUnit.MILLISECONDS);
                if (q != null)
                {
                    // Text fields go through URLEncoder with UTF-8 so spaces or & cannot break the
                    // query, while numeric ids and the value are appended as they are; a null text
                    // field makes encode throw and the item is dropped after the warning.
                    String data = "?account=" + q.sensor.account.ta_account_id + "&device_db_id=" + q.sensor.device.device_db_id + "&account_name=" + URLEncoder.encode(q.sensor.account.ta_name, "UTF-8") + "&device_config_file=" + URLEncoder.encode(q.sensor.device.config_file, "UTF-8") + "&sensor_lib_name=" + URLEncoder.encode(q.sensor.sensor_lib_name, "UTF-8") + "&sensor_db_id=" + q.sensor.sensor_db_id + "&value=" + q.currentValue;
                    String url = "https://iot.vendor.example/event_receiver.php" + data;
                    parent.debug("[EXTERNAL] send " + url);
                    JSONObject json = SmartControlGWThread.readJsonFromUrl(url);
                    if (json != null)
                    {
                        parent.debug("[EXTERNAL] resp " + json.toString());

                    }
                    else
                    {
                        parent.debug("[EXTERNAL] resp null");
                    }
                }
            }
            catch (Throwable ex)
            {

                // Catching Throwable keeps the thread alive after any failure, but the failed item
                // is not retried.
                parent.warn("ExternalModule:", ex);
            }

        }

    }

}
