/*
 * Starts parec on the null sink's monitor, plus a thread that appends its output to a byte buffer
 * under a lock. This lets a test mark times with now while audio keeps arriving, then analyse the
 * whole capture afterwards. The constructor returns only once 0.2 s has been captured, so sound
 * started later is recorded. stop ends the process and turns the bytes into samples. The static
 * helpers then measure level, onset, beat and tone over windows given in seconds of that capture.
 */
package sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Records what the sound line plays (PulseAudio's null sink) as 16-bit mono at 44100 Hz.
 */
final class Recording {

    static final int RATE = 44100;
    private final Process process;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final Thread reader;

    Recording() throws Exception {
        process = new ProcessBuilder("parec", "-d", "null.monitor", "--format=s16le", "--rate=44100",
                "--channels=1", "--latency-msec=20").start();
        reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    // The lock is shared with now and stop, which read the buffer from the test
                    // thread.
                    synchronized (bytes) {
                        bytes.write(buffer, 0, n);
                    }
                }
            } catch (Exception e) {
                // the recorder was stopped
            }
        });
        reader.start();
        // Waits for 0.2 s of data, 17640 bytes, so the recorder is running before the test starts
        // any sound.
        while (now() < 0.2) {
            Thread.sleep(10);
        }
    }

    /** the length recorded so far, in seconds */
    double now() {
        synchronized (bytes) {
            // Two bytes per sample, so 88200 bytes are 1.0 s.
            return bytes.size() / 2.0 / RATE;
        }
    }

    short[] stop() throws Exception {
        process.destroy();
        // Waits up to 2 s for the reader to take in what parec wrote.
        reader.join(2000);
        byte[] raw;
        synchronized (bytes) {
            raw = bytes.toByteArray();
        }
        short[] samples = new short[raw.length / 2];
        for (int i = 0; i < samples.length; i++) {
            // Little-endian: the low byte is masked to 0..255 and the high byte keeps its sign, so
            // 0xff, 0xff gives -1. An odd last byte is dropped.
            samples[i] = (short) (raw[2 * i] & 0xff | raw[2 * i + 1] << 8);
        }
        return samples;
    }

    /** the root mean square between two times, in seconds */
    static double rms(short[] samples, double from, double to) {
        double sum = 0;
        int a = (int) (from * RATE);
        // The end is clamped to the capture length.
        int b = Math.min(samples.length, (int) (to * RATE));
        for (int i = a; i < b; i++) {
            sum += (double) samples[i] * samples[i];
        }
        // max(1, ...) keeps an empty window from dividing by zero, so it gives 0.
        return Math.sqrt(sum / Math.max(1, b - a));
    }

    /** the first time the level passes a threshold */
    static double onset(short[] samples) {
        for (double t = 0; t * RATE < samples.length; t += 0.01) {
            // Steps through 10 ms windows and returns the first whose RMS exceeds 300, or -1 if
            // none does.
            if (rms(samples, t, t + 0.01) > 300) {
                return t;
            }
        }
        return -1;
    }

    /** the strongest beat of the level between two times, from 1 to 20 Hz */
    static double beat(short[] samples, double from, double to) {
        int blocks = (int) ((to - from) * 100);
        double[] level = new double[blocks];
        double mean = 0;
        for (int k = 0; k < blocks; k++) {
            level[k] = rms(samples, from + k / 100.0, from + (k + 1) / 100.0);
            // The level is taken 100 times per second, and its mean is removed so the steady level
            // does not swamp the beat.
            mean += level[k] / blocks;
        }
        double best = 0;
        double bestPower = -1;
        // Tries 77 frequencies from 1 to 20 Hz in 0.25 Hz steps, with one DFT term each; among
        // equal powers the first is kept.
        for (double f = 1; f <= 20; f += 0.25) {
            double re = 0;
            double im = 0;
            for (int k = 0; k < blocks; k++) {
                re += (level[k] - mean) * Math.cos(2 * Math.PI * f * k / 100);
                im += (level[k] - mean) * Math.sin(2 * Math.PI * f * k / 100);
            }
            if (re * re + im * im > bestPower) {
                bestPower = re * re + im * im;
                best = f;
            }
        }
        return best;
    }

    /** the strength of one frequency between two times */
    static double tone(short[] samples, double from, double to, double frequency) {
        double re = 0;
        double im = 0;
        int a = (int) (from * RATE);
        int b = Math.min(samples.length, (int) (to * RATE));
        for (int i = a; i < b; i++) {
            re += samples[i] * Math.cos(2 * Math.PI * frequency * i / RATE);
            im += samples[i] * Math.sin(2 * Math.PI * frequency * i / RATE);
        }
        // A single DFT term divided by the sample count: a steady sine of amplitude A over whole
        // cycles gives about A / 2.
        return Math.sqrt(re * re + im * im) / Math.max(1, b - a);
    }
}
