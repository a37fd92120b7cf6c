/*
 * Declares the callbacks Play binds to its controls: change events from the check boxes, sliders
 * and polarity radio buttons, action events from the buttons, and clicks on the red, green and
 * blue bars. Closing the window calls exit with a null event, so exit must accept null.
 */
package netbeans.sirius.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.event.ChangeEvent;

/**
 * The handlers of the Play dialog.
 */
public interface InterfacePlay {

    void changeLightState(ChangeEvent evt);

    void changeMusicState(ChangeEvent evt);

    void changeSoundState(ChangeEvent evt);

    void changeVolumeState(ChangeEvent evt);

    void changeLightIntensityState(ChangeEvent evt);

    void changeMusicVolumeState(ChangeEvent evt);

    void changePolarity(ChangeEvent evt);

    void play(ActionEvent evt);

    void pause(ActionEvent evt);

    void stop(ActionEvent evt);

    void exit(ActionEvent evt);

    void help(ActionEvent evt);

    void testLight(ActionEvent evt);

    void searchGlasses(ActionEvent evt);

    void redBarProgressClick(MouseEvent evt);

    void greenBarProgressClick(MouseEvent evt);

    void blueBarProgressClick(MouseEvent evt);
}
