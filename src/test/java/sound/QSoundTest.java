/*
 * Checks how QSound turns a packed setting into a description and back. pack builds the integer
 * from its fields. The first test compares descriptions and encodings of tones, and the second
 * names a music setting from the files in Settings.listPath.
 */
package sound;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import sirius.Settings;

class QSoundTest {

    static int pack(int kind, int wave, int channel, int depth, int level, int tone) {
        // Fields start at bits 21, 17, 15, 9, 4 and 0, so each value must fit below the next
        // field. For example, pack(0, 1, 1, 0, 3, 9) = 131072 + 32768 + 48 + 9 = 163897.
        return (kind << 21) + (wave << 17) + (channel << 15) + (depth << 9) + (level << 4) + tone;
    }

    @Test
    void mainRunsAndATonesDescriptionNamesItsNoteLevelAndType() {
        QSound.main(new String[0]);
        assertEquals("Tone, a3, Binaural", QSound.describe(pack(0, 1, 1, 0, 3, 9)));
        assertEquals("Tone, cis2, Modulation, AM, 0.4", QSound.describe(pack(0, 1, 0, 2, 2, 1)));
        // Decoding and then encoding must give back the same integer.
        assertEquals(pack(0, 1, 0, 2, 2, 1), new QSound(pack(0, 1, 0, 2, 2, 1)).encode());
        assertEquals(pack(0, 2, 0, 2, 2, 1), new QSound(2, 1, 2, 0, 2, 0, 0).encode());
    }

    @Test
    void aMusicSettingIsNamedByItsFileInTheListFolder() throws Exception {
        File folder = Files.createTempDirectory("sounds").toFile();
        new File(folder, "rain.wav").createNewFile();
        new File(folder, "waves.mp3").createNewFile();
        Settings.listPath = folder.getPath();
        // Kind 1 is described by a file in the folder, named without its extension.
        assertEquals("Music, waves", QSound.describe(pack(1, 2, 0, 0, 0, 0)));
        assertEquals("Music", QSound.describe(pack(2, 2, 0, 0, 0, 0)));
        Settings.listPath = new File(folder, "missing").getPath();
        // With a missing folder only the plain word is left.
        assertEquals("Music", QSound.describe(pack(0, 2, 0, 0, 0, 0)));
    }
}
