/*
 * Plays real sessions through GenerateSound3, GenerateMix and WaveStream into PlaySound, then
 * checks what reaches the sound output and the glasses. The glasses process is connected once for
 * the whole class, so every flash time is logged. Each test writes its own session file, builds
 * the stream with wave, plays it and follows the player's state. The audio is checked from a
 * Recording, or in one test by swapping the static output line for a proxy that counts the written
 * bytes.
 */
package sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.SourceDataLine;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pcmm.AppState;
import pcmm.Glasses;
import pcmm.PortManager;
import pcmm.SerialTerminal;

import sirius.DataXY;
import sirius.player.Player;

import sound.stream.BufferedStream;
import sound.stream.GenerateMix;
import sound.stream.GenerateMusic;
import sound.stream.GenerateSound3;
import sound.stream.SilentStream;
import sound.stream.WaveStream;

class StimulationTest {

    static Glasses glasses;
    final JLabel time = new JLabel();
    /**
     * JUnit makes a new instance for each test, so each test gets its own PlaySound and label.
     */
    final PlaySound playSound = new PlaySound();

    @BeforeAll
    static void connectGlasses() throws Exception {
        glasses = new Glasses("/tmp/ttyPCMM-stimulation");
        // Connects through a search, so PortManager reports a connection and flash times reach the
        // glasses.
        new SerialTerminal(null).run();
        assertTrue(PortManager.isConnected());
    }

    @AfterAll
    static void stopGlasses() {
        glasses.stop();
    }

    static DataXY session(String points) throws Exception {
        File file = File.createTempFile("session", ".avs");
        Files.write(file.toPath(), points.getBytes());
        DataXY data = new DataXY();
        data.init(1, 2);
        data.load(file);
        return data;
    }

    WaveStream wave(InputStream sound, InputStream music) {
        // One mixed stream, so WaveStream's volume calls reach GenerateMix and the label counts
        // its bytes.
        List<InputStream> streams = Arrays.<InputStream>asList(new GenerateMix(sound, music));
        return new WaveStream(streams, new JProgressBar(), time);
    }

    static void waitFor(Player player, int state) throws Exception {
        for (int i = 0; i < 1000 && player.getPlayerState() != state; i++) {
            Thread.sleep(10);
        }
        assertEquals(state, player.getPlayerState());
    }

    @Test
    void aSessionPlaysInRealTimeWithItsBeatAndItsFlashTimes() throws Exception {
        // 8 Hz for 3 s, then a jump to 4 Hz until 6 s.
        DataXY data = session("0 8\n3 8\n3 4\n6 4\n");
        WaveStream stream = wave(new BufferedStream(new GenerateSound3(data, playSound, 0.8)), new SilentStream());
        Recording recording = new Recording();
        double started = recording.now();
        playSound.startStimulation(stream, true);
        waitFor(playSound.player, 5);
        double ended = recording.now();
        Thread.sleep(800);
        short[] samples = recording.stop();

        // Six seconds of sound must take more than 5 s to play rather than being written at once.
        assertTrue(ended - started > 5, "not in real time: " + (ended - started));
        double onset = Recording.onset(samples);
        // The envelope starts each beat at zero, so the first 0.1 s is quieter than a steady
        // second.
        assertTrue(Recording.rms(samples, onset, onset + 0.1) < 0.5 * Recording.rms(samples, onset + 1, onset + 2));
        // The beat windows keep clear of the jump at 3 s.
        assertEquals(8, Recording.beat(samples, onset + 0.3, onset + 2.2), 0.5);
        assertEquals(4, Recording.beat(samples, onset + 2.9, onset + 5), 0.5);
        // At the end the byte count reaches exactly six seconds, 6 × 176400 bytes.
        assertEquals("0:06 / 0:06", time.getText());

        // 4 Hz gives 0.25 s, logged as 2441 ticks; the wait allows the last send to arrive.
        assertTrue(glasses.waitFor("time 2441 ticks", 1000));
        List<String> lines = glasses.lines();
        // The earlier 8 Hz send, 0.125 s, is the line before it; the two flat stretches give
        // exactly two sends.
        assertTrue(lines.get(lines.size() - 2).startsWith("time 1220 ticks"));
        // One flash record for each send.
        assertEquals(2, AppState.flashTab.getDataCount());
    }

    @Test
    void eachByteOfTheStreamGoesToTheLineOnce() throws Exception {
        long[] written = {0};
        SourceDataLine counting = (SourceDataLine) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SourceDataLine.class}, (proxy, method, args) -> {
                    if (method.getName().equals("write")) {
                        written[0] += (Integer) args[2];
                    }
                    return method.getReturnType() == int.class ? 0 : null;
                });
        Field line = PlaySound.class.getDeclaredField("line");
        line.setAccessible(true);
        Object soundCard = line.get(null);
        // The static line field is swapped so PlaySound writes to the counter; finally puts the
        // sound card back even if playing fails.
        line.set(null, counting);
        try {
            // A session of 1 s at 8 Hz.
            playSound.startStimulation(wave(new GenerateSound3(session("0 8\n1 8\n"), playSound, 0.8), new SilentStream()), false);
            waitFor(playSound.player, 5);
        } finally {
            line.set(null, soundCard);
        }
        // one second of 16-bit stereo at 44100 Hz
        assertEquals(176400, written[0]);
    }

    @Test
    void pauseHoldsPlayResumesStopRestartsAndTheVolumesSetTheLevels() throws Exception {
        File folder = Files.createTempDirectory("music").toFile();
        Files.copy(Paths.get("src/test/resources/music.mp3"), new File(folder, "tone.mp3").toPath());
        // 30 s at a steady 6 Hz, so the stream outlasts the test.
        DataXY data = session("0 6\n30 6\n");
        WaveStream stream = wave(new GenerateSound3(data, playSound, 0.8), new GenerateMusic(folder.getPath(), 0));
        stream.setVolume(0, 0.5);
        Recording recording = new Recording();
        playSound.startStimulation(stream, false);
        Player player = playSound.player;
        waitFor(player, 2);
        Thread.sleep(1500);
        double loud = recording.now();
        // 0.125 against 0.5 should scale the 200 Hz tone by 0.25, and music at 0 should remove the
        // 440 Hz tone.
        stream.setVolume(0, 0.125);
        stream.setVolume(1, 0);
        Thread.sleep(1500);
        double soft = recording.now();
        stream.setVolume(0, 0.5);
        player.pause();
        waitFor(player, 4);
        Thread.sleep(1500);
        double paused = recording.now();
        player.play();
        waitFor(player, 2);
        Thread.sleep(1000);
        double resumed = recording.now();
        // Reads the two seconds digits of a label such as 0:04 / 0:30.
        int resumedAt = Integer.parseInt(time.getText().substring(2, 4));
        player.stopPlayback();
        waitFor(player, 5);
        Thread.sleep(1500);
        double stopped = recording.now();
        // Play after stop must start again from the beginning, so the later label reads lower than
        // at resume.
        player.play();
        waitFor(player, 2);
        Thread.sleep(1000);
        double restarted = recording.now();
        player.stopPlayback();
        waitFor(player, 5);
        short[] samples = recording.stop();

        double sound = Recording.tone(samples, loud - 0.8, loud, 200);
        assertTrue(Recording.tone(samples, loud - 0.8, loud, 440) > 500, "no music");
        assertTrue(Recording.tone(samples, soft - 0.8, soft, 440) < 50);
        assertEquals(0.25, Recording.tone(samples, soft - 0.8, soft, 200) / sound, 0.05);
        assertTrue(Recording.rms(samples, paused - 0.8, paused) < 50);
        // After resume the tone comes back to at least half its loud level.
        assertTrue(Recording.tone(samples, resumed - 0.5, resumed, 200) > 0.5 * sound);
        assertTrue(Recording.rms(samples, stopped - 0.8, stopped) < 50);
        assertTrue(Recording.tone(samples, restarted - 0.5, restarted, 200) > 0.5 * sound);
        assertTrue(Integer.parseInt(time.getText().substring(2, 4)) < resumedAt);
    }
}
