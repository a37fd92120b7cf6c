/*
 * Gives a zero byte on every read and never reports the end, so whatever mixes it in gets zero
 * samples for as long as it reads.
 */
package sound.stream;

import java.io.InputStream;

/**
 * Endless silence.
 */
public final class SilentStream extends InputStream {

    @Override
    public int read() {
        return 0;
    }
}
