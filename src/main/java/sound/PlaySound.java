/*
 * Manages a single audio output line shared by the whole program and wraps a Player that plays
 * stimulation streams. The line and its mixer are static, so every instance and static helper
 * works on the same SourceDataLine. ensureLine opens the line once through openLine, and the
 * start, stop, drain, flush and size helpers each do nothing or return 0 while no line is open.
 * Each instance holds a Player, created on the first startStimulation and reused afterwards. A
 * main method decodes an audio file to PCM and plays it on that line.
 */
package sound;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JOptionPane;

import sirius.player.Player;
import sirius.tools.Log;
import sirius.Settings;

public class PlaySound {

    /**
     * The mixer opened by openLine; it is set back to null when opening the line fails.
     */
    private static Mixer mixer;
    /**
     * Names of the mixers that had a DataLine source line on the last openLine call.
     */
    private static String[] deviceNames = null;
    private static int selectedDevice = 0;
    private static boolean inUse = false;
    private static volatile byte[] buffer = null;
    /**
     * Volatile and also read and written through synchronized accessors, so a line set on one
     * thread is seen by the others.
     */
    private static volatile SourceDataLine line = null;
    public boolean lightOn = false;
    private static volatile int lineState = 0;
    /**
     * Created by the first startStimulation and null before that; PlayControl checks it for null
     * before use.
     */
    public Player player;
    /**
     * Set once by openLine, the first time a line opens while not locked.
     */
    private static PlaySound instance = null;

    public PlaySound() {
        // Each construction runs a SoundSetup, including the one openLine makes for instance.
        new SoundSetup();
    }

    public static void main(String args[]) {
        AudioInputStream ais;
        String filename = args.length > 0 ? args[0] : "c:\\workspace\\JAVSEdit1.03\\bgsounds\\Soarer__North_Sea.mp3";



        try {
            File f = new File(filename);
            ais = AudioSystem.getAudioInputStream(f);
            AudioFormat baseFormat = ais.getFormat();
            // Decodes to signed 16-bit little-endian PCM at the source rate and channel count; the
            // frame size is 2 bytes per channel, for example 4 for stereo.
            AudioFormat decodedFormat = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    baseFormat.getSampleRate(),
                    16,
                    baseFormat.getChannels(),
                    baseFormat.getChannels() * 2,
                    baseFormat.getSampleRate(),
                    false);
            AudioInputStream decodedStream = AudioSystem.getAudioInputStream(decodedFormat, ais);
            playStream(decodedFormat, decodedStream);
            ais.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void playStream(AudioFormat audioFormat, AudioInputStream audioInputStream)
            throws IOException {
        // Copies the stream to the line in 2048-byte chunks until end of stream.
        byte[] data = new byte[2048];
        ensureLine(audioFormat);  // opens the line

        // When no line could be opened, nothing is played and the stream is left for the caller to
        // close.
        if (getLine() != null) {
            getLine().start();
            int nBytesRead = 0, nBytesWritten = 0;
            while (nBytesRead != -1) {
                // Checks standard input before each chunk without blocking, so typing s stops
                // playback between chunks.
                if (System.in.available() > 0) {
                    char key = (char) System.in.read();
                    if (key == 's') {
                        break; // quit the playback after 's'
                    }
                }
                nBytesRead = audioInputStream.read(data, 0, data.length);
                if (nBytesRead != -1) {
                    nBytesWritten = getLine().write(data, 0, nBytesRead);
                }
            }
            // drain waits until the queued audio has played before the line is stopped.
            getLine().drain();
            getLine().stop();
            audioInputStream.close();
        }
    }

    public static void startTestTone() {

        AudioFormat audioFormat;
        // sample rate is 44100, and the bitsPerSample is 16, stereo
        float sampleRate = 44100.0f;
        audioFormat = new AudioFormat(sampleRate, 16, 2, true, false);



        // Opens the line if needed and starts it; no samples are written here.
        ensureLine(audioFormat);  // opens the line

        if (getLine() != null) {
            getLine().start();
        }
    }

    /**
     * openLine creates the shared instance only while this returns false.
     */
    private static synchronized boolean isLocked() {
        return inUse;
    }

    private static synchronized byte[] getBuffer() {
        // Always returns null, so availableBytes reports the line's free space whenever a line is
        // open.
        return null;
    }

    private static synchronized void setLine(SourceDataLine aLine) {
        line = aLine;
    }

    public static synchronized SourceDataLine getLine() {
        return line;
    }

    /**
     * Set stimulation waveform and start transmitting
     */
    public final void startStimulation(InputStream source, boolean playLight) {
        // The light flag is kept on this object and also passed to the player.
        lightOn = playLight;

        Log.logger.log(Level.INFO, "startStim (step 1)");


        // The player is created once and reused; each call replaces its source and starts it
        // again.
        if (player == null) {
            player = new Player();
        }

        Log.logger.log(Level.INFO, "1");
        player.setSource(source);

        Log.logger.log(Level.INFO, "2");
        player.setLight(playLight);


        Log.logger.log(Level.INFO, "4");




        Log.logger.log(Level.INFO, "5");
        player.play();
        Log.logger.log(Level.INFO, "6");
    }

    /**
     * Stop stimulation
     */
    public final void stopStimulation() {
        // Requires startStimulation to have created the player first.
        player.stopPlayback();
    }

    public static void reset() {
    }

    /**
     * Clears the line first, so if opening fails, getLine returns null. Only mixers with a
     * DataLine source line are listed, and both branches pick the first one.
     */
    private static SourceDataLine openLine(AudioFormat audioFormat, int linesLength) {
        setLine(null);
        ArrayList<String> list = new ArrayList<String>();

        // Collects the names of mixers that offer at least one DataLine source line.
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(info);

            // Check if we should proceed
            boolean has = false;
            for (Line.Info linfo : mixer.getSourceLineInfo()) {
                if (linfo instanceof DataLine.Info) {
                    has = true;
                }
            }
            if (!has) {
                continue;
            }
            // Add it in the list
            list.add(info.getName());
        }

        deviceNames = new String[list.size()];
        list.toArray(deviceNames);

        HashMap<String, String> properties = new HashMap<String, String>();

        String device = null;
        if (deviceNames.length > 0) {
            // log the available devices
            for (int ii = 0; ii < deviceNames.length; ii++) {
                Log.logger.log(Level.INFO, "Dev[" + ii + "] = " + deviceNames[ii]);
            }
            device = deviceNames[0];
            if (Settings.multipleInterfaces) {
                device = deviceNames[0];
            }
        }
        if (device != null) {
            Mixer.Info myMixer = null;
            // find the mixer of the selected device
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                Mixer mixer = AudioSystem.getMixer(info);
                // Check if we should proceed
                boolean has = false;
                for (Line.Info linfo : mixer.getSourceLineInfo()) {
                    if (linfo instanceof DataLine.Info) {
                        has = true;
                    }
                }
                if (!has) {
                    continue;
                }
                // Check if the names match
                if (!info.getName().equals(device)) {
                    continue;
                }
                myMixer = info;
                break;
            }
            if (myMixer != null) {
                mixer = AudioSystem.getMixer(myMixer);


                try {
                    mixer.open();
                    int frameSize = audioFormat.getFrameSize();
                    float frameRate = audioFormat.getFrameRate();
                    // 88200 bytes holds half a second in the default format: 44100 frames per
                    // second times 4 bytes per frame.
                    int bufferSize = 88200;
                    Log.logger.log(Level.INFO, "bufferSize=" + bufferSize);
                    DataLine.Info dataLineInfo = new DataLine.Info(SourceDataLine.class, audioFormat, bufferSize);
                    // If the line is not supported, line stays null and the open call below
                    // throws. The catch handles that and any failed open: it clears the line and
                    // closes the mixer, so getLine returns null and the next call tries again.
                    if (mixer.isLineSupported(dataLineInfo)) {
                        setLine((SourceDataLine) mixer.getLine(dataLineInfo));

                    }

                    getLine().open(audioFormat, bufferSize);

                } catch (Throwable t) {
                    Log.logger.log(Level.WARNING, t.getMessage());
                    setLine(null);
                    mixer.close();
                    mixer = null;
                }
            }
        }




        if ((getLine() != null) && !isLocked() && instance == null) {
            instance = new PlaySound();
        }


        return getLine();
    }

    private static void ensureLine(AudioFormat audioFormat) {
        // A line is opened only when none exists; an open line is reused whatever format is asked
        // for.
        if (getLine() == null) {
            openLine(audioFormat, 200000);
        }

        if (getLine() != null) {
            return;
        }

        Log.logger.log(Level.INFO, "static SourceDataLine getLine(AudioFormat audioFormat)");

        // When no line could be opened, a message dialog is shown and callers see getLine return
        // null.
        JOptionPane.showMessageDialog(null, "Nefunkcni zvuk");
    }

    /**
     * Open the default line if none is open
     */
    public static void openDefaultLine() {
        if (getLine() == null) {
            AudioFormat audioFormat;
            // sample rate is 44100, and the bitsPerSample is 16, stereo
            float sampleRate = 44100.0f;
            // Signed, little-endian samples, the same format startTestTone uses.
            audioFormat = new AudioFormat(sampleRate, 16, 2, true, false);
            ensureLine(audioFormat);  // opens the line
        }
    }

    public static void stopLine() {
        if (getLine() != null) {
            getLine().stop();
        }
    }

    public static void startLine() {
        if (getLine() != null) {
            getLine().start();
        }
    }

    /**
     * Returns the number of bytes that can be written without blocking, or 0 when no line is open.
     */
    public static int availableBytes() {
        if ((getLine() != null) && (getBuffer() == null)) {
            return getLine().available();
        } else {
            return 0;
        }
    }

    /**
     * Blocks until queued data has played; does nothing without a line.
     */
    public static void drainLine() {
        if (getLine() != null) {
            getLine().drain();
        }
    }

    /**
     * Discards queued data that has not yet played.
     */
    public static void flushLine() {
        if (getLine() != null) {
            getLine().flush();
        }
    }

    /**
     * Returns the line's actual buffer size, for which openLine asks 88200 bytes, or 0 when no
     * line is open.
     */
    public static int getLineBufferSize() {
        if (getLine() != null) {
            return getLine().getBufferSize();
        } else {
            return 0;
        }
    }
}
