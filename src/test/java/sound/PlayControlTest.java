/*
 * Drives the play dialog through its buttons, sliders and check boxes, while a glasses process
 * listens on a pty and a recording captures the audio output. One dialog, session and glasses are
 * shared by all tests. The tests run in their numbered order, and each starts from the state the
 * one before left. The first checks the opened dialog, later ones change controls, play, exit and
 * reopen, and the last replaces the session. The session runs at 6 Hz for 3 s, then at 8 Hz until
 * 8 s.
 */
package sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import netbeans.sirius.dialog.Play;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pcmm.Glasses;

import sirius.DataXY;
import sirius.Settings;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayControlTest {

    static Glasses glasses;
    static PlayControl control;
    static Play dialog;
    static DataXY data;
    static Thread shown;

    @BeforeAll
    static void openTheDialog() throws Exception {
        // Started first so the dialog's glasses search finds a live port.
        glasses = new Glasses("/tmp/ttyPCMM-dialog");
        File folder = Files.createTempDirectory("bgsounds").toFile();
        Files.copy(Paths.get("src/test/resources/music.mp3"), new File(folder, "tone.mp3").toPath());
        Settings.musicDirectory = folder.getPath();
        Settings.musicList = Collections.singletonList("tone.mp3");
        File session = new File(folder.getParentFile(), "evening.avs");
        // A step from 6 to 8 Hz at 3 s and an end at 8 s, so the label total is 0:08.
        Files.write(session.toPath(), "0 6\n3 6\n3 8\n8 8\n".getBytes());
        data = new DataXY();
        data.init(10, 10);
        data.load(session);
        control = new PlayControl();
        dialog = control.dialog;
        shown = show();
    }

    @AfterAll
    static void stopGlasses() {
        glasses.stop();
    }

    static Thread show() throws Exception {
        // showDialog runs on its own thread because it returns only once the dialog is closed,
        // which the exit test waits for with join.
        Thread shown = new Thread(() -> control.showDialog(data));
        shown.start();
        waitUntil(dialog::isVisible);
        return shown;
    }

    static void waitUntil(BooleanSupplier condition) throws Exception {
        // Polls every 10 ms for up to 15 s, then fails if the condition still does not hold.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void onScreen(Runnable action) throws Exception {
        // Runs the action on the Swing event thread and waits, so the next check sees its effect.
        SwingUtilities.invokeAndWait(action);
    }

    static int playerState() {
        PlaySound playSound = (PlaySound) getField("playSound");
        // Gives 0 while no player exists, otherwise the player's own state, which these tests
        // expect to be 2 after play, 4 after pause and 5 after stop.
        return playSound.player == null ? 0 : playSound.player.getPlayerState();
    }

    static Object getField(String name) {
        try {
            java.lang.reflect.Field field = PlayControl.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(control);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static long count(String text) {
        try {
            // Counts matching lines in the whole log, so a rising count shows a new send.
            return glasses.lines().stream().filter(line -> line.startsWith(text)).count();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    @Order(1)
    void opensWithTheSessionTheTimeTheMusicAndTheGlasses() throws Exception {
        // The name comes from the file evening.avs without its extension.
        assertEquals("evening", dialog.jLabelAVSName.getText());
        assertEquals("0:00 / 0:08", dialog.jLabelTime.getText());
        assertEquals("tone.mp3", dialog.jListFiles.getModel().getElementAt(0));
        waitUntil(() -> "Glasses connected".equals(dialog.jLabelInfoGlasses.getText()));
        assertTrue(glasses.waitFor("command 6", 1000));
    }

    @Test
    @Order(2)
    void musicUnchecksItselfWhenTheFolderIsEmpty() throws Exception {
        List<String> music = Settings.musicList;
        // The empty list is in place only around the click and is restored straight after.
        Settings.musicList = Collections.emptyList();
        onScreen(() -> {
            dialog.jCheckBoxSound.setSelected(false);
            dialog.jCheckBoxMusic.setSelected(true);
            dialog.jButtonPlay.doClick();
        });
        Settings.musicList = music;
        // Play finds no music, so it unchecks the music box and leaves the play button usable.
        assertFalse(dialog.jCheckBoxMusic.isSelected());
        assertTrue(dialog.jButtonPlay.isEnabled());
    }

    @Test
    @Order(3)
    void polarityLightLevelAndColourGoToTheGlasses() throws Exception {
        onScreen(() -> {
            dialog.jRadioButtonPolarityCA.setSelected(true);
            dialog.jSliderLight.setValue(40);
        });
        // Waits for the pause line the dialog sends for this polarity and light level.
        assertTrue(glasses.waitFor("pause 960", 2000), glasses.lines().toString());
        onScreen(() -> {
            dialog.jRadioButtonPolarityCC.setSelected(true);
            dialog.jSliderLight.setValue(41);
        });
        // The chosen polarity is saved in the configuration.
        assertEquals("1", Settings.config.getProperty("isca"));
        assertTrue(glasses.waitFor("pause 66", 2000));
        onScreen(() -> dialog.jProgressBarRed.dispatchEvent(new MouseEvent(dialog.jProgressBarRed,
                MouseEvent.MOUSE_CLICKED, 0, 0, 1, 0, 1, false)));
        // A click at the left edge of the bar sets red to 100.
        assertEquals(100, dialog.jProgressBarRed.getValue());
        pcmm.AppState.terminal.sendTimeValue(0.5, false);
        // The new colour goes out along with the next flash time.
        assertTrue(glasses.waitFor("colour 100 0 0", 2000));
    }

    @Test
    @Order(4)
    void playPauseResumeAndStopWithSoundMusicAndLight() throws Exception {
        onScreen(() -> {
            dialog.jCheckBoxSound.setSelected(true);
            dialog.jCheckBoxMusic.setSelected(true);
            dialog.jCheckBoxLight.setSelected(true);
            dialog.jSliderVolume.setValue(50);
            dialog.jSliderMusicVolume.setValue(50);
        });
        // Started before play so the whole run lies on the recording's clock.
        Recording recording = new Recording();
        onScreen(dialog.jButtonPlay::doClick);
        waitUntil(() -> playerState() == 2);
        // Lets the sound play for 1.5 s at the first settings before marking the time.
        Thread.sleep(1500);
        double loud = recording.now();
        // The label has moved past 0:00, so the played seconds are being counted.
        assertFalse(dialog.jLabelTime.getText().startsWith("0:00"));
        onScreen(() -> {
            dialog.jSliderVolume.setValue(10);
            dialog.jSliderMusicVolume.setValue(0);
        });
        Thread.sleep(1500);
        double soft = recording.now();
        onScreen(() -> dialog.jSliderVolume.setValue(50));
        onScreen(dialog.jButtonPause::doClick);
        waitUntil(() -> playerState() == 4);
        Thread.sleep(1000);
        double paused = recording.now();
        onScreen(dialog.jButtonPlay::doClick);
        waitUntil(() -> playerState() == 2);
        onScreen(dialog.jButtonStop::doClick);
        waitUntil(() -> playerState() == 5);
        short[] samples = recording.stop();

        // Each check measures the 0.6 s before a mark: 200 Hz is the stimulation tone and 440 Hz
        // the music.
        double sound = Recording.tone(samples, loud - 0.6, loud, 200);
        assertTrue(Recording.tone(samples, loud - 0.6, loud, 440) > 500, "no music");
        assertTrue(Recording.tone(samples, soft - 0.6, soft, 440) < 50);
        // A sound volume of 10 against 50 scales the tone by 10 / 50 = 0.2.
        assertEquals(0.2, Recording.tone(samples, soft - 0.6, soft, 200) / sound, 0.05);
        // While paused the output is near silence.
        assertTrue(Recording.rms(samples, paused - 0.6, paused) < 50);
        // At 6 Hz the flash time is 1/6 s. On the glasses' scale, where 0.25 s is 2441 ticks, that
        // is 1627 ticks.
        assertTrue(count("time 1627 ticks") > 0, glasses.lines().toString());
        assertTrue(dialog.jButtonPlay.isEnabled() && dialog.jCheckBoxLight.isEnabled());
        // Stop resets the stream, so the label shows 0:00 of 8 s again.
        assertEquals("0:00 / 0:08", dialog.jLabelTime.getText());
    }

    @Test
    @Order(5)
    void theSearchAndTestButtonsSearchAgain() throws Exception {
        // Each of the two buttons must start a new search, seen as one more command 6.
        for (javax.swing.JButton button : new javax.swing.JButton[] {dialog.jButtonSearchGlasses, dialog.jButtonTestLight}) {
            long found = count("command 6");
            onScreen(button::doClick);
            // found is read before the click, so only a new send can raise the count.
            waitUntil(() -> count("command 6") > found);
        }
        waitUntil(() -> "Glasses connected".equals(dialog.jLabelInfoGlasses.getText()));
    }

    @Test
    @Order(6)
    void exitSavesTheControlsAndANewShowRestoresThem() throws Exception {
        onScreen(() -> dialog.jSliderVolume.setValue(30));
        // Exit closes the dialog, which lets showDialog return and its thread end.
        onScreen(dialog.jButtonExit::doClick);
        shown.join(5000);
        assertFalse(shown.isAlive() || dialog.isVisible());
        // Slider values are saved under the control's class and the slider's name.
        assertEquals("30", Settings.config.getProperty("PlayControl_jSliderVolume"));
        // Changed while hidden, so a restored 30 can only come from the saved value.
        onScreen(() -> dialog.jSliderVolume.setValue(70));
        shown = show();
        assertEquals(30, dialog.jSliderVolume.getValue());
        // Closing the window must end the dialog just as exit does.
        onScreen(() -> dialog.dispatchEvent(new java.awt.event.WindowEvent(dialog, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        shown.join(5000);
        assertFalse(dialog.isVisible());
    }

    @Test
    @Order(7)
    void playOnASessionThatCouldNotBeReadEndsAtOnce() throws Exception {
        data = new DataXY();
        data.init(10, 10);
        // The file does not exist, so the session has no points and a duration of 0.
        data.load(new File("missing.avs"));
        shown = show();
        onScreen(() -> {
            dialog.jCheckBoxSound.setSelected(true);
            dialog.jButtonPlay.doClick();
        });
        // The sound stream ends at its first read, so the player stops by itself.
        waitUntil(() -> playerState() == 5);
        assertEquals("0:00 / 0:00", dialog.jLabelTime.getText());
        onScreen(dialog.jButtonExit::doClick);
        shown.join(5000);
    }
}
