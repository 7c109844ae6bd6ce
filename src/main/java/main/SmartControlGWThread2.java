/*
 * Runs a one-second loop that works as a watchdog and scheduler. It ends the whole process with
 * exit code 10 when the main worker's lastProcess timestamp is more than 600000 ms old. Otherwise
 * it passes the current time to the account's processSch on each pass.
 */
package main;

public class SmartControlGWThread2 implements Runnable {

    private Thread th = null;
    private volatile boolean terminated = false;
    private final SmartControlGW parent;

    public SmartControlGWThread2(SmartControlGW _parent) {
        parent = _parent;
        th = new Thread(this);
    }

    void start() {
        th.start();
    }

    public void terminate() {
        terminated = true;
    }

    @Override
    public void run() {
        parent.debug("[CMD] Start Thread 2");        
        while (!terminated) {
            try {

                long current_time = System.currentTimeMillis();
                // Both values are System.currentTimeMillis readings, so delta is the number of
                // milliseconds since that worker began its latest pass.
                long delta = current_time - SmartControlGW.Server.Sgt.lastProcess;
                // exit when the main worker thread has been stalled for over 10 minutes
                if (delta > 600000) {
                    parent.error("[SYSTEM] force quit =" + delta);
                    System.exit(10);
                }

                // Skipped while no account is loaded, so scheduling starts only once
                // parent.account has been set.
                if (parent.account != null) {
                    parent.account.processSch(current_time);
                }

                Thread.sleep(1000L);
            } catch (Throwable ex) {
                parent.warn("run:",ex);                
            }
        } //while            
    }
}
