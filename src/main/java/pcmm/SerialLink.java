/*
 * Serial port link that sends commands through a CommandWriter and parses one awaited reply at a
 * time inside the port's event callback. open takes the port named in the shared settings, applies
 * its parameters and registers this object for data and ownership events; close undoes that. A
 * caller announces the expected answer with setReplyType, writes the request, then polls
 * checkTimeout until it returns false and reads the parsed value. serialEvent fills timeValue,
 * version, onTime, offTime, ad or unlocked and clears awaitingReply when the reply ends. The
 * waiting, error and time fields are volatile because the event thread and the caller's thread
 * both use them.
 */
package pcmm;

import gnu.io.CommPortIdentifier;
import gnu.io.CommPortOwnershipListener;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;
import java.util.logging.Level;

import sirius.Settings;

/**
 * serial communication layer
 */

public final class SerialLink implements CommPortOwnershipListener,
    SerialPortEventListener, Connection {

    private SerialSettings settings;
    private InputStream input;
    private CommandWriter output;
    /**
     * Debug trace of each received byte as a decimal number and comma, plus the reply type when
     * most reply kinds complete; filled only while Settings.debug is set.
     */
    private StringBuffer rawText;
    /**
     * Handed to the CommandWriter when the port opens and exposed through getTextBuffer.
     */
    private StringBuffer text;
    private CommPortIdentifier portId;
    private SerialPort port;
    private boolean open;
    /**
     * True from setReplyType until the reply ends or checkTimeout gives up; bytes arriving while
     * it is false are dropped.
     */
    private volatile boolean awaitingReply;
    private ReplyType replyType;
    private boolean unlocked;
    private volatile boolean errored = false;
    private volatile long timeValue;
    private StringBuffer version;
    private int onTime;
    private int offTime;
    private int ad;
    /**
     * Bytes taken into the current reply; reset when a reply ends and used only to log a warning
     * once a reply runs past 20 bytes.
     */
    private int errorCount = 0;
    private volatile long requestTime;
    /**
     * Set when a reply ends; with requestTime it gives getResponseTime.
     */
    private volatile long replyTime;
    
    /**
     * errored == true -> the last reply did not arrive in time
     */
    public final boolean isErrored() {
        return errored;
    }

    /**
     * While a reply is awaited, measures from the last setReplyType. After 800 ms it logs the
     * partial value, stops waiting and sets errored. Returns whether a reply is still awaited.
     */
    public final boolean checkTimeout() {
        long now = System.currentTimeMillis();
        // Example: a request at 1000 ms polled at 1801 ms gives 801 > 800, so the wait ends as
        // failed; polled at exactly 1800 ms it still waits.
        if (awaitingReply && (now - requestTime) > 800) {
            sirius.tools.Log.logger.log(Level.WARNING, "Error while receiving - "
                    + replyType);
            switch (replyType) {
            case TIME:
                sirius.tools.Log.logger.log(Level.WARNING, "time = " + timeValue);
                break;
            case VERSION:
                sirius.tools.Log.logger.log(Level.WARNING, "version = " + version);
                break;
            case ON_TIME:
                sirius.tools.Log.logger.log(Level.WARNING, "ON_TIME = " + onTime);
                break;
            case OFF_TIME:
                sirius.tools.Log.logger.log(Level.WARNING, "OFF_TIME = " + offTime);
                break;
            case AD:
                sirius.tools.Log.logger.log(Level.WARNING, "ad = " + ad);
                break;
            case YESNO:
                break;
            case UNLOCK:
                break;
            default:
                break;
            }
            // odpoved nestihla dojit behem 800msec
            awaitingReply = false;
            errored = true;
        }
        return awaitingReply;
    }

    public final ReplyType getReplyType() {
        return replyType;
    }

    public final boolean isUnlocked() {
        return unlocked;
    }

    public final long getTimeValue() {
        return timeValue;
    }

    public final String getVersion() {
        // Appending to an empty string returns a snapshot, so later bytes do not change a value
        // already returned.
        return version + "";
    }

    /**
     * resets the value of the expected reply and starts waiting for it
     */
    public final void setReplyType(ReplyType replyType) {
        this.replyType = replyType;
        switch (this.replyType) {
        case TIME:
            timeValue = 0;
            break;
        case VERSION:
            // The buffer is cleared in place, so the same StringBuffer is reused for every version
            // reply.
            version.setLength(0);
            break;
        case ON_TIME:
            onTime = 0;
            break;
        case OFF_TIME:
            offTime = 0;
            break;
        case AD:
            ad = 0;
            break;
        default:
            break;
        }
        // The time stamp and flag are set after the old value is cleared, so the event thread
        // never adds digits onto a stale value once it sees the flag.
        requestTime = System.currentTimeMillis();
        awaitingReply = true;
        errored = false;
    }

    /**
     * Nothing is opened here; open must succeed before getOutput or getInput return streams.
     */
    public SerialLink(SerialSettings settings) {
        this.settings = settings;
        version = new StringBuffer(20);
        open = false;
        rawText = new StringBuffer();
        text = new StringBuffer();
    }

    

    public final void open() {
        // a PortException is passed on to the caller unchanged
        try {
            try {
                // The port name is read from the settings on every open, so changing it there
                // selects another port on the next open.
                portId = CommPortIdentifier.getPortIdentifier(settings
                        .getPortName());
            } catch (NoSuchPortException e) {
                throw new PortException(e.getMessage());
            }

            try {
                // The owner name carries a random number from 0 to 10000; the open waits up to
                // 10000 ms for the port to become free.
                port = (SerialPort) portId.open(
                        "SerialPCMM"
                                + Math.round(Math.random() * 10000.0D), 10000);

            } catch (PortInUseException e) {
                throw new PortException(e.getMessage());
            }
            try {
                // The port's current parameters are read first, so a rejected setting can be
                // written back into the settings, leaving them matching the port.
                int baud = port.getBaudRate();
                int databits = port.getDataBits();
                int stopbits = port.getStopBits();
                int parity = port.getParity();
                port.getFlowControlMode();
                try {
                    port.setSerialPortParams(settings
                            .getBaudRate(),
                            settings.getDataBits(), settings
                                    .getStopBits(), settings
                                    .getParity());
                } catch (UnsupportedCommOperationException e) {
                    settings.setBaudRate(baud);
                    settings.setDataBits(databits);
                    settings.setStopBits(stopbits);
                    settings.setParity(parity);
                    throw new PortException("Unsupported parameter");
                }
                try {
                    port.setFlowControlMode(settings.getFlowControlIn()
                            | settings.getFlowControlOut());
                } catch (UnsupportedCommOperationException e2) {
                    throw new PortException("Unsupported flow control");
                }
            } catch (PortException e) {
                port.close();
                throw e;
            }
            try {
                OutputStream os = port.getOutputStream();
                output = new CommandWriter(os, text);
                input = port.getInputStream();
            } catch (IOException e3) {
                port.close();
                throw new PortException("Error opening i/o streams");
            }
            try {
                // Registered only after the streams exist, because serialEvent reads from input.
                port.addEventListener(this);
            } catch (TooManyListenersException e4) {
                port.close();
                throw new PortException("too many listeners added");
            }
            port.notifyOnDataAvailable(true);
            try {
                // Whatever flow control the settings asked for, the port ends with none; a refusal
                // here is only printed.
                port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            } catch (UnsupportedCommOperationException ex) {
                ex.printStackTrace();
            }
            portId.addPortOwnershipListener(this);
            // Reached only when every step above succeeded.
            open = true;
        } catch (Throwable thrown) {
            // Rethrows checked and unchecked failures alike without wrapping them, so a caller
            // sees the PortException or other error exactly as raised.
            throw sneakyThrow(thrown);
        }
    }

    public final void close() {
        // Cleared first, so isOpen reports false even if closing a stream fails.
        open = false;
        
        if (port != null) {
            try {
                output.close();
                input.close();
            } catch (IOException e) {
                sirius.tools.Log.logger.log(Level.WARNING, e.getMessage());
            }
            portId.removePortOwnershipListener(this);
            if (port != null) {
                port.removeEventListener();
                port.close();
            }
            
            port = null;
        }

        input = null;
        output = null;
    }

    public final boolean isOpen() {
        return open;
    }

    /**
     * Parses the incoming bytes as the reply to the pending request.
     * 
     * @see gnu.io.SerialPortEventListener#serialEvent(gnu.io.SerialPortEvent)
     */
    public final void serialEvent(SerialPortEvent e) {
        try {
            // Drains all bytes available in one event; a read of -1 ends the event early.
            while (input.available() > 0) {
                try {
                    int c = input.read();
                    if (c == -1)
                        return;
                    if (Settings.debug) {
                        rawText.append(c + ",");
                    }
                    // Carriage returns are skipped before any parsing, so a CR LF ending acts the
                    // same as LF alone.
                    if (c == 13)
                        continue;

                    if (!awaitingReply)
                        continue;

                    switch (replyType) {
                    case TIME:
                        if (c == 10) {
                            errorCount = 0;
                            replyTime = System.currentTimeMillis();
                            awaitingReply = false;
                            if (Settings.debug) {
                                rawText.append(replyType + ",");
                            }
                        } else {
                            // Each byte is folded in base 10 by subtracting 48, the code of '0':
                            // the bytes 49, 50, 51 give 1, 12, then 123. Every byte other than 10
                            // is folded this way.
                            timeValue = timeValue * 10 + c - 48;
                            errorCount++;
                            if (errorCount > 20)
                                sirius.tools.Log.logger.log(Level.WARNING,
                                        "TIME read error");
                        }
                        break;
                    case VERSION:

                        // A version ends at a newline or at its 8th character, whichever comes
                        // first; later bytes are dropped because no reply is awaited any more.
                        if (c == 10) {
                            errorCount = 0;
                            sirius.tools.Log.logger.log(Level.INFO,
                                    "version length:" + version.length());
                            replyTime = System.currentTimeMillis();
                            awaitingReply = false;
                            if (Settings.debug) {
                                rawText.append(replyType + ",");
                            }
                        } else {
                            version.append((char) c);
                            if (version.length() >= 8) {
                                sirius.tools.Log.logger.log(Level.INFO,
                                        "version length:" + version.length());
                                replyTime = System.currentTimeMillis();
                                awaitingReply = false;
                                if (Settings.debug) {
                                    rawText.append(replyType + ",");
                                }
                            }
                            errorCount++;
                            if (errorCount > 20)
                                sirius.tools.Log.logger.log(Level.WARNING,
                                        "VERSION read error");
                        }
                        break;
                    case ON_TIME:
                        // ON_TIME, OFF_TIME and AD replies end at the first byte outside 48 to 57,
                        // and that byte is not kept; the bytes 53, 48, 10 give 50.
                        if (c < 48 || c > 57) {
                            errorCount = 0;
                            replyTime = System.currentTimeMillis();
                            awaitingReply = false;
                            if (Settings.debug) {
                                rawText.append(replyType + ",");
                            }
                        } else {
                            onTime = onTime * 10 + c - 48;
                            errorCount++;
                            if (errorCount > 20)
                                sirius.tools.Log.logger.log(Level.WARNING,
                                        "ON_TIME read error");
                        }
                        break;
                    case OFF_TIME:
                        // Here the byte count rises before the digit check, and the end of an
                        // OFF_TIME reply is not written to the debug trace.
                        errorCount++;

                        if (errorCount > 20)
                            sirius.tools.Log.logger.log(Level.WARNING,
                                    "OFF_TIME read error");

                        if (c < 48 || c > 57) {
                            errorCount = 0;
                            replyTime = System.currentTimeMillis();
                            awaitingReply = false;
                        } else {
                            offTime = offTime * 10 + c - 48;
                        }
                        break;
                    case AD:
                        errorCount++;
                        if (errorCount > 20)
                            sirius.tools.Log.logger.log(Level.WARNING,
                                    "AD read error");
                        if (c < 48 || c > 57) {
                            errorCount = 0;
                            replyTime = System.currentTimeMillis();
                            awaitingReply = false;
                            if (Settings.debug) {
                                rawText.append(replyType + ",");
                            }
                        } else {
                            ad = ad * 10 + c - 48;
                        }
                        break;
                    case UNLOCK:
                        // Any single byte ends an unlock reply; only '1' leaves unlocked true.
                        replyTime = System.currentTimeMillis();
                        if (c == '1') {
                            awaitingReply = false;
                            unlocked = true;
                        } else {
                            awaitingReply = false;
                            unlocked = false;
                        }
                        if (Settings.debug) {
                            rawText.append(replyType + ",");
                        }
                        break;
                    case YESNO:
                        // Any single byte ends a yes/no reply, and its value is not kept.
                        replyTime = System.currentTimeMillis();
                        awaitingReply = false;
                        if (Settings.debug) {
                            rawText.append(replyType + ",");
                        }
                        break;
                    default:
                        break;
                    } // switch

                } catch (IOException ex) {
                    // A read failure closes the link and abandons the rest of this event.
                    close();
                    return;
                }
            }
        } catch (IOException ex) {
            sirius.tools.Log.logger.log(Level.WARNING, ex.getMessage());
        }
    }

    /**
     * Meaningful only after a reply completed; otherwise replyTime still holds an earlier reply's
     * time.
     */
    public final long getResponseTime() {
        return replyTime - requestTime;
    }

    /**
     * Only logs when another owner asks for the port; the port is kept open.
     */
    public final void ownershipChange(int type) {
        if (type == CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED)
            sirius.tools.Log.logger.log(Level.INFO, "sbIn - PORT_OWNERSHIP_REQUESTED");
    }

    /**
     * @return output.
     */
    public final CommandWriter getOutput() {
        return output;
    }

    public final int getAd() {
        return ad;
    }
    public final StringBuffer getRawText() {
            return rawText;
        }


    public final StringBuffer getTextBuffer() {
        return text;
    }

    /**
     * @return input.
     */
    public final InputStream getInput() {
        return input;
    }

    /**
     * At the call site T is inferred as RuntimeException and the cast is erased, so the original
     * throwable propagates unchanged and undeclared. The return type only lets callers write throw
     * sneakyThrow(...) so the compiler sees the method end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
