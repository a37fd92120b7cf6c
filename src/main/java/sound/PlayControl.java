/*
 * Builds and drives playback from a dialog. It turns the loaded DataXY data into an audio stream
 * and mixes it with background music or silence. When light is selected, the stream is wrapped in
 * a buffer that is shared through AppState.lightBuffer. The mixed stream is handed to PlaySound to
 * play. Dialog callbacks land here: play builds a new stream or resumes the current one, pause and
 * stop act on the shared player, and the slider callbacks push volume and light levels to the
 * current stream or the connected port. showDialog must run before play or stop, since it sets the
 * data they read and starts the PlayThread. Checkbox and slider values are saved to
 * Settings.config on exit and restored by showDialog.
 */
package sound;

import java.awt.Dialog;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import netbeans.sirius.dialog.Play;

import pcmm.PortManager;
import pcmm.AppState;

import sirius.DataXY;
import sirius.Settings;
import sirius.dialog.FileListModel;
import sirius.tools.Log;

import sound.stream.BufferedStream;
import sound.stream.GenerateMix;
import sound.stream.GenerateMusic;
import sound.stream.GenerateSound3;
import sound.stream.SilentStream;
import sound.stream.VolumeControl;
import sound.stream.WaveStream;

/**
 * Receives the dialog's callbacks through the interface; the constructor passes this object to the
 * dialog as its handler.
 */
public class PlayControl implements netbeans.sirius.dialog.InterfacePlay {

    /**
     * Created in the constructor and published through Settings.playDialog; every callback reads
     * and sets its controls.
     */
    Play dialog;
    private PlaySound playSound;
    /**
     * Set only by showDialog; play and stop dereference it, so they need showDialog to have run
     * first.
     */
    private DataXY data;

    @Override
    public void changeLightState(javax.swing.event.ChangeEvent arg0) {
        updateControlStates();
    }

    @Override
    public void changeMusicState(javax.swing.event.ChangeEvent arg0) {
        updateControlStates();
    }

    @Override
    public void changeSoundState(javax.swing.event.ChangeEvent arg0) {
        updateControlStates();
    }

    @Override
    public void changeVolumeState(javax.swing.event.ChangeEvent arg0) {
        // Volume is applied only after play has built a stream; until then the value stays in the
        // slider, and play calls this again once the WaveStream exists. Channel 0 takes the Sound
        // volume slider, scaled by the slider's span, so on a 0 to 100 slider a value of 50 gives
        // 0.5. The cast requires the stream to implement VolumeControl.
        if (stream != null) {
            ((VolumeControl) stream).setVolume(0, (double) dialog.jSliderVolume.getValue() / (dialog.jSliderVolume.getMaximum() - dialog.jSliderVolume.getMinimum()));
        }
    }
    /**
     * Last PWM value sent to the port; a value is sent only when it differs from this one, and it
     * starts at 0.
     */
    private int lightLevel = 0;

    @Override
    public void changeLightIntensityState(javax.swing.event.ChangeEvent arg0) {
        // Without a connected port, nothing is computed or sent, and lightLevel keeps its old
        // value.
        if (PortManager.isConnected()) {
            // Maps the slider onto a hyperbola with integer division, so the top of the slider
            // changes the value far more than the bottom: 40 gives 10000/61 = 163 minus 100 = 63,
            // 0 gives 99 minus 100 = -1, and 100 gives 9900.
            int i = 10000 / (101 - dialog.jSliderLight.getValue()) - 100;
            // Clamps the result to 0 to 1022, so 9900 becomes 1022 and -1 becomes 0.
            if (i > 1022) {
                i = 1022;
            }
            if (i < 0) {
                i = 0;
            }
            // For any polarity other than 1 the value is inverted, so 63 is sent as 960 and 0 as
            // 1023.
            if (Settings.polarity != 1) {
                i = 1023 - i;
            }
            if (lightLevel != i) {
                Log.logger.log(Level.INFO, "PWM1:" + i);
                AppState.setPwm(i);
                Log.logger.log(Level.INFO, "PWM2:" + i);
                lightLevel = i;
            }
        }
    }

    @Override
    public void changeMusicVolumeState(javax.swing.event.ChangeEvent arg0) {
        // Same scaling as changeVolumeState, but on channel 1 and driven by the music volume
        // slider.
        if (stream != null) {
            ((VolumeControl) stream).setVolume(1, (double) dialog.jSliderMusicVolume.getValue() / (dialog.jSliderMusicVolume.getMaximum() - dialog.jSliderMusicVolume.getMinimum()));
        }
    }

    @Override
    public void exit(java.awt.event.ActionEvent arg0) {
        // Playback and the play thread are stopped when the dialog is hidden, before any settings
        // are saved.
        dialog.setVisible(false);

        if (playSound.player != null) {
            playSound.player.stopPlayback();
        }
        if (playThread != null) {
            playThread.finish();
        }
        // Values are stored as strings under the keys that showDialog reads back; the polarity key
        // is the one the constructor parses and changePolarity writes.
        Settings.config.put("isca", "" + Settings.polarity);
        Settings.config.put("PlayControl_jCheckBoxLight", "" + dialog.jCheckBoxLight.isSelected());
        Settings.config.put("PlayControl_jCheckBoxMusic", "" + dialog.jCheckBoxMusic.isSelected());
        Settings.config.put("PlayControl_jCheckBoxSound", "" + dialog.jCheckBoxSound.isSelected());
        Settings.config.put("PlayControl_jSliderLight", "" + dialog.jSliderLight.getValue());
        Settings.config.put("PlayControl_jSliderMusicVolume", "" + dialog.jSliderMusicVolume.getValue());
        Settings.config.put("PlayControl_jSliderVolume", "" + dialog.jSliderVolume.getValue());

        Log.logger.log(Level.INFO, "PlayControl - exit");
    }



    @Override
    public void help(java.awt.event.ActionEvent arg0) {
    }

    @Override
    public void pause(java.awt.event.ActionEvent arg0) {
        // Play stays enabled so that the next play call can resume the paused player.
        dialog.jButtonPause.setEnabled(false);
        dialog.jButtonStop.setEnabled(true);
        dialog.jButtonPlay.setEnabled(true);

        if (playSound.player != null) {
            playSound.player.pause();
        }
    }
    /**
     * True until play builds a new stream, and set back to true by any checkbox change. While it
     * is false, play resumes a player in status 5 instead of building a new stream.
     */
    private boolean idle = true;

    public void play(java.awt.event.ActionEvent arg0) {

        // Pushes the light slider to the port first, so this happens even when play returns early
        // below.
        changeLightIntensityState(null);


        if (dialog.jCheckBoxMusic.isSelected()) {
            //check empty background file list:
            if (Settings.musicList.size() < 1) {
                dialog.jCheckBoxMusic.setSelected(false);
            }
        }

        if (!dialog.jCheckBoxLight.isSelected() && !dialog.jCheckBoxMusic.isSelected() && !dialog.jCheckBoxSound.isSelected()) {
            Log.logger.log(Level.INFO, "Nothing selected!");
            return;
        }

        dialog.jButtonPause.setEnabled(true);
        dialog.jButtonStop.setEnabled(true);
        dialog.jButtonPlay.setEnabled(false);

        // A player in status 4 is resumed whatever the idle flag says, and no new stream is built.
        if (playSound.player != null) {
            if (playSound.player.getStatus() == 4) {
                dialog.jButtonPause.setEnabled(true);

                if (playSound.player != null) {
                    playSound.player.play();
                }
                return;
            }
        }
        // A player in status 5 is resumed only while not idle, that is, when no checkbox has
        // changed since the last stream was built.
        if (!idle) {
            if (playSound.player != null) {
                if (playSound.player.getStatus() == 5) {
                    dialog.jButtonPause.setEnabled(true);
                    dialog.jButtonStop.setEnabled(true);

                    if (playSound.player != null) {
                        playSound.player.play();
                    }
                    return;
                }
            }
        }

        idle = false;
        dialog.jButtonPause.setEnabled(true);


        Log.logger.log(Level.INFO, "START");
        // The choices are captured and the checkboxes disabled, so they cannot change while this
        // stream plays; stop enables them again.
        final boolean light = dialog.jCheckBoxLight.isSelected();
        dialog.jCheckBoxSound.setEnabled(false);
        final boolean music = dialog.jCheckBoxMusic.isSelected();
        dialog.jCheckBoxMusic.setEnabled(false);
        dialog.jCheckBoxLight.setEnabled(false);
        Log.logger.log(Level.INFO, "START2");

        // With sound off, the sound volume is forced to 0 and its slider is disabled, so exit
        // saves 0 for it.
        if (!dialog.jCheckBoxSound.isSelected()) {
            dialog.jSliderVolume.setValue(0);
        }
        dialog.jSliderVolume.setEnabled(dialog.jCheckBoxSound.isSelected());

        Log.logger.log(Level.INFO, "START3");

        Log.logger.log(Level.INFO, "p1");
        // WaveStream takes a list of sources; only one mixed stream is added here.
        List<InputStream> listStream = new ArrayList<InputStream>(10);

        // Truncates each value in row 0 to one decimal place, in place in the shared data: 3.47
        // gives floor(34.7) = 34, times 0.1 = 3.4.
        for (int n = 0; n < data.sizes[0]; n++) {
            data.values[0][n] = 0.1d * Math.floor(data.values[0][n] * 10.0d);
        }
        Log.logger.log(Level.INFO, "p2");


        // Any buffer left from an earlier run is released and cleared first, so
        // AppState.lightBuffer is non-null only when the current run uses light.
        if (AppState.lightBuffer != null) {
            AppState.lightBuffer.release();
        }
        AppState.lightBuffer = null;

        Log.logger.log(Level.INFO, "p3");
        InputStream interleaved = null;
        // Without light, the generator feeds the mix directly; with light, it is wrapped in a
        // BufferedStream that is published through AppState.lightBuffer, and that same buffer
        // feeds the mix.
        if (!light) {
            interleaved = new GenerateSound3(data, playSound, 0.8d);
        } else {
            AppState.lightBuffer = new BufferedStream(new GenerateSound3(data, playSound, 0.8d));
            Log.logger.log(Level.INFO, "new buffer");
            interleaved = AppState.lightBuffer;
        }
        Log.logger.log(Level.INFO, "p4");

        // Music comes from GenerateMusic over the music directory and mode; otherwise a
        // SilentStream fills the second input, so the mix always has two sources.
        if (music) {
            Log.logger.log(Level.INFO, "mix with music");
            //mix:
            listStream.add(new GenerateMix(interleaved, new GenerateMusic(Settings.musicDirectory, Settings.musicMode)));
        } else {
            Log.logger.log(Level.INFO, "mix with silent");
            //mix with silent:
            listStream.add(new GenerateMix(interleaved, new SilentStream()));
        }



        Log.logger.log(Level.INFO, "p5");
        // From here on, the volume callbacks act on this new stream.
        stream = new WaveStream(listStream, dialog.jProgressBar, dialog.jLabelTime);
        Log.logger.log(Level.INFO, "p6");

        Log.logger.log(Level.INFO, "START4");

        // Applies the current slider values to the new stream, since earlier calls saw no stream
        // or the previous one.
        changeLightIntensityState(null);
        changeMusicVolumeState(null);
        changeVolumeState(null);

        Log.logger.log(Level.INFO, "START5");


        // The stream is handed over only when no player exists or its state is 5, 4, 0 or 7. In
        // any other state, play logs the state and returns, leaving the controls in their playing
        // layout with idle false.
        if (playSound.player != null) {
            if (playSound.player.getPlayerState() != 5) {
                if (playSound.player.getPlayerState() != 4) {
                    if (playSound.player.getPlayerState() != 0) {
                        if (playSound.player.getPlayerState() != 7) {
                            Log.logger.log(Level.INFO, "NOPLAY state = " + playSound.player.getPlayerState());
                            return;
                        }
                    }
                }
            }
        }

        Log.logger.log(Level.INFO, "PlayControl startStim");
        // The light checkbox is disabled at this point, so it still matches light.
        playSound.startStimulation(stream, dialog.jCheckBoxLight.isSelected());
    }

    public void stop(java.awt.event.ActionEvent arg0) {
        // Stops the player but keeps the stream and the idle flag. The controls return to their
        // ready layout, and the time label shows 0 of the data's duration.
        if (playSound.player != null) {
            playSound.player.stopPlayback();
        }
        dialog.jButtonPlay.setEnabled(true);
        dialog.jButtonPause.setEnabled(false);
        dialog.jButtonStop.setEnabled(false);
        dialog.jCheckBoxSound.setEnabled(true);
        dialog.jCheckBoxMusic.setEnabled(true);
        dialog.jCheckBoxLight.setEnabled(true);
        dialog.jLabelTime.setText(WaveStream.formatTime(0, data.getDuration()));
        Log.logger.log(Level.INFO, "STOP - interrupt - " + WaveStream.formatTime(0, data.getDuration()));
    }

    public void testLight(java.awt.event.ActionEvent arg0) {
        AppState.findGlasses(dialog.jLabelInfoGlasses);
    }
    /**
     * The WaveStream built by the latest play; it is null until then, and the volume callbacks do
     * nothing while it is null.
     */
    InputStream stream;
    /**
     * Created once by showDialog and finished on exit.
     */
    PlayThread playThread;

    public PlayControl() {

        stream = null;
        playThread = null;

        Log.logger.log(Level.INFO, "PlayControl - polarity:" + Settings.config.getProperty("isca"));
        // Only 0, 1 and 2 are recognised; a missing key counts as 0, and any other stored value
        // leaves Settings.polarity as it was.
        if (Settings.config.getProperty("isca", "0").equals("0")) {
            Settings.polarity = 0;
        }
        if (Settings.config.getProperty("isca", "0").equals("1")) {
            Settings.polarity = 1;
        }
        if (Settings.config.getProperty("isca", "0").equals("2")) {
            Settings.polarity = 2;
        }


        // PlaySound's constructor runs SoundSetup, so sound setup happens when this controller is
        // built.
        playSound = new PlaySound();

        dialog = new Play(null, true, this);

        Settings.playDialog = dialog;

        dialog.jButtonStop.setEnabled(false);
        dialog.jButtonPause.setEnabled(false);
        // Selects the radio button for the loaded polarity; with a value outside 0 to 2, none is
        // selected here.
        switch (Settings.polarity) {
            case 0:
                dialog.jRadioButtonPolarityCA.setSelected(true);
                break;
            case 1:
                dialog.jRadioButtonPolarityCC.setSelected(true);
                break;
            case 2:
                dialog.jRadioButtonRGB.setSelected(true);
                break;
        }
        dialog.jLabelAVSName.setText(Settings.getAvsName());

        Log.logger.log(Level.INFO, "before test");
        // The glasses label is set after the search, replacing anything the search wrote to it
        // before returning.
        AppState.findGlasses(dialog.jLabelInfoGlasses);
        Log.logger.log(Level.INFO, "after test");
        dialog.jLabelInfoGlasses.setText(Settings.getLanguage().translate("GlassesNotConnected"));
        dialog.jLabelDescribeGlasses.setText("");
        dialog.jLabelLight.setText(Settings.getLanguage().translate("Light"));
        dialog.jLabelVolume.setText(Settings.getLanguage().translate("Volume"));
        dialog.jCheckBoxLight.setText(Settings.getLanguage().translate("Light"));
        dialog.jCheckBoxLight.setEnabled(true);
        dialog.jCheckBoxSound.setText(Settings.getLanguage().translate("Sound"));
        dialog.jCheckBoxMusic.setText(Settings.getLanguage().translate("Background"));
        dialog.jLabelMusic.setText(Settings.getLanguage().translate("Music"));


        dialog.jButtonStop.setToolTipText("Stop");

    }

    public static void main(String args[]) {
        DataXY data;
        File f;

        // Takes the data file from the first argument when one is given; the process exits once
        // showDialog returns.
        f = new File(args.length > 0 ? args[0] : "C:\\Documents and Settings\\user\\Dokumenty\\test.avs");

        data = new DataXY();
        data.init(10, 10);
        data.load(f);
        PlayControl playControl = new PlayControl();
        playControl.showDialog(data);
        System.exit(0);
    }

    public final void showDialog(DataXY data) {
        this.data = data;
        dialog.jLabelTime.setText(WaveStream.formatTime(0, data.getDuration()));
        // The play thread is created once, started if it has not started yet, and unpaused, so
        // repeated showDialog calls reuse it.
        if (playThread == null) {
            playThread = new PlayThread(this);
        }
        if (!playThread.isStarted()) {
            playThread.start();
        }
        if (playThread.isPaused()) {
            playThread.setPaused(false);
        }

        Log.logger.log(Level.INFO, "START PLAY DIALOG");

        dialog.jTextAreaInfo.setText("");
        dialog.jTextAreaInfo.setAutoscrolls(false);
        // Light off and a light slider of 40 are the defaults when nothing is saved. Saved strings
        // are parsed with Boolean.valueOf, where anything but true (ignoring case) gives false,
        // and with Integer.valueOf for the sliders.
        dialog.jCheckBoxLight.setSelected(false);
        dialog.jSliderLight.setValue(40);
        if (Settings.config.containsKey("PlayControl_jCheckBoxLight")) {
            boolean sel = Boolean.valueOf((String) Settings.config.get("PlayControl_jCheckBoxLight"));
            Log.logger.log(Level.INFO, "PlayControl_jCheckBoxLight:" + sel);
            dialog.jCheckBoxLight.setSelected(sel);
        }
        if (Settings.config.containsKey("PlayControl_jCheckBoxMusic")) {
            boolean sel = Boolean.valueOf((String) Settings.config.get("PlayControl_jCheckBoxMusic"));
            dialog.jCheckBoxMusic.setSelected(sel);
        }
        if (Settings.config.containsKey("PlayControl_jCheckBoxSound")) {
            boolean sel = Boolean.valueOf((String) Settings.config.get("PlayControl_jCheckBoxSound"));
            dialog.jCheckBoxSound.setSelected(sel);
        }
        if (Settings.config.containsKey("PlayControl_jSliderLight")) {
            int sel = Integer.valueOf((String) Settings.config.get("PlayControl_jSliderLight"));
            dialog.jSliderLight.setValue(sel);
        }
        if (Settings.config.containsKey("PlayControl_jSliderMusicVolume")) {
            int sel = Integer.valueOf((String) Settings.config.get("PlayControl_jSliderMusicVolume"));
            dialog.jSliderMusicVolume.setValue(sel);
        }
        if (Settings.config.containsKey("PlayControl_jSliderVolume")) {
            int sel = Integer.valueOf((String) Settings.config.get("PlayControl_jSliderVolume"));
            dialog.jSliderVolume.setValue(sel);
        }
        // Applies the restored sliders: the light level goes to the port if one is connected,
        // while the volume calls do nothing until play has built a stream.
        changeLightIntensityState(null);
        changeMusicVolumeState(null);
        changeVolumeState(null);
        FileListModel model = new FileListModel(Settings.musicDirectory, true);
        dialog.jListFiles.setModel(model);
        Log.logger.log(Level.INFO, "Show player dialog");
        dialog.setVisible(true);

    }

    /**
     * Called by each checkbox callback. Setting idle makes the next play build a new stream
     * instead of resuming a status 5 player, since the old stream reflects the old choices. Each
     * slider is enabled only while its checkbox is on.
     */
    private void updateControlStates() {
        idle = true;
        dialog.jSliderLight.setEnabled(dialog.jCheckBoxLight.isSelected());
        dialog.jSliderMusicVolume.setEnabled(dialog.jCheckBoxMusic.isSelected());
        dialog.jSliderVolume.setEnabled(dialog.jCheckBoxSound.isSelected());
    }

    public final Dialog getDialog() {
        return dialog;
    }

    /**
     * Does nothing unless a player, a terminal and a connected port all exist; in that case it
     * sends r and then blocks the caller for 100 ms.
     */
    public final void pulseLightReset() {
        if (playSound == null) {
            return;
        }
        if (playSound.player == null) {
            return;
        }
        if (AppState.terminal == null) {
            return;
        }
        if (PortManager.isConnected()) {
            AppState.terminal.sendChar('r');//PULSE RESET


            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void changePolarity(javax.swing.event.ChangeEvent arg0) {
        // Saves the selected radio button as polarity 0, 1 or 2, along with its config string;
        // with none selected, nothing changes. The new polarity affects the port at the next
        // changeLightIntensityState.
        if (dialog.jRadioButtonPolarityCA.isSelected()) {
            Settings.polarity = 0;
            Settings.config.setProperty("isca", "0");
        } else if (dialog.jRadioButtonPolarityCC.isSelected()) {
            Settings.polarity = 1;
            Settings.config.setProperty("isca", "1");
        } else if (dialog.jRadioButtonRGB.isSelected()) {
            Settings.polarity = 2;
            Settings.config.setProperty("isca", "2");
        }
    }

    public void searchGlasses(java.awt.event.ActionEvent arg0) {
        // Runs the same search as testLight and the constructor, reporting into the glasses info
        // label.
        AppState.findGlasses(dialog.jLabelInfoGlasses);
    }

    // sets the bar from the clicked height and sends the RGB values
    private void setBarProgress(int y, javax.swing.JProgressBar bar) {
        // The click height is counted from the top, so it is inverted into a percentage: on a 200
        // pixel bar, y = 50 gives 100 - 5000/200 = 75.
        int value = 100 - y * 100 / bar.getHeight();
        // Clicks near either end snap to full or empty: above 93 becomes 100, and below 8 becomes
        // 0.
        if (value > 93) {
            value = 100;
        }
        if (value < 8) {
            value = 0;
        }
        bar.setValue(value);
        // All three bar values are sent together, so a click on one bar also resends the other
        // two.
        AppState.setRgb(dialog.jProgressBarRed.getValue(), dialog.jProgressBarGreen.getValue(), dialog.jProgressBarBlue2.getValue());
    }

    public void redBarProgressClick(java.awt.event.MouseEvent evt) {
        Log.logger.log(Level.INFO, "mouse position:" + evt.getX());
        Log.logger.log(Level.INFO, "bar size:" + dialog.jProgressBarRed.getWidth());
        setBarProgress(evt.getY(), dialog.jProgressBarRed);
    }

    public void blueBarProgressClick(java.awt.event.MouseEvent evt) {
        setBarProgress(evt.getY(), dialog.jProgressBarBlue2);
    }

    public void greenBarProgressClick(java.awt.event.MouseEvent evt) {
        setBarProgress(evt.getY(), dialog.jProgressBarGreen);

    }
}
