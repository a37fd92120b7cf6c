/*
 * Plays its streams in order as one byte stream. read takes bytes from the current stream until
 * that stream returns -1, then moves on, and counts every byte so the label and bar refresh once
 * per second of audio. Volume and reset calls go to every held stream, which must implement
 * VolumeControl and StreamSource or the cast fails. reset sets the index and byte count back to
 * zero.
 */
package sound.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import sirius.Settings;

/**
 * The stream the player plays: its streams one after another. As it is read it shows the played
 * time of the session on the label and the share played on the bar.
 */
public final class WaveStream extends InputStream implements VolumeControl, StreamSource {

    /** 44100 frames of 4 bytes */
    private static final long BYTES_PER_SECOND = 176400;
    private final List<InputStream> streams;
    private final JProgressBar bar;
    private final JLabel label;
    private int index = 0;
    private long bytes = 0;

    public WaveStream(List<InputStream> streams, JProgressBar bar, JLabel label) {
        this.streams = streams;
        this.bar = bar;
        this.label = label;
    }

    @Override
    public int read() throws IOException {
        // An ended stream is never read again, since the index stays past it.
        for (; index < streams.size(); index++) {
            int b = streams.get(index).read();
            if (b >= 0) {
                // 176400 bytes make one second, so the display updates at exactly 1 s, 2 s and so
                // on.
                if (++bytes % BYTES_PER_SECOND == 0) {
                    showTime();
                }
                return b;
            }
        }
        return -1;
    }

    private void showTime() {
        long seconds = bytes / BYTES_PER_SECOND;
        long total = Settings.avs.getDuration();
        label.setText(formatTime(seconds, total));
        // A duration of 0 gives 0 instead of dividing by zero; 90 s of 600 gives 15.
        bar.setValue(total == 0 ? 0 : (int) (100 * seconds / total));
    }

    /**
     * @return for example "1:05 / 10:00"
     */
    public static String formatTime(long seconds, long total) {
        // Minutes are not wrapped into hours: 3700 seconds shows as 61:40.
        return String.format("%d:%02d / %d:%02d", seconds / 60, seconds % 60, total / 60, total % 60);
    }

    public void setVolume(int channel, double volume) {
        for (InputStream stream : streams) {
            ((VolumeControl) stream).setVolume(channel, volume);
        }
    }

    public double getVolume(int channel) {
        // Reads only the first stream; an empty list throws.
        return ((VolumeControl) streams.get(0)).getVolume(channel);
    }

    public void reset() {
        for (InputStream stream : streams) {
            ((StreamSource) stream).reset();
        }
        index = 0;
        bytes = 0;
        // Shows 0:00 and an empty bar at once, without waiting for the first second of reading.
        showTime();
    }
}
