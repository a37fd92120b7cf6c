package sound;

import java.util.logging.Level;

import sirius.tools.Log;

public final class IntensityTab
{
	private int flashPos = 0;
    private double[] flashTabTime = new double[1000];
    private double[] flashTabVal = new double[1000];
    private int flashTabLen = 0;
    private double previousValue = 1;

    public IntensityTab() {
    	Log.logger.log(Level.INFO,"IntensityTab::IntensityTab");
    }

    /**
     * Only changes of value are stored, in a 1000-entry ring that overwrites the oldest entry.
     * flashTabLen keeps counting past 1000. Because previousValue starts at 1, a first value of 1
     * is not recorded.
     */
    public final void record(double time, double d) {
	if (previousValue!=d)
        {
	    previousValue = d;
	    flashTabTime[flashPos] = time;
            flashTabVal[flashPos++] = d;
	    if (flashPos >= flashTabTime.length) flashPos = 0;
	    flashTabLen+=1;
	}

    }

    public final int getDataCount() {
        return flashTabLen;
    }
}
