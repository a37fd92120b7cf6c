/*
 * Loads a session file written with a blank line, leading spaces and a tab. It must yield three
 * points on curve 0, a 90 s duration and a session name taken from the file name. Loading a
 * missing file afterwards must leave the duration at 0.
 */
package sirius;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DataXYTest {

    @Test
    void aSessionFileLoadsItsPointsItsLengthAndItsName() throws Exception {
        File file = new File(Files.createTempDirectory("sessions").toFile(), "deep.sleep.avs");
        Files.write(file.toPath(), "0 12.5\n\n  30\t10\n90.8 4\n".getBytes());
        DataXY data = new DataXY();
        data.init(2, 2);
        data.load(file);
        assertEquals(3, data.sizes[0]);
        // Only the first three entries are compared, since the arrays can be longer than the point
        // count.
        assertArrayEquals(new double[] {0, 30, 90.8}, Arrays.copyOf(data.times[0], 3));
        assertArrayEquals(new double[] {12.5, 10, 4}, Arrays.copyOf(data.values[0], 3));
        // The last time, 90.8 s, counts as a whole 90.
        assertEquals(90, data.getDuration());
        // Only the final .avs is dropped from deep.sleep.avs.
        assertEquals("deep.sleep", Settings.getAvsName());

        data.load(new File(file.getParent(), "missing.avs"));
        assertEquals(0, data.getDuration());
    }
}
