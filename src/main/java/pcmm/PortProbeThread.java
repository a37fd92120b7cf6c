/*
 * Probes one serial port for the glasses on its own thread. Under a lock shared by all probes, it
 * opens the manager's link on that port, sends PROBE and waits for a yes/no reply. The first probe
 * that gets a reply in time marks the manager connected and leaves the link open; later probes
 * return without opening it. Every run ends by decrementing the manager's open count, whatever
 * path it takes.
 */
package pcmm;

import gnu.io.CommPortIdentifier;

import java.io.IOException;
import java.util.logging.Level;

import sirius.tools.Log;

/**
 * Asks one serial port whether the glasses are on it. All probes share the manager's one link, so
 * they take turns.
 */
public final class PortProbeThread extends Thread {

    /** the byte the glasses answer with one byte */
    static final int PROBE = '?';
    /**
     * Static, so the probes of all ports run one at a time and only one of them uses the link at
     * any moment.
     */
    private static final Object turn = new Object();
    private final PortManager manager;
    private final CommPortIdentifier portId;
    private volatile boolean stopped = false;

    public PortProbeThread(PortManager manager, CommPortIdentifier portId) {
        this.manager = manager;
        this.portId = portId;
    }

    public CommPortIdentifier getPortId() {
        return portId;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    @Override
    public void run() {
        Connection link = null;
        try {
            synchronized (turn) {
                link = PortManager.getConnection();
                // Returning here still reaches the finally block, so this probe's open count is
                // dropped too.
                if (stopped || PortManager.isConnected() || link == null) {
                    return;
                }
                manager.settings.setPortName(portId.getName());
                Log.logger.log(Level.INFO, "probe " + portId.getName());
                link.open();
                link.setReplyType(ReplyType.YESNO);
                link.getOutput().write(PROBE);
                link.getOutput().flush();
                // Polled every 10 ms; setStopped(true) ends the wait early, and the probe then
                // counts as failed.
                while (link.checkTimeout() && !stopped) {
                    Thread.sleep(10);
                }
                if (!stopped && !link.isErrored()) {
                    PortManager.setConnected(true);
                } else {
                    link.close();
                }
            }
        } catch (PortException | IOException e) {
            Log.logger.log(Level.INFO, portId.getName() + ": " + e.getMessage());
        } catch (InterruptedException e) {
            link.close();
        } finally {
            manager.decrementOpenCount();
        }
    }
}
