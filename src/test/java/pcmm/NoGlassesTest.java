/*
 * Checks that a search on a port where nothing answers gives up. socat makes a pty whose far end
 * only copies what it hears into a file, and the terminal runs its search once. The test then
 * checks the status text, the disconnected state, the empty connection and the exact bytes the
 * port received.
 */
package pcmm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import sirius.Settings;

class NoGlassesTest {

    @Test
    void aSilentPortIsProbedThroughTheType1LinkAndGivenUp() throws Exception {
        File heard = File.createTempFile("silent", ".bin");
        String port = "/tmp/ttyPCMM-silent";
        Process silent = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
                "SYSTEM:cat > " + heard.getPath()).start();
        try {
            // Gives socat time to create the link before the port is named.
            Thread.sleep(500);
            System.setProperty("gnu.io.rxtx.SerialPorts", port);
            Settings.config.remove("isLinux");
            JLabel label = new JLabel();
            SerialTerminal terminal = new SerialTerminal(label);
            terminal.run();
            assertEquals("Glasses not connected", label.getText());
            assertFalse(PortManager.isConnected());
            assertNull(terminal.connection);
            // Exactly one "?" must have been heard, so nothing else went out after the probe got
            // no answer.
            assertEquals("?", new String(Files.readAllBytes(heard.toPath())));
        } finally {
            silent.destroy();
        }
    }
}
