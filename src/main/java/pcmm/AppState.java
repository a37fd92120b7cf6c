/*
 * Keeps static state shared by the play dialog and the glasses code: the current terminal, the
 * flash values and the light stream. findGlasses starts a fresh terminal search. setPwm and setRgb
 * act on whichever terminal is in the terminal field at the time of the call, so values set before
 * a search ends go to the initial terminal.
 */
package pcmm;

import javax.swing.JLabel;

import sound.IntensityTab;
import sound.stream.BufferedStream;

/**
 * What the play dialog shares with the glasses.
 */
public final class AppState {

    /** the terminal published by the last search; one stands here before any search ends */
    public static SerialTerminal terminal = new SerialTerminal(null);
    /** the flash values sent */
    public static IntensityTab flashTab = new IntensityTab();
    /** the light stream, while one is built */
    public static BufferedStream lightBuffer;

    private AppState() {
    }

    /**
     * Searches for the glasses in the background; the label shows the result.
     */
    public static void findGlasses(JLabel label) {
        new SerialTerminal(label).start();
    }

    /**
     * Sends the light level (0..1023) now, as the pause time.
     */
    public static void setPwm(int level) {
        terminal.setTime(level);
        terminal.sendPauseTime();
    }

    /**
     * The colour goes out with the next time commands.
     */
    public static void setRgb(int r, int g, int b) {
        terminal.setRgb(r, g, b);
    }
}
