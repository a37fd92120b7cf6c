/*
 * Builds the play dialog and sends every control's events to the InterfacePlay given at
 * construction; beyond its components, the dialog keeps no state of its own. The constructor
 * stores the handler. initComponents then creates the controls, binds each one to a handler method
 * and places it on an 11-row, 5-column grid through the private add helper. The handler side reads
 * and writes the public component fields, setting texts and the music list before
 * setVisible(true), which packs the window to fit them.
 */
package netbeans.sirius.dialog;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JProgressBar;
import javax.swing.JSlider;

/**
 * The play dialog. Its handlers are those of the InterfacePlay it is built with.
 */
public class Play extends javax.swing.JDialog {

    private final InterfacePlay handler;

    public Play(java.awt.Frame parent, boolean modal, InterfacePlay handler) {
        super(parent, modal);
        // Stored before initComponents because the method references such as handler::play are
        // evaluated there; a null handler would make them throw NullPointerException.
        this.handler = handler;
        initComponents();
    }

    /**
     * Each control gets its initial value before any listener is attached, so building the dialog
     * never calls the handler: Sound starts checked, Music and Light unchecked, and the three
     * sliders at 80, 50 and 40 of 0..100.
     */
    private void initComponents() {
        // Makes the three polarity radio buttons exclusive; none is selected until one is picked.
        javax.swing.ButtonGroup buttonGroupPolarity = new javax.swing.ButtonGroup();
        jLabelAVSName = new javax.swing.JLabel();
        jLabelTime = new javax.swing.JLabel();
        jProgressBar = new JProgressBar(0, 100);
        jButtonPlay = new javax.swing.JButton("Play");
        jButtonPause = new javax.swing.JButton("Pause");
        jButtonStop = new javax.swing.JButton("Stop");
        jButtonExit = new javax.swing.JButton("Exit");
        jButtonHelp = new javax.swing.JButton("Help");
        jCheckBoxSound = new javax.swing.JCheckBox("Sound", true);
        jLabelVolume = new javax.swing.JLabel();
        jSliderVolume = new JSlider(0, 100, 80);
        jCheckBoxMusic = new javax.swing.JCheckBox("Music");
        jLabelMusic = new javax.swing.JLabel();
        jSliderMusicVolume = new JSlider(0, 100, 50);
        jCheckBoxLight = new javax.swing.JCheckBox("Light");
        jLabelLight = new javax.swing.JLabel();
        jSliderLight = new JSlider(0, 100, 40);
        jRadioButtonPolarityCA = new javax.swing.JRadioButton("CA");
        jRadioButtonPolarityCC = new javax.swing.JRadioButton("CC");
        jRadioButtonRGB = new javax.swing.JRadioButton("RGB");
        // The colour bars are vertical, range over 0..100, prefer 24 by 100 pixels and are drawn
        // in the colour they stand for.
        jProgressBarRed = new JProgressBar(JProgressBar.VERTICAL, 0, 100);
        jProgressBarGreen = new JProgressBar(JProgressBar.VERTICAL, 0, 100);
        jProgressBarBlue2 = new JProgressBar(JProgressBar.VERTICAL, 0, 100);
        jListFiles = new javax.swing.JList<String>();
        jLabelInfoGlasses = new javax.swing.JLabel();
        jButtonSearchGlasses = new javax.swing.JButton("Search");
        jButtonTestLight = new javax.swing.JButton("Test");
        jLabelDescribeGlasses = new javax.swing.JLabel();
        jTextAreaInfo = new javax.swing.JTextArea(3, 30);

        // The close box does nothing by itself; the listener below sends it to the same exit
        // handler as the Exit button, with null as the event.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Play");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                handler.exit(null);
            }
        });
        jProgressBarRed.setPreferredSize(new java.awt.Dimension(24, 100));
        jProgressBarGreen.setPreferredSize(new java.awt.Dimension(24, 100));
        jProgressBarBlue2.setPreferredSize(new java.awt.Dimension(24, 100));
        jProgressBarRed.setForeground(java.awt.Color.RED);
        jProgressBarGreen.setForeground(java.awt.Color.GREEN);
        jProgressBarBlue2.setForeground(java.awt.Color.BLUE);
        buttonGroupPolarity.add(jRadioButtonPolarityCA);
        buttonGroupPolarity.add(jRadioButtonPolarityCC);
        buttonGroupPolarity.add(jRadioButtonRGB);

        jButtonPlay.addActionListener(handler::play);
        jButtonPause.addActionListener(handler::pause);
        jButtonStop.addActionListener(handler::stop);
        jButtonExit.addActionListener(handler::exit);
        jButtonHelp.addActionListener(handler::help);
        jButtonSearchGlasses.addActionListener(handler::searchGlasses);
        jButtonTestLight.addActionListener(handler::testLight);
        // A ChangeListener on a check box or radio button fires on every model change, including
        // rollover, press and arming, not only on selection; these handlers run several times per
        // click and must read the component's state rather than count events.
        jCheckBoxSound.addChangeListener(handler::changeSoundState);
        jCheckBoxMusic.addChangeListener(handler::changeMusicState);
        jCheckBoxLight.addChangeListener(handler::changeLightState);
        // Slider change events arrive continuously while the knob is dragged; the slider's
        // getValueIsAdjusting tells the final value apart.
        jSliderVolume.addChangeListener(handler::changeVolumeState);
        jSliderMusicVolume.addChangeListener(handler::changeMusicVolumeState);
        jSliderLight.addChangeListener(handler::changeLightIntensityState);
        // Picking one polarity fires changePolarity for the newly selected button and again for
        // the one the group deselects.
        jRadioButtonPolarityCA.addChangeListener(handler::changePolarity);
        jRadioButtonPolarityCC.addChangeListener(handler::changePolarity);
        jRadioButtonRGB.addChangeListener(handler::changePolarity);
        // Only mouseClicked is forwarded, with coordinates relative to the bar: on a 100-pixel
        // bar, y 25 lies three quarters of the way up.
        jProgressBarRed.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                handler.redBarProgressClick(evt);
            }
        });
        jProgressBarGreen.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                handler.greenBarProgressClick(evt);
            }
        });
        jProgressBarBlue2.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                handler.blueBarProgressClick(evt);
            }
        });

        // Rows from the top: name and time, progress, the five buttons, then sound, music and
        // light, each with its slider spanning columns 2 to 4, then polarity, colour bars beside
        // the file list, glasses info with Search and Test, the glasses description, and the info
        // text across all five columns.
        getContentPane().setLayout(new GridBagLayout());
        add(jLabelAVSName, 0, 0, 3);
        add(jLabelTime, 3, 0, 2);
        add(jProgressBar, 0, 1, 5);
        add(jButtonPlay, 0, 2, 1);
        add(jButtonPause, 1, 2, 1);
        add(jButtonStop, 2, 2, 1);
        add(jButtonHelp, 3, 2, 1);
        add(jButtonExit, 4, 2, 1);
        add(jCheckBoxSound, 0, 3, 1);
        add(jLabelVolume, 1, 3, 1);
        add(jSliderVolume, 2, 3, 3);
        add(jCheckBoxMusic, 0, 4, 1);
        add(jLabelMusic, 1, 4, 1);
        add(jSliderMusicVolume, 2, 4, 3);
        add(jCheckBoxLight, 0, 5, 1);
        add(jLabelLight, 1, 5, 1);
        add(jSliderLight, 2, 5, 3);
        add(jRadioButtonPolarityCA, 0, 6, 1);
        add(jRadioButtonPolarityCC, 1, 6, 1);
        add(jRadioButtonRGB, 2, 6, 1);
        add(jProgressBarRed, 0, 7, 1);
        add(jProgressBarGreen, 1, 7, 1);
        add(jProgressBarBlue2, 2, 7, 1);
        add(new javax.swing.JScrollPane(jListFiles), 3, 7, 2);
        add(jLabelInfoGlasses, 0, 8, 3);
        add(jButtonSearchGlasses, 3, 8, 1);
        add(jButtonTestLight, 4, 8, 1);
        add(jLabelDescribeGlasses, 0, 9, 5);
        add(new javax.swing.JScrollPane(jTextAreaInfo), 0, 10, 5);
    }

    /**
     * Packs before showing, once the caller has set the texts and the music list.
     */
    @Override
    public void setVisible(boolean visible) {
        // Packing on every show resizes the dialog to texts changed since the last show; hiding
        // skips it.
        if (visible) {
            pack();
        }
        super.setVisible(visible);
    }

    /**
     * Overloads Container.add with a grid cell and a column span. Every cell fills its area, with
     * 2-pixel vertical and 4-pixel horizontal insets. No weights are set, so extra window space
     * goes to no column and the grid stays at its packed size.
     */
    private void add(Component component, int x, int y, int width) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.gridwidth = width;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(2, 4, 2, 4);
        getContentPane().add(component, constraints);
    }

    // Variables declaration - do not modify
    public javax.swing.JButton jButtonExit;
    /**
     * Public, like the other fields here, so the handler side can set texts, values and the music
     * list and read the controls' states; initComponents assigns each one once.
     */
    public javax.swing.JButton jButtonHelp;
    public javax.swing.JButton jButtonPause;
    public javax.swing.JButton jButtonPlay;
    public javax.swing.JButton jButtonSearchGlasses;
    public javax.swing.JButton jButtonStop;
    public javax.swing.JButton jButtonTestLight;
    public javax.swing.JCheckBox jCheckBoxLight;
    public javax.swing.JCheckBox jCheckBoxMusic;
    public javax.swing.JCheckBox jCheckBoxSound;
    public javax.swing.JLabel jLabelAVSName;
    public javax.swing.JLabel jLabelDescribeGlasses;
    public javax.swing.JLabel jLabelInfoGlasses;
    public javax.swing.JLabel jLabelLight;
    public javax.swing.JLabel jLabelMusic;
    public javax.swing.JLabel jLabelTime;
    public javax.swing.JLabel jLabelVolume;
    public javax.swing.JList<String> jListFiles;
    public JProgressBar jProgressBar;
    public JProgressBar jProgressBarBlue2;
    public JProgressBar jProgressBarGreen;
    public JProgressBar jProgressBarRed;
    public javax.swing.JRadioButton jRadioButtonPolarityCA;
    public javax.swing.JRadioButton jRadioButtonPolarityCC;
    public javax.swing.JRadioButton jRadioButtonRGB;
    public JSlider jSliderLight;
    public JSlider jSliderMusicVolume;
    public JSlider jSliderVolume;
    public javax.swing.JTextArea jTextAreaInfo;
    // End of variables declaration
}
