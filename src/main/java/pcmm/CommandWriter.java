/*
 * Wraps a link's output stream so that every byte sent is also logged into a shared text buffer.
 */
package pcmm;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The output of a link: passes each byte on and records it in the text buffer, a printable byte as
 * its character and any other as its number in brackets.
 */
public final class CommandWriter extends FilterOutputStream {

    private final StringBuffer text;

    public CommandWriter(OutputStream out, StringBuffer text) {
        super(out);
        this.text = text;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        // out receives the original int and writes its low eight bits; masking gives that same
        // byte as 0..255 for the log, so -1 is recorded as [255], '?' as ? and 13 as [13].
        b &= 0xff;
        if (b >= 32 && b < 127) {
            text.append((char) b);
        } else {
            text.append("[" + b + "]");
        }
    }
}
