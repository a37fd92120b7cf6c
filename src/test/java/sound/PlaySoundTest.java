/*
 * Runs PlaySound's main on an mp3 with System.in replaced by a stream that offers an 's' after 2
 * s. The test checks that playback stopped soon after and that the tone was still sounding just
 * before the stop.
 */
package sound;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

class PlaySoundTest {

    @Test
    void mainPlaysAnMp3UntilSIsTyped() throws Exception {
        Recording recording = new Recording();
        final long typed = System.currentTimeMillis() + 2000;
        System.setIn(new InputStream() {
            @Override
            public int available() {
                // Nothing is available for the first 2 s; after that every read returns 's'.
                return System.currentTimeMillis() > typed ? 1 : 0;
            }

            @Override
            public int read() {
                return 's';
            }
        });
        // eight seconds of a 440 Hz tone
        PlaySound.main(new String[] {"src/test/resources/music.mp3"});
        double stopped = recording.now();
        short[] samples = recording.stop();
        // The tone lasts eight seconds, so a stop before 5 s of recording shows that the 's' ended
        // it.
        assertTrue(stopped < 5, "played on after s: " + stopped);
        // Measures the second that ends 0.2 s before the stop mark.
        assertTrue(Recording.tone(samples, stopped - 1.2, stopped - 0.2, 440) > 1000);
    }
}
