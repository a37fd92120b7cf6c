/*
 * Joins the folder's music files into one endless PCM stream. Each file is opened and converted
 * when it is reached, read to its end and closed, and the next one is then opened, wrapping to the
 * first after the last. reset closes the current file and starts over at the first.
 */
package sound.stream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import sirius.dialog.FileListModel;
import sirius.tools.Log;

/**
 * The music files of a folder, those the play dialog lists, decoded to 16-bit stereo at 44100 Hz
 * one after another, starting over after the last. It ends only when no file can be decoded.
 */
public final class GenerateMusic extends InputStream implements StreamSource {

    /**
     * 44100 Hz, 16-bit, 2 channels, signed, little-endian.
     */
    private static final AudioFormat FORMAT = new AudioFormat(44100f, 16, 2, true, false);
    private final List<File> files = new ArrayList<File>();
    private int next = 0;
    private InputStream current = null;

    /**
     * @param musicMode the order of the files; the only one is 0, the folder's order
     */
    public GenerateMusic(String directory, int musicMode) {
        // The file list is fixed here; with no files, every read returns -1 at once.
        for (String name : new FileListModel(directory, true).getNames()) {
            files.add(new File(directory, name));
        }
    }

    @Override
    public int read() throws IOException {
        // failed counts the files that could not be opened during this read call; once it equals
        // the number of files, all of them have failed and the stream ends. With three files where
        // only the second opens, file 0 fails, failed becomes 1, and file 1 plays.
        for (int failed = 0; failed < files.size();) {
            if (current == null) {
                current = open(files.get(next));
                // next already points past the file just opened, so the following file comes up
                // when this one ends.
                next = (next + 1) % files.size();
                if (current == null) {
                    failed++;
                    continue;
                }
            }
            int b = current.read();
            if (b >= 0) {
                return b;
            }
            current.close();
            current = null;
        }
        return -1;
    }

    private static InputStream open(File file) {
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(file);
            AudioFormat base = in.getFormat();
            // Converts in two steps: first to signed 16-bit PCM at the file's own rate and channel
            // count, then to FORMAT. A conversion Java Sound cannot do throws
            // IllegalArgumentException, and the file is skipped.
            AudioFormat decoded = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, base.getSampleRate(), 16,
                    base.getChannels(), base.getChannels() * 2, base.getSampleRate(), false);
            Log.logger.log(Level.INFO, "music: " + file);
            // The 16 KB buffer spares the decoder one call per byte.
            return new BufferedInputStream(AudioSystem.getAudioInputStream(FORMAT,
                    AudioSystem.getAudioInputStream(decoded, in)), 16384);
        } catch (UnsupportedAudioFileException | IOException | IllegalArgumentException e) {
            Log.logger.log(Level.WARNING, file + ": " + e.getMessage());
            return null;
        }
    }

    public void reset() {
        try {
            if (current != null) {
                current.close();
            }
        } catch (IOException e) {
            Log.logger.log(Level.WARNING, e.getMessage());
        }
        current = null;
        next = 0;
    }
}
