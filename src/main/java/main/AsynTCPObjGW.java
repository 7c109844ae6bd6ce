/*
 * Holder that pairs one accepted server-side connection with a mode value, which defaults to 0.
 */
package main;

public class AsynTCPObjGW {
    int mode = 0;
    public AsynchronousTcpServerClientGW   server;
}
