/*
 * Thread that finds the device once and then sends it one-byte commands, some followed by data
 * bytes, over the shared connection. run picks the link type from the config, stores the acquired
 * connection and registers this terminal in AppState. Most senders write only while PortManager
 * reports the device connected, and a write failure calls PortManager.disconnect and keeps its
 * null result. A pause time and an RGB color set by the user are held back and sent ahead of the
 * next time value.
 */
package pcmm;

import gnu.io.CommPortIdentifier;

import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Level;

import javax.swing.JLabel;

import sirius.tools.Log;
import sirius.Settings;

/**
 * Sends single byte commands and their data to the PCMM device.
 */
public class SerialTerminal extends Thread {

    /**
     * Null when the search found no device or after a write failure has dropped the link.
     */
    public Connection connection;
    public static double timeScale = 125.0 * 78.125; // = 9765.625
    /**
     * Set by setTime; sendTimeValue sends the pause time ahead of its own bytes and clears this
     * flag.
     */
    private boolean timePending = false;
    private boolean modePending = false;
    private int time;
    private JLabel statusLabel;
    private short mode;
    private int red = 100;
    private int blue = 100;
    private int green = 100;
    private boolean rgbActive = false;
    /**
     * Count of further time values that repeat the color; setRgb sets it to 30.
     */
    private int rgbCount = 5;

    private synchronized boolean isTimePending() {
        return timePending;
    }

    private synchronized void clearTimePending(boolean pending) {
        timePending = false;
    }

    private synchronized boolean isModePending() {
        return modePending;
    }

    private synchronized void clearModePending(boolean pending) {
        modePending = false;
    }

    public final synchronized void setTime(int time) {
        this.time = time;
        timePending = true;
    }

    public final synchronized int getTime() {
        return time;
    }

    public final void setStatusLabel(JLabel statusLabel) {
        this.statusLabel = statusLabel;
    }

    /**
     * main() program entry.
     *
     * @param argv Command line arguments.
     */
    public static void main(String[] argv) {
        // Started without a label, so search progress appears only in the log.
        SerialTerminal t = new SerialTerminal(null);
        t.start();
    }

    public final StringBuffer getRawBuffer() {
        return connection.getRawText();
    }

    public final StringBuffer getTextBuffer() {
        return connection.getTextBuffer();
    }

    public final void requestTime() {
        if (PortManager.isConnected()) {
            // The reply type is set before 'g' is written, because serialEvent drops bytes that
            // arrive while no reply is awaited; the caller then polls the link for the time value.
            connection.setReplyType(ReplyType.TIME);

            try {
                connection.getOutput().write('g');
            } catch (IOException e) {
                connection = PortManager.disconnect();
                e.printStackTrace();
            }
        }
    }

    public final short getMode() {
        return mode;
    }

    public final void setMode(short mode) {
        // An unchanged mode sends nothing, and without glasses nothing is sent or recorded.
        if (this.mode == mode || !PortManager.isConnected()) {
            return;
        }
        this.mode = mode;
        try {
            // Modes 0 and 1 each have their own byte; any other value is stored, and only a flush
            // is sent.
            if (mode == 0) {
                connection.getOutput().write(88);
            }
            if (mode == 1) {
                connection.getOutput().write(120);
            }
            connection.getOutput().flush();
        } catch (IOException ex) {
            ex.printStackTrace();
            connection = PortManager.disconnect();
        }
    }

    /**
     * Sends the time scaled to device ticks as four big-endian bytes,
     * preceded by a pending pause time and RGB color if there are any.
     */
    public final boolean sendTimeValue(double time, boolean check) {
        // Example: time 1.0 gives 9765.625, truncated to 9765, sent after the lead byte as 0, 0,
        // 38, 37; only the low 32 bits of t are sent.
        long t = (long) (time * timeScale);
        // Returns false only when not connected; after a write failure it still returns true with
        // the link dropped.
        if (!PortManager.isConnected())
            return false;
        try {
            if (isTimePending()) {
                clearTimePending(false);
                sendPauseTime();
            }
            if (this.rgbActive) {
                // The count is tested before it is lowered, so the 30 set by setRgb sends the
                // color with 31 time values, and the last of them also turns it off.
                if (this.rgbCount-- <= 0)
                    this.rgbActive = false;
                try {
                    Log.logger.log(Level.INFO, "setRGB, r=" + this.red + ", g=" + this.green + ", b=" + this.blue);
                    this.connection.getOutput().write('c');
                    // The color bytes go out as red, blue, green after 'c'.
                    this.connection.getOutput().write(this.red);
                    this.connection.getOutput().write(this.blue);
                    this.connection.getOutput().write(this.green);
                    this.connection.getOutput().flush();
                    clearTimePending(false);
                } catch (IOException e) {
                    this.connection = PortManager.disconnect();
                    e.printStackTrace();
                }
            }
            // The lead byte is 110 when check is set and 109 otherwise; the four time bytes
            // follow.
            if (check)
                connection.getOutput().write(110);
            else
                connection.getOutput().write(109);

            connection.getOutput().write((int) (t >> 24) & 0xff);
            connection.getOutput().write((int) (t >> 16) & 0xff);
            connection.getOutput().write((int) (t >> 8) & 0xff);
            connection.getOutput().write((int) (t & 0xff));
            connection.getOutput().flush();

            if (isModePending()) {
                clearModePending(false);
                sendMode();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            connection = PortManager.disconnect();
        }
        return true;
    }

    @Override
    public void run() {
        // Linux uses port type 0 and so SerialLink; every other system uses type 1 and
        // AltSerialLink.
        if (Settings.config.containsKey("isLinux")) {
            Log.logger.log(Level.INFO, "LINUX");
            connection = PortManager.acquire(0, statusLabel);
        } else {
            Log.logger.log(Level.INFO, "WINDOWS");
            connection = PortManager.acquire(1, statusLabel);
        }

        // Registered only after the search has returned, whether or not a device was found.
        AppState.terminal = this;
    }

    public final void updateStatus() {
        if (!PortManager.isConnected()) {
            if (statusLabel != null)
                statusLabel.setText(Settings.getMessages().getString("GlassesNotConnected"));
            return;
        }
        if (statusLabel != null)
            statusLabel.setText(Settings.getMessages().getString("GlassesConnected"));
    }

    public final void sendChar(char c) {

        if (PortManager.isConnected()) {
            try {
                connection.getOutput().write(c);
                connection.getOutput().flush();
            } catch (IOException ex) {
                connection = PortManager.disconnect();
                ex.printStackTrace();
            }
        }
    }

    public final void sendUnits() {
        if (PortManager.isConnected()) {
            try {
                connection.getOutput().write('t');
                // Output mode 0 sends '1' and mode 1 sends '0'; any other mode sends 't' alone.
                if (Settings.outputMode == 0) {
                    connection.getOutput().write('1');
                } else if (Settings.outputMode == 1) {
                    connection.getOutput().write('0');
                }
                connection.getOutput().flush();
            } catch (IOException ex) {
                connection = PortManager.disconnect();
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends 'p' and the pause time as two bytes, high then low: 300 gives 1 and 44. Callers must
     * already hold a connection, since none is checked here.
     */
    public final void sendPauseTime() {

        try {
            connection.getOutput().write('p');
            connection.getOutput().write(getTime() >> 8);
            connection.getOutput().write(getTime() & 0xff);
            connection.getOutput().flush();
            clearTimePending(false);
        } catch (IOException ex) {
            connection = PortManager.disconnect();
            ex.printStackTrace();
        }
    }

    /**
     * Mode 0 selects one byte and every other mode the other; like sendPauseTime it expects a live
     * connection.
     */
    public final void sendMode() {
        try {
            if (mode == 0) {
                connection.getOutput().write(119);
            } else {
                connection.getOutput().write(87);
            }
            connection.getOutput().flush();
        } catch (IOException ex) {
            connection = PortManager.disconnect();
            ex.printStackTrace();
        }
    }

    /**
     * Only stores the label; the device search starts when the thread runs.
     */
    public SerialTerminal(JLabel jlabStatus) {
        Log.logger.log(Level.INFO, "*** start serial terminal ***");
        this.statusLabel = jlabStatus;

        new SerialSettings();
    }

    /**
     * Builds one line per serial port with its name and current owner; no port is opened.
     */
    public static String listPorts() {
        CommPortIdentifier portId;
        Enumeration portList;
        String ret = "";

        portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                Log.logger.log(Level.INFO, portId.getName() + ",");
                ret += portId.getName() + ", owner:" + portId.getCurrentOwner() + "\n";
            }
        }
        return ret;
    }

    /**
     * Arms the color for the next 31 calls of sendTimeValue, restarting the count if a color was
     * already pending.
     */
    public final void setRgb(int r, int g, int b) {
        this.red = r;
        this.blue = b;
        this.green = g;
        this.rgbActive = true;
        this.rgbCount = 30;
    }

    /**
     * Same mapping as sendUnits: output mode 0 sends '1', mode 1 sends '0', any other mode sends
     * 'P' alone.
     */
    public final void sendPower() {
        if (PortManager.isConnected()) {
            try {
                connection.getOutput().write('P');
                if (Settings.outputMode == 0) {
                    connection.getOutput().write('1');
                } else if (Settings.outputMode == 1) {
                    connection.getOutput().write('0');
                }
                connection.getOutput().flush();
            } catch (IOException ex) {
                connection = PortManager.disconnect();
                ex.printStackTrace();
            }
        }
    }


}
