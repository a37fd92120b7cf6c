/*
 * Starts socat to create a pty at the given path whose far end runs the glasses program, with that
 * program's stderr going to a temp log. The constructor waits for its ready line before pointing
 * the serial port property at the path. Tests then read or poll that log to see what the glasses
 * received.
 */
package pcmm;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Runs the glasses stand-in (stubs/PcmmGlasses.java) on the far end of a pty pair.
 */
public final class Glasses {

    private final Process process;
    private final File log;

    /**
     * @param port the pty link the program finds through gnu.io.rxtx.SerialPorts
     */
    public Glasses(String port) throws Exception {
        log = File.createTempFile("glasses", ".log");
        process = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "EXEC:java stubs/PcmmGlasses.java")
                .redirectError(log).start();
        waitFor("ready", 20000);
        // The property is set only after the glasses process is up, so a port search run later
        // finds a live port.
        System.setProperty("gnu.io.rxtx.SerialPorts", port);
    }

    public List<String> lines() throws Exception {
        return Files.readAllLines(log.toPath());
    }

    /** the lines logged after the first ones */
    public List<String> linesAfter(int first) throws Exception {
        List<String> lines = lines();
        // Clamped, so a mark past the end gives an empty list rather than throwing.
        return lines.subList(Math.min(first, lines.size()), lines.size());
    }

    /**
     * Waits until the stand-in has logged a line holding the text.
     */
    public boolean waitFor(String text, long millis) throws Exception {
        // Re-reads the whole log every 20 ms until a line holds the text or the time runs out,
        // then returns false instead of failing.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String line : lines()) {
                if (line.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void stop() {
        process.destroy();
    }
}
