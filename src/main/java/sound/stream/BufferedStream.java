/*
 * Wraps the light stream so it can be cut off: after release, read returns -1 without touching the
 * wrapped stream, which is not closed here.
 */
package sound.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * The light stream: passes reads and reset through until it is released, then ends.
 */
public final class BufferedStream extends InputStream implements StreamSource {

    private final InputStream in;
    /**
     * Volatile, so a release from another thread stops the reading thread at its next read.
     */
    private volatile boolean released = false;

    public BufferedStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        return released ? -1 : in.read();
    }

    /**
     * The wrapped stream must be a StreamSource, otherwise the cast throws ClassCastException.
     */
    public void reset() {
        ((StreamSource) in).reset();
    }

    /**
     * Ends the stream, so a replaced stream sends no more light.
     */
    public void release() {
        released = true;
    }
}
