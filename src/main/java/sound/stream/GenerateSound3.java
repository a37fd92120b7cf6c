/*
 * Produces the stimulation sound one byte at a time for a player that reads it as a stream. read
 * builds each 4-byte frame from the frame count, and frequency walks the session curve forward to
 * the beat frequency at that moment. At the start of each beat, sendLight passes the flash time to
 * the glasses. The frame buffer, frame count, curve segment, beat phase and last sent frequency
 * all persist between reads, so the stream only moves forward; reset puts all of them back for a
 * replay.
 */
package sound.stream;

import java.io.InputStream;

import pcmm.AppState;
import pcmm.PortManager;

import sirius.DataXY;

import sound.PlaySound;

/**
 * The stimulation sound: a tone whose level beats at the session's frequency (curve 0, in Hz,
 * straight between its points), 16-bit stereo at 44100 Hz, ending at the session's end. While the
 * light is on and the glasses are connected, each beat whose frequency differs from the last one
 * sent goes to the glasses as its flash time.
 */
public final class GenerateSound3 extends InputStream implements StreamSource {

    static final double RATE = 44100;
    /** the tone, in Hz */
    private static final double CARRIER = 200;
    private final DataXY data;
    private final PlaySound playSound;
    private final double amplitude;
    private final byte[] frame = new byte[4];
    /**
     * 4 means the frame is used up, so the next read builds a new one.
     */
    private int pos = 4;
    private long frames;
    private int segment;
    private double beatPhase;
    private double sentFrequency;

    public GenerateSound3(DataXY data, PlaySound playSound, double amplitude) {
        this.data = data;
        this.playSound = playSound;
        this.amplitude = amplitude;
    }

    @Override
    public int read() {
        if (pos == 4) {
            int last = data.sizes[0] - 1;
            double time = frames / RATE;
            // Once the time reaches the last point's time, or the curve has no points, every read
            // returns -1, because frames no longer advance.
            if (last < 0 || time >= data.times[0][last]) {
                return -1;
            }
            double frequency = frequency(time, last);
            // A beat starts at the first frame and whenever the phase passes a full turn; the
            // phase is wrapped rather than zeroed, so the fraction past 2π is kept.
            if (frames == 0 || beatPhase >= 2 * Math.PI) {
                beatPhase %= 2 * Math.PI;
                sendLight(time, frequency);
            }
            // The envelope 0.5(1 - cos) rises from 0 to 1 and back once per beat, so each beat
            // starts silent; with amplitude 0.8 the peak sample is 32767 × 0.8 = 26213.
            int sample = (int) (32767 * amplitude * 0.5 * (1 - Math.cos(beatPhase))
                    * Math.sin(2 * Math.PI * CARRIER * time));
            // At 8 Hz the phase gains 2π·8/44100 per frame, which is one full beat every 5512.5
            // frames.
            beatPhase += 2 * Math.PI * frequency / RATE;
            frames++;
            // Low byte first, then high byte, with the same sample in both channels.
            frame[0] = frame[2] = (byte) sample;
            frame[1] = frame[3] = (byte) (sample >> 8);
            pos = 0;
        }
        // Masking keeps the byte in 0..255, since a negative value would read as the end of the
        // stream.
        return frame[pos++] & 0xff;
    }

    private double frequency(double time, int last) {
        double[] times = data.times[0];
        double[] values = data.values[0];
        // The segment only moves forward, so reads must come in time order. Points with equal
        // times are stepped over, so (3, 8) followed by (3, 4) makes a jump from 8 to 4 at 3 s.
        while (segment < last && time >= times[segment + 1]) {
            segment++;
        }
        if (segment == last) {
            return values[last];
        }
        // Straight-line interpolation: between (0, 6) and (10, 8), time 5 gives 6 + 2 × 5 / 10 =
        // 7.
        return values[segment] + (values[segment + 1] - values[segment]) * (time - times[segment])
                / (times[segment + 1] - times[segment]);
    }

    private void sendLight(double time, double frequency) {
        // Only a changed positive frequency is sent, as its period 1/frequency. A flat stretch
        // gives one send, while on a sloped stretch the frequency differs at every beat and each
        // beat is sent.
        if (playSound.lightOn && PortManager.isConnected() && frequency > 0 && frequency != sentFrequency) {
            AppState.terminal.sendTimeValue(1 / frequency, false);
            AppState.flashTab.record(time, frequency);
            sentFrequency = frequency;
        }
    }

    public void reset() {
        pos = 4;
        frames = 0;
        segment = 0;
        beatPhase = 0;
        // Clearing this makes the first beat of a replay send its flash time again.
        sentFrequency = 0;
    }
}
