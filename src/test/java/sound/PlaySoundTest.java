package sound;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

class PlaySoundTest {

    @Test
    void mainPlaysAnMp3UntilSIsTyped() throws Exception {
        final long typed = System.currentTimeMillis() + 1500;
        System.setIn(new InputStream() {
            @Override
            public int available() {
                return System.currentTimeMillis() > typed ? 1 : 0;
            }

            @Override
            public int read() {
                return 's';
            }
        });
        Recording recording = new Recording();
        // eight seconds of a 440 Hz tone
        PlaySound.main(new String[] {"src/test/resources/music.mp3"});
        double stopped = recording.now();
        short[] samples = recording.stop();
        assertTrue(stopped < 4, "played on after s: " + stopped);
        assertTrue(Recording.tone(samples, 0.5, stopped - 0.5, 440) > 1000);
    }
}
