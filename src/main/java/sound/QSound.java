/*
 * Holds one stimulus sound's settings and converts them to and from a single packed int, with
 * static name tables used to describe a packed value as text. The int constructor and describe
 * unpack the bit fields, encode packs them back, and the envelope methods turn the depth setting
 * into an amplitude factor for a given phase.
 */
package sound;

import java.util.logging.Level;

import sirius.Settings;
import sirius.dialog.FileListModel;
import sirius.tools.Log;

public class QSound  {


	public static String[] noteNames  = { "c","cis","d","dis","e","f","fis","g","gis","a","ais","h"};
	/**
	 * Twelve pitches, filled on first use by either constructor as 440·2^(-(33-i)/12). Index 9
	 * ("a") is 110 Hz and index 0 ("c") is about 65.4 Hz.
	 */
	public static double[] frequencies;
	public static String[] levelNames = {"1","2","3","4","5"};
	public static String[] modeNames =  {Settings.getInstance().translate("Silent"),Settings.getInstance().translate("Tone"),Settings.getInstance().translate("music")};
	public static String[] amNames = {"AM"};
	public static  String[] listNames = (new FileListModel(Settings.listPath,false)).getNames();
	/**
	 * Factors indexed by depth, so the envelopes accept only depth 0 to 5.
	 */
	private static  double[] sineLevels = { 0, 0.2,0.4,0.6,0.8,1};
	public static String[] depthNames = { "0","0.2", "0.4", "0.6", "0.8", "1"};
	public static String[] typeNames = { "Modulation", "Binaural","Nothing" };
	public static String[] noiseNames = {"Noise"};


	/**
	 * Copies the names into a new array, so later changes to the caller's array do not reach
	 * modeNames.
	 */
	public static void setModeNames(String... names) {
		modeNames = new String[names.length];
		for(int i=0;i<names.length;i++)
		  modeNames[i] = names[i];
	}


    private int packed =0;
    private int level = 0;
    private int tone = 0;
    private int wave= 0;
    private int shape=0;
    private int channel = 0;
    private int depth=0;
    private int flag =0;
    private int balance = 0;
    private int kind=0;

    /**
     * Bit layout: kind in bits 21 to 28, wave 17 to 20, channel 15 to 16, shape 13 to 14, depth 9
     * to 12, flag 8, level 4 to 7, tone 0 to 3. balance is not packed. For example, 131145 gives
     * wave 1, level 4 and tone 9.
     */
    public QSound(int value) {
      initFrequencies();
      kind = (value >> 21) & 0xFF;
      wave = (value >> 17) & 0xF;
      channel = (value >> 15) & 0x3;
      shape = (value >> 13) & 3;
      depth = (value >> 9) & 0xF;
      flag = (value >> 8) & 1;
      level = (value >> 4) & 0xf;
      tone = value & 0xF;
      packed = value;
    }

    private static void initFrequencies() {
      if (frequencies == null) {
      frequencies = new double[12];
      for (int i = 0; i < frequencies.length; i++) {
        frequencies[i] = 440
            * Math.pow(2, -(9 - i + 24) / 12.);
      }
      }
    }

    public QSound(int level, int tone, int wave, int shape, int depth,
                  int flag, int balance) {
      initFrequencies();
      this.level = level;
      this.tone = tone;
      this.wave = wave;
      this.shape = shape;
      this.depth = depth;
      this.flag = flag;
      this.balance = balance;
      this.kind = 0;
    }

    public final double smoothEnvelope(double time) {
      double value = 1.;

      if (time < 0) {
 	  Log.logger.log(Level.INFO,"Zapornej cas:" + time);
      }
      // Ranges from 1 when sin(time) is -1 down to 1 minus the depth factor when sin(time) is 1;
      // depth 3 (factor 0.6) swings between 0.4 and 1.
      value = 1 - sineLevels[depth]*0.5*(1+Math.sin(time));
      return value;
    }

    public final double gatedEnvelope(double time) {
      double value = 1;
      if (time < 0) {
    	  Log.logger.log(Level.INFO,"Zapornej cas:" + time);
      }
      // Takes only two values: 1 while sin(time) is negative, 1 minus the depth factor otherwise.
      value = 1 - sineLevels[depth]*(Math.sin(time) < 0 ? 0.:1);
      return value;
    }
    public static double sine(double time) {
      double value = Math.sin(time);
      return value;
    }

    public static void main(String[] args) {
		new QSound(1);
   	  Log.logger.log(Level.INFO,"mnoo 48");

    }

    public final int encode() {
        // Each field must fit its bit range, because fields are shifted and added without masking,
        // so a wider value spills into the next field.
        packed = (kind << 21) + (wave << 17) + (channel << 15) + (shape << 13)
            + (depth << 9) + (flag << 8) + (level << 4) + tone;
        return packed;
      }


	public final int getDepth() {
		return depth;
	}

	public final void setDepth(int i) {
		depth = i;
	}

	public final int getTone() {
		return tone;
	}

	public final void setTone(int i) {
		tone = i;
	}

	public final int getLevel() {
		return level;
	}

	public final void setLevel(int i) {
		level = i;
	}

	public final int getShape() {
		return shape;
	}

	public final void setShape(int i) {
		shape = i;
	}

	public final int getWave() {
		return wave;
	}

	public final void setWave(int i) {
		wave = i;
	}

	public static String describe(int value) {
	    int kind = (value >> 21) & 0xFF; // 8 bit
        int wave = (value >> 17) & 7; // 3 bit
        int channel = (value >> 15) & 3; // 2 bit
        int shape = (value >> 13) & 3; // 2 bit
        int depth = (value >> 9) & 0x0F; // 4 bit
        int level = (value >> 4) & 0x0F; // 4 bit
        int tone = value & 0x0F; // 4 bit

        String vystup;
        // Rebuilds listNames from the list directory on every call, so the name shown for kind
        // follows the current files.
        listNames = (new FileListModel(Settings.listPath,false)).getNames();
	    Log.logger.log(Level.INFO,"list:" + Settings.listPath);
        vystup = modeNames[wave];
	    // Wave 1 adds the note name and level (tone 9, level 4 gives "a4") and then the type name,
	    // while wave 3 adds only the type name. For either, channel 0 also adds the AM and depth
	    // names. Wave 2 adds the list entry at kind when one exists.
	    if (wave == 3 || wave == 1) {
	      if (wave == 1)
	        vystup += ", " + noteNames[tone] + level;
          vystup += ", " + typeNames[channel];
	      if (channel==0) {
  	        vystup += ", " + amNames[shape];
  	        vystup += ", " + depthNames[depth];
	      }
	    } else if (wave == 2) {
	      if (listNames.length > kind) {
		vystup += ", " + listNames[kind];
	      }
        }
        return vystup;
	}



	public final int getBalance() {
		return balance;
	}

	public final void setBalance(int i) {
		balance = i;
	}

	public final int getChannel() {
		return channel;
	}

	public final void setChannel(int i) {
		channel = i;
	}

	public final int getKind() {
		return kind;
	}

	public final void setKind(int i) {
		kind = i;
	}


}
