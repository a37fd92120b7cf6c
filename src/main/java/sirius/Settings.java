/*
 * Loads settings.properties once, when the class is first used, and derives static fields from it,
 * with defaults for missing keys; it also gives access to the message bundle through a single
 * instance.
 */
package sirius;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JDialog;

import sirius.dialog.FileListModel;

/**
 * The program's settings. config is read from settings.properties in the working directory when
 * that file exists; the fields below take their values from it, with defaults when it is absent.
 */
public final class Settings {

    public static final Properties config = new Properties();

    static {
        // This block must stay above the field initializers: static initialization runs in text
        // order, and below them the fields would read an empty config and take their defaults.
        try (InputStream in = new FileInputStream("settings.properties")) {
            config.load(in);
        } catch (IOException e) {
            // no settings file: the defaults stand
        }
        if (System.getProperty("os.name").startsWith("Linux")) {
            config.put("isLinux", "true");
        }
    }

    /** folder of the sound files whose names QSound lists */
    public static String listPath = config.getProperty("listPath", "sounds");
    /** folder of the background music */
    public static String musicDirectory = config.getProperty("musicDirectory", "bgsounds");
    /** the music files found in musicDirectory */
    public static List<String> musicList = Arrays.asList(new FileListModel(musicDirectory, true).getNames());
    /**
     * musicMode and outputMode must be integers when present; Integer.parseInt throws otherwise
     * and the class fails to initialize.
     */
    public static int musicMode = Integer.parseInt(config.getProperty("musicMode", "0"));
    /** records the raw bytes received from the glasses */
    public static boolean debug = Boolean.parseBoolean(config.getProperty("debug"));
    public static int outputMode = Integer.parseInt(config.getProperty("outputMode", "0"));
    public static int polarity = 0;
    public static boolean multipleInterfaces = Boolean.parseBoolean(config.getProperty("multipleInterfaces"));
    public static JDialog playDialog;
    /** the session loaded last; empty when it could not be read */
    public static DataXY avs;

    private static final Settings instance = new Settings();
    /**
     * ResourceBundle.getBundle throws MissingResourceException when the bundle is absent, which
     * fails class initialization.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle("sirius.messages");

    private Settings() {
    }

    public static Settings getInstance() {
        return instance;
    }

    public static Settings getLanguage() {
        return instance;
    }

    public static ResourceBundle getMessages() {
        return messages;
    }

    public static String getAvsName() {
        return avs == null ? "" : avs.name;
    }

    /**
     * An unknown key throws MissingResourceException.
     */
    public String translate(String key) {
        return messages.getString(key);
    }
}
