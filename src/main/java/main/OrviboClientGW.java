/*
 * Connects the shared OrviboClient, subscribes to each device it reports, and keeps shell port
 * forwarders in step with the camera map OrviboClient.onvifDevices. Forwarding is refreshed in two
 * steps driven by the static onvifUpdateFlag: processDiscovery raises the flag when a device's
 * refresh is false, writes redir.sh and kills running socat processes, and processDiscovery2 then
 * runs the script and lowers the flag, so the two must be called in that order. emit and learn
 * build small binary commands and send them through the client.
 */
package main;

import SmartControlLibMain.Utils;

import devices.OnvifDevice;
import devices.OrviboClient;
import devices.OrviboDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import network.PacketHandler;

public class OrviboClientGW implements OrviboClient.OrviboDiscoveryListener {
    public OrviboClient client;
    private SmartControlGW parent;


    void DoDiscovery() {
        client.DoDiscovery();

    }

    /**
     * The static OrviboClient.parent is set before getInstance. The listener is added only if
     * connect succeeds, so an unconnected client never calls deviceDiscovered. Exceptions are
     * logged, leaving client null if getInstance itself failed.
     */
    OrviboClientGW(SmartControlGW _parent) {

        parent = _parent;
        try {

            OrviboClient.parent = _parent;

            client = OrviboClient.getInstance();
            client.connect();
            if (client.isConnected()) {
                client.addDeviceDiscoveryListener(this);
            }

        } catch (Exception e) {
            parent.warn("OrviboClientGW", e);

        }

    }

    @Override
    public void deviceDiscovered(OrviboDevice device) {
        try {
            // Null devices are ignored, and a failing subscribe is logged without stopping later
            // discoveries.
            if (device != null) {

                SmartControlGW.Server.debug("Device discovered: " + device.getDeviceId());
                device.subscribe();
            }
        } catch (Exception e) {
            parent.warn("[ORVIBO] subscribe", e);
        }
    }


    void processDiscovery()
    {
        // Scanned only while no update is pending; a single device whose refresh is false is
        // enough to raise the flag.
        if (!OrviboClient.onvifUpdateFlag)
        {

            for (Map.Entry<String, OnvifDevice> entry : OrviboClient.onvifDevices.entrySet()) {

                OnvifDevice value = entry.getValue();
                if (!value.refresh) {

                    parent.debug("[ONVIF] change " + value.ipaddress);
                    OrviboClient.onvifUpdateFlag = true;
                }
            }
        }

        if (OrviboClient.onvifUpdateFlag) {


            StringBuffer buf = new StringBuffer();
            for (Map.Entry<String, OnvifDevice> entry : OrviboClient.onvifDevices.entrySet()) {

                OnvifDevice value = entry.getValue();
                String key = entry.getKey();
                // Devices with port 0 get no forwarder. For port 8554 the line runs socat
                // TCP-LISTEN:8554,fork with the quoted target 'TCP:<address>:554' in the
                // background, output discarded, so each local port relays to that device's port
                // 554.
                if (value.port != 0) {
                    parent.debug("[ONVIF] " + key + " " + value.ipaddress + " " + value.port);
                    buf.append("socat TCP-LISTEN:" + value.port + ",fork " + shellQuote("TCP:" + value.ipaddress + ":554") + " >/dev/null 2>&1 &\n");
                } else {
                    parent.debug("[ONVIF] " + key + " " + value.ipaddress + " ???");
                }
            }
            Utils.saveToFile("redir.sh", buf.toString());


            StringBuffer output = new StringBuffer();

            try {
                parent.debug("[ONVIF] execute killall");
                // Old forwarders are stopped before processDiscovery2 starts the new script, and
                // waitFor lets killall finish first.
                Process p = Runtime.getRuntime().exec("killall socat");
                p.waitFor();
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    output.append(line + "\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
           }

void processDiscovery2()
{
        if (OrviboClient.onvifUpdateFlag) {


            StringBuffer output = new StringBuffer();

            try {
                parent.debug("[ONVIF] execute shell redir ./redir.sh");
                Process p = Runtime.getRuntime().exec("sh ./redir.sh &");
                p.waitFor();
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    output.append(line + "\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // An exception above is only printed and the flag is still cleared, so another refresh
            // needs another device whose refresh is false.
            OrviboClient.onvifUpdateFlag = false;

        }

}
    /**
     * Wraps s in single quotes and rewrites each ' as '\'' (close, escaped quote, reopen), so a'b
     * becomes 'a'\''b' and the shell sees one literal word.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    public void sendpacket(InetAddress address, int port, String testdata) {
        client.sendPacket(address, port, testdata);
    }
    /**
     * The packet is 'h', 'e', a two-byte big-endian length, then the file bytes; a 300-byte file
     * gives length bytes 0x01, 0x2C. Only the low 16 bits of the length fit, so a file over 65535
     * bytes gets a wrapped length. Read errors are logged and nothing is sent.
     */
    public void emit(InetAddress address, int port, Path file) {
        try {

                    parent.debug("[IR_SENSOR] emit ");
                    final byte[] header = {(byte) 'h', (byte) 'e'};
                    final byte[] buffer_length = new byte[2];

                    byte[] fileBuffer = Files.readAllBytes(file);
                    buffer_length[0] = (byte)(fileBuffer.length >> 8);
                    buffer_length[1] = (byte)(fileBuffer.length & 0xff);
                    final byte[] SendCommand = PacketHandler.BytesConcat(header, buffer_length, fileBuffer);
                    // One char a byte, so the file's bytes reach the packet as they are.
                    final String tempS = new String(SendCommand, java.nio.charset.StandardCharsets.ISO_8859_1);

                    sendpacket(address,port,tempS);
        } catch (IOException ex) {

            parent.warn("[IR_SENSOR] exception ", ex);
        }

    }

    /**
     * Sends 'h', 'f' with a zero length and no payload; unlike emit it never reads file.
     */
    public void learn(InetAddress address, int port, Path file) {

        parent.debug("[IR_SENSOR] learn ");
        final byte[] header = {(byte) 'h', (byte) 'f'};
        final byte[] buffer_length = new byte[2];
        buffer_length[0] = 0;
        buffer_length[1] =0;

        final byte[] SendCommand = PacketHandler.BytesConcat(header, buffer_length);
        final String tempS = new String(SendCommand);
        sendpacket(address,port,tempS);

    }
}
