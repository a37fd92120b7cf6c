/*
 * Drives the serial terminal against the glasses process through one pty shared by every test. The
 * tests run in their numbered order and depend on it. The first connects through main and leaves
 * AppState.terminal set, the next three send commands over that connection, the fifth disconnects,
 * and the last searches again with a new terminal. Most checks compare only the log lines written
 * after a mark taken at the start of the test.
 */
package pcmm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SerialTerminalTest {

    static final String PORT = "/tmp/ttyPCMM-terminal";
    static Glasses glasses;

    @BeforeAll
    static void startGlasses() throws Exception {
        glasses = new Glasses(PORT);
    }

    @AfterAll
    static void stopGlasses() {
        glasses.stop();
    }

    @Test
    @Order(1)
    void mainFindsAndConnectsTheGlasses() throws Exception {
        // The port is listed because the Glasses constructor set the port property to it.
        assertTrue(SerialTerminal.listPorts().contains(PORT));
        SerialTerminal.main(new String[0]);
        assertTrue(glasses.waitFor("command 6", 20000));
        assertTrue(PortManager.isConnected());
        assertTrue(AppState.terminal.connection != null);
        List<String> lines = glasses.lines();
        // The search must probe first, then ask for the version, then send command 6.
        assertTrue(lines.indexOf("probe") < lines.indexOf("version request"));
        assertTrue(lines.indexOf("version request") < lines.indexOf("command 6"));
    }

    @Test
    @Order(2)
    void eachCommandReachesTheGlassesAsItsBytes() throws Exception {
        SerialTerminal terminal = AppState.terminal;
        // Lines before the mark come from connecting; only the new ones are compared.
        int mark = glasses.lines().size();
        terminal.setTime(300);
        terminal.setRgb(10, 20, 30);
        terminal.sendTimeValue(0.5, false);
        terminal.sendTimeValue(0.25, true);
        terminal.setMode((short) 1);
        terminal.setMode((short) 1);
        terminal.sendMode();
        terminal.sendUnits();
        terminal.sendPower();
        terminal.sendChar('r');
        assertTrue(glasses.waitFor("command r", 5000));
        // Twelve calls must give exactly these ten lines, matched by prefix and in order. Halving
        // the time from 0.5 to 0.25 halves the ticks from 4882 to 2441.
        String[] expected = {"pause 300", "colour 10 20 30", "time 4882 ticks", "colour 10 20 30",
            "time 2441 ticks = 0.2499", "command x", "command W", "units 1", "power 1", "command r"};
        List<String> lines = glasses.linesAfter(mark);
        assertEquals(expected.length, lines.size(), lines.toString());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(lines.get(i).startsWith(expected[i]), lines.toString());
        }
        // The fifth line comes from the call made with true, and the glasses process marks it as a
        // check.
        assertTrue(lines.get(4).endsWith("(check)"));
    }

    @Test
    @Order(3)
    void theTimeReplyIsParsed() throws Exception {
        AppState.terminal.sendTimeValue(0.125, false);
        AppState.terminal.requestTime();
        SerialLink link = (SerialLink) AppState.terminal.connection;
        // Polls while the reply is still pending, then checks it for an error.
        while (link.checkTimeout()) {
            Thread.sleep(10);
        }
        assertFalse(link.isErrored());
        // 0.125 is half of 0.25, so the reply is about half of 2441.
        assertEquals(1220, link.getTimeValue());
    }

    @Test
    @Order(4)
    void theStatusIsShown() {
        JLabel label = new JLabel();
        AppState.terminal.setStatusLabel(label);
        AppState.terminal.updateStatus();
        assertEquals("Glasses connected", label.getText());
    }

    @Test
    @Order(5)
    void disconnectClosesTheLinkAndFreesThePort() throws Exception {
        SerialLink connected = (SerialLink) AppState.terminal.connection;
        // Disconnecting returns null here and closes the link the terminal held.
        assertEquals(null, PortManager.disconnect());
        assertFalse(PortManager.isConnected());
        assertFalse(connected.isOpen());
        SerialSettings settings = new SerialSettings();
        settings.setPortName(PORT);
        // Opening and closing a new link on the same port shows that the port was freed.
        SerialLink link = new SerialLink(settings);
        link.open();
        link.close();
    }

    @Test
    @Order(6)
    void aSearchAfterADisconnectFindsTheGlassesAndAModeSetBeforeGoesOut() throws Exception {
        int mark = glasses.lines().size();
        SerialTerminal terminal = new SerialTerminal(null);
        // Set while no connection exists yet.
        terminal.setMode((short) 1);
        terminal.run();
        assertTrue(PortManager.isConnected());
        terminal.setMode((short) 1);
        for (int i = 0; i < 100 && !glasses.linesAfter(mark).contains("command x"); i++) {
            Thread.sleep(20);
        }
        // After the mark the log must hold exactly the new search and one command x, so the two
        // setMode(1) calls together send the mode only once.
        assertEquals("[probe, version request, command 6, command x]", glasses.linesAfter(mark).toString());
    }
}
