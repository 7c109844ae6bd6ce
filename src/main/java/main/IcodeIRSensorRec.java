/*
 * Plain mutable record of an IR sensor's address, port and learn_path file.
 */
package main;

import java.net.InetAddress;
import java.nio.file.Path;

public class IcodeIRSensorRec
{
    public int port;
    public InetAddress ipAddress;
    public Path learn_path;
}
