/*
 * Stores curves as parallel time and value arrays with a point count per curve. init sizes the
 * arrays; load fills curve 0 from a text file and publishes this object as Settings.avs.
 */
package sirius;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;

import sirius.tools.Log;

/**
 * A session: curves of points over time. Curve 0 is the frequency in Hz. A session file holds one
 * point a line, its time in seconds and its frequency.
 */
public class DataXY {

    public int[] sizes;
    public double[][] times;
    public double[][] values;
    String name = "";

    public void init(int curves, int points) {
        sizes = new int[curves];
        times = new double[curves][points];
        values = new double[curves][points];
    }

    public void load(File f) {
        // init must have run first. Settings.avs points here before reading starts, so a failed
        // read still publishes this object, holding the points read before the error.
        sizes[0] = 0;
        Settings.avs = this;
        try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] point = line.trim().split("\\s+");
                // Blank lines and one-token lines are skipped; tokens after the second are
                // ignored.
                if (point.length < 2) {
                    continue;
                }
                // A full curve grows to 2n+1 points, so from size 0 its capacity goes 1, 3, 7, 15.
                if (sizes[0] == values[0].length) {
                    times[0] = Arrays.copyOf(times[0], 2 * sizes[0] + 1);
                    values[0] = Arrays.copyOf(values[0], 2 * sizes[0] + 1);
                }
                times[0][sizes[0]] = Double.parseDouble(point[0]);
                values[0][sizes[0]++] = Double.parseDouble(point[1]);
            }
            // Drops the last extension: relax.txt gives relax, a.b.c gives a.b. The name changes
            // only when the whole file has been read.
            name = f.getName().replaceFirst("\\.[^.]*$", "");
        } catch (IOException e) {
            Log.logger.log(Level.WARNING, "session not loaded: " + e.getMessage());
        }
    }

    /**
     * @return the time of the last point of curve 0, in whole seconds
     */
    public long getDuration() {
        // The cast truncates: a last time of 125.7 gives 125.
        return sizes[0] == 0 ? 0 : (long) times[0][sizes[0] - 1];
    }
}
