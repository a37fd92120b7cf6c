/*
 * Asks the glasses for their firmware version on a new thread and shows the answer on an optional
 * label; callers can poll running to learn when the test has ended.
 */
package pcmm;

import java.io.IOException;
import java.util.logging.Level;

import javax.swing.JLabel;

import sirius.tools.Log;

/**
 * Tests the firmware of the glasses: asks for its version on a thread of its own.
 */
public final class UploadFirmware {

    /** the byte the glasses answer with their version line */
    static final int VERSION_REQUEST = 'v';
    /** true until the answer or the timeout comes */
    public volatile boolean running = false;

    public void testFirmware(final Connection connection, final JLabel label) {
        // Set before the thread starts, so a caller polling right after this call sees true; the
        // finally block clears it after a reply, a timeout or an exception.
        running = true;
        new Thread(() -> {
            try {
                // The expected reply is set before the request is written, so a quick answer is
                // already awaited.
                connection.setReplyType(ReplyType.VERSION);
                connection.getOutput().write(VERSION_REQUEST);
                connection.getOutput().flush();
                while (connection.checkTimeout()) {
                    Thread.sleep(10);
                }
                Log.logger.log(Level.INFO, "firmware version: " + connection.getVersion());
                if (label != null) {
                    label.setText("Firmware " + connection.getVersion());
                }
            } catch (IOException | InterruptedException e) {
                Log.logger.log(Level.WARNING, "firmware test: " + e.getMessage());
            } finally {
                running = false;
            }
        }).start();
    }
}
