/*
 * Mixes two streams one byte at a time: it computes a whole 4-byte stereo frame into frame, then
 * hands out its bytes in order, and pos 4 marks the frame as used up.
 */
package sound.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sums two 16-bit stereo streams, the first scaled by volume 0 and the second by volume 1. It ends
 * with the first.
 */
public final class GenerateMix extends InputStream implements VolumeControl, StreamSource {

    private final InputStream sound;
    private final InputStream music;
    private final double[] volume = {1, 1};
    private final byte[] frame = new byte[4];
    private int pos = 4;

    public GenerateMix(InputStream sound, InputStream music) {
        this.sound = sound;
        this.music = music;
    }

    @Override
    public int read() throws IOException {
        if (pos == 4) {
            // Each pass takes one 16-bit little-endian sample per channel, left then right. The
            // mix ends when the sound stream has no high byte; a music stream that ends only stops
            // adding.
            for (int i = 0; i < 4; i += 2) {
                int low = sound.read();
                int high = sound.read();
                if (high < 0) {
                    return -1;
                }
                // For example, low 0x10 and high 0xFF make the short -240, which adds -120 at
                // volume 0.5.
                double sum = volume[0] * (short) (low | high << 8);
                low = music.read();
                high = music.read();
                if (high >= 0) {
                    sum += volume[1] * (short) (low | high << 8);
                }
                // Clips instead of wrapping: samples of 30000 and 10000 sum to 40000 and give
                // 32767.
                int sample = (int) Math.max(-32768, Math.min(32767, sum));
                frame[i] = (byte) sample;
                frame[i + 1] = (byte) (sample >> 8);
            }
            pos = 0;
        }
        return frame[pos++] & 0xff;
    }

    public void setVolume(int channel, double volume) {
        this.volume[channel] = volume;
    }

    public double getVolume(int channel) {
        return volume[channel];
    }

    public void reset() {
        // Discards the rest of the current frame, so the next read starts from the reset sources.
        pos = 4;
        if (sound instanceof StreamSource) {
            ((StreamSource) sound).reset();
        }
        if (music instanceof StreamSource) {
            ((StreamSource) music).reset();
        }
    }
}
