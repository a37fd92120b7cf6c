/*
 * Streams bytes from an input source to the shared audio line in 4096-byte chunks, with volume
 * fades for start, pause and stop. prepareStream resets the source, flushes the line and pre-fills
 * it while fading in channel 0, and records in preparedState whether that fade finished.
 * startPlayback then copies preparedState into playState and starts the line. Each runLoop call
 * reads one chunk, advances whatever fade the state calls for, and writes the chunk unless the
 * state is 0, 4 or 5. stopPlayback and pausePlayback each take two calls: one begins the fade-out
 * from state 2, and the next ends it once runLoop has reached state 7.
 */
package sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import pcmm.AppState;

import sirius.player.PlayerState;
import sirius.tools.Log;
import sound.stream.StreamSource;
import sound.stream.VolumeControl;

public final class PlayStimThread
{
    /**
     * Chunk size for every read and write. Its 4096-byte length is also how much prepareStream
     * writes as silence, and the free-space threshold that ends its pre-fill loop.
     */
    private volatile byte[] buffer = new byte[4096];
    private InputStream source = null;
    /**
     * Last value from source.read(). -1 marks both end of stream and an IOException in runLoop,
     * and after a runLoop pass it is what moves the state to 5.
     */
    private int lastByte = -1;

	public final void setSource(InputStream source) {
		this.source = source;
	}

	/**
	 * Bytes currently held in buffer. Each write resets it to 0, so every runLoop call starts from
	 * an empty chunk.
	 */
	private int bufferFill;
    private int frameSize;
    private double volume = 0;
    private double startVolume, volumeStep;
    private int stepCounter;
    private long lineBufferSize = 88200;
    public PlayStimThread() {
	    Log.logger.log(Level.INFO,"PlayStimThread::PlayStimThread");
    }

    // states: 0 idle, 1 fading in, 2 playing, 3 fading out, 4 paused, 5 stopped, 7 faded out
    private volatile PlayerState playState = new PlayerState();
    /**
     * State that endFadeOut moves to: 5 when stopPlayback began the fade, 4 when pausePlayback
     * did. Whichever call started the fade decides, because the second call only ends it.
     */
    private int stateAfterFade=0;
    private int availableBytes;
    /**
     * Bytes read since the last prepareStream or start. prepareStream writes zeros while this is
     * below 4096.
     */
    private int bytesRead;
    /**
     * 0 means nothing prepared, 1 prepared with the fade-in unfinished, 2 prepared at full volume.
     * startPlayback copies it into playState and then clears it.
     */
    private PlayerState preparedState = new PlayerState();

    /**
     * Reads one chunk byte by byte until the buffer is full or the source ends. Fade steps happen
     * every 64 bytes read, so a fade's speed follows how fast data is read, not time. The source
     * must implement VolumeControl, since it is cast to it on every step.
     */
    public final void runLoop() {
        try {
            while (bufferFill < buffer.length)
            {
              if (playState.get() == 3) {
                // Fade-out: on every 64th byte both channels get the volume clamped at 0, then it
                // drops by volumeStep. With startVolume 1 the step is 1/1024, so volume reaches 0
                // after 1024 steps (65536 bytes) and falls below -0.1 after 1127 steps, about
                // 72000 bytes, with the last stretch held at 0. Only then does the state become 7.
                if (volume > -0.1) {
                  stepCounter += 1;
                  if ((stepCounter % 64) == 0) {
                	  ((VolumeControl)source).setVolume(0, volume < 0. ? 0. : volume);
                	  ((VolumeControl)source).setVolume(1, volume < 0. ? 0. : volume);
                     volume -= volumeStep;
                  }
                } else {
		  playState.set(7);
                }
              }
              if (playState.get() == 1) {
                // Fade-in: volume is raised before it is applied. Once it reaches startVolume,
                // both channels are set to exactly startVolume and the state becomes 2.
                if (volume < startVolume) {
                  stepCounter += 1;
                  if ((stepCounter % 64) == 0) {
                     volume += volumeStep;
                     ((VolumeControl)source).setVolume(0, volume < 0. ? 0. : volume);
                     ((VolumeControl)source).setVolume(1, volume < 0. ? 0. : volume);
                  }
                }
                else {
                    ((VolumeControl)source).setVolume(0, startVolume);
                    ((VolumeControl)source).setVolume(1, startVolume);
		    playState.set(2);
       	    Log.logger.log(Level.INFO,"end of fade in, state = " + playState);
                }
              }

                lastByte = source.read();
                if (lastByte == -1)
                {
                	    Log.logger.log(Level.INFO,"is.read() returned -1");
                    break;
                }
                else
                {
                    buffer[bufferFill++] = (byte) lastByte;
                    bytesRead += 1;
                }

            }
        }
        catch (IOException ex)
        {
          // An IOException ends the stream the same way as -1: the partial chunk is trimmed and
          // written, and the state becomes 5.
          lastByte = -1;
          ex.printStackTrace();
        }


        // flush the audio buffers
        if (bufferFill >= buffer.length || lastByte == -1)
        {
            if (lastByte == -1)
            {
                // On end of stream the count is rounded down to a multiple of 4, so only whole
                // 4-byte groups reach the line; for example 4094 becomes 4092.
                bufferFill /= 4;
                bufferFill <<= 2;
            }
            if (bufferFill > 0)
            {
                int bytesWritten =
                    0;
                // In states 0, 4 and 5 the chunk is not written. bufferFill is still cleared
                // below, so those bytes are lost.
                if (playState.get() != 5 &&
		    playState.get() != 4 &&
		    playState.get() != 0)
                {
                    bytesWritten =
                        PlaySound.getLine().write(buffer, 0, bufferFill);

                    // A short write is only logged; the unwritten tail is not retried.
                    if (bytesWritten < bufferFill) {
                        Log.logger.log(Level.INFO,"PlayStimThread - run bytesWritten != i :" +
                                             bytesWritten + " != " + bufferFill);
                    }
                }
                bufferFill = 0;
            }
        }
        if (lastByte == -1) {
	  // From state 5, startPlayback can restart only after another prepareStream has set
	  // preparedState.
	  playState.set(5);
	}
    }

    /**
     * From 0 or 5 this needs a nonzero preparedState from prepareStream and a line; the state then
     * takes that value (1 fade in, 2 play). From 4 it fades back in to 2. preparedState is cleared
     * only when a branch succeeds.
     */
    public final void startPlayback()
    {
	    Log.logger.log(Level.INFO,"pStart from " + playState);
	    switch (playState.get())
	    {
		case 0:
		    // is something to play ?
		    if (preparedState.get() == 0)
		    {
			    Log.logger.log(Level.WARNING,"Need to prepare sound!");
			return;
		    }
		    // is the line prepared ?
		    if (PlaySound.getLine() == null)
		    {
			    Log.logger.log(Level.WARNING,"line = NULL");
			return;
		    }
		    bytesRead = 0;
		    playState.set(preparedState.get());
		    PlaySound.startLine();
		    break;

		// Resume from pause: runLoop fades both channels back in from volume 0, where endFadeOut
		// left it, up to the startVolume that beginFadeOut read, and then moves to 2.
		case 4:
		    stateAfterFade = 2;
		    playState.set(1);
		    PlaySound.startLine();
		    Log.logger.log(Level.INFO,"end od pause");
		    break;
		case 5:
		    // is something to play ?
		    if (preparedState.get() == 0)
		    {
			    Log.logger.log(Level.WARNING,"Need to prepare sound!");
			return;
		    }
		    // is the line prepared ?
		    if (PlaySound.getLine() == null)
		    {
			    Log.logger.log(Level.WARNING,"line = NULL");
			return;
		    }
		    bytesRead = 0;
			PlaySound.startLine();
		    playState.set(preparedState.get());
		    break;
		default:
		    Log.logger.log(Level.WARNING,"undefined status - " + playState);
		    return;
	    }
	    preparedState.set(0);
	    Log.logger.log(Level.INFO,"new state = " + playState);
    }

    /**
     * Takes channel 0's current volume as the fade start and divides it into 1024 steps. runLoop
     * carries out the steps while the state is 3.
     */
    private void beginFadeOut() {
	    Log.logger.log(Level.INFO,"state = " + playState);
  	  startVolume = ((VolumeControl)source).getVolume(0);
	  Log.logger.log(Level.INFO,"start volume = " + startVolume);
  	  volume = startVolume;
  	  volumeStep = startVolume/1024.;
  	  stepCounter = 0;
  	  playState.set(3);
    }


    /**
     * From 2 this starts the fade; from 7 it ends the fade and applies stateAfterFade. From 4 it
     * goes straight to 5 with no fade, because the pause's endFadeOut already stopped the line.
     * Any other state only logs.
     */
    public final void stopPlayback() {
      if (playState.get() == 2) {
	beginFadeOut();
	// stateAfterFade is assigned after the state is already 3. That is enough, because only
	// endFadeOut reads it, and endFadeOut runs only from state 7.
	stateAfterFade = 5;
      }
      else if (playState.get() == 7) {
	endFadeOut();
      } else if (playState.get() == 4) {
	playState.set(5);
      }
	    Log.logger.log(Level.INFO,"new status = " + playState);
    }


    /**
     * Only channel 0 is zeroed. The new state is the stateAfterFade chosen by the caller.
     */
    private void endFadeOut() {
        // Resetting volume to 0 makes a later resume fade-in start from silence.
        volume = 0;
	    Log.logger.log(Level.INFO,"softVolume:" + startVolume);
 	  playState.set(stateAfterFade);
	    Log.logger.log(Level.INFO,"end of fade out, state = " + playState);
 	  ((VolumeControl)source).setVolume(0, 0.);
        PlaySound.stopLine();
    }

    /**
     * Follows the same two-call pattern as stopPlayback but ends in 4. It does nothing in states
     * other than 2 and 7.
     */
    public final void pausePlayback() {
	    Log.logger.log(Level.INFO,"status:" + playState);
      if (playState.get() == 2) {
	beginFadeOut();
	stateAfterFade = 4;
      } else if (playState.get() == 7) {
	endFadeOut();
      }
    }


    public final int getPlayState() {
	return playState.get();
    }

    /**
     * Must run after setSource, with a source that is also a StreamSource, and with the line
     * available, because the pre-fill writes through PlaySound.getLine().
     */
    public final void prepareStream()
    {

   	    Log.logger.log(Level.INFO,"InputStream:" + source);
   	    ((StreamSource)source).reset();
        frameSize = 100;
        lineBufferSize = PlaySound.getLineBufferSize();
        Log.logger.log(Level.INFO,"SoundTime[ms]:" + PlaySound.availableBytes() + " 50%:" + frameSize +
                             " bufsize:" + lineBufferSize);

        PlaySound.flushLine();

	Log.logger.log(Level.INFO,"SoundTime2:" + PlaySound.availableBytes() + " 50%:" + frameSize +
                             " bufsize:" + lineBufferSize);
	PlaySound.flushLine();
	if (PlaySound.getLine() != null)
	    frameSize = PlaySound.getLineBufferSize()/8;

        bytesRead = 0;
        preparedState.set(1);
        // After a stop (state 5) the earlier startVolume is kept, since endFadeOut left channel 0
        // at 0; otherwise it is read fresh from channel 0.
        if (playState.get() != 5) {
    	    startVolume = ((VolumeControl)source).getVolume(0);
    	}

    	volumeStep = startVolume/1024.;
    	stepCounter = 0;
    	// Starting at -1 keeps the first part of the fade-in silent. With startVolume 1, 1024
    	// steps of 64 bytes stay clamped at 0. With startVolume 0 the step is 0, so preparedState
    	// stays 1.
    	volume = -1;


        // pre-fill the line; the first buffer's worth is written as silence
        do
        {
            bufferFill = 0;
             Log.logger.log(Level.INFO,"START while bufferAvailable:" + PlaySound.availableBytes() + " status = " + playState + " flashTab.pcmmNData=" + AppState.flashTab.getDataCount());

            while (bufferFill < buffer.length)
            {
                // Only channel 0 is faded here, and volume is applied before it is raised. Going
                // from -1 to a startVolume of 1 takes 2048 steps of 64 bytes, 131072 bytes. If the
                // source ends or the line fills first, preparedState stays 1 and runLoop carries
                // on the fade from the current volume.
                if (preparedState.get() == 1) {
                   if (volume < startVolume) {
                     stepCounter += 1;
                     if ((stepCounter % 64) == 0) {
                    	 ((VolumeControl)source).setVolume(0, volume < 0. ? 0 : volume);
		      volume += volumeStep;
                     }
                   } else {
                       ((VolumeControl)source).setVolume(0, startVolume);
		      preparedState.set(2);
                   }
                }

                try {
                  lastByte = source.read();
		} catch (IOException ex) {
		  ex.printStackTrace();
		}

                if (lastByte == -1)
                {
                    break;
                }
                else
                {
                    if (bytesRead < buffer.length)
                        buffer[bufferFill++] = 0;
                    else
                        buffer[bufferFill++] = (byte) lastByte;
                    bytesRead += 1;
                }

            }

            Log.logger.log(Level.INFO,"END1 while bufferAvailable:" + PlaySound.availableBytes() + " i=" + bufferFill);
            if (bufferFill > 0)
            {
                int bytesWritten = PlaySound.getLine().write(buffer, 0, bufferFill);
                if (bytesWritten < bufferFill) {
                    Log.logger.log(Level.INFO,"bytesWritten != i :" +
                                         bytesWritten + " != " + bufferFill);
                }
                // written, so runLoop starts on an empty buffer
                bufferFill = 0;
                Log.logger.log(Level.INFO,"END2 while bufferAvailable:" + PlaySound.availableBytes() + " flashTab.pcmmNData=" + AppState.flashTab.getDataCount());
                // The loop ends once the line has no more than 4096 bytes free, or a pass yields
                // no bytes.
                availableBytes = PlaySound.availableBytes();
            }
            else
            {
                break;
            }
        }
        while (availableBytes > buffer.length);
	    Log.logger.log(Level.INFO,"state = " + preparedState);
    }

	/**
	 * Returns availableBytes as a percentage of the line buffer size; 44100 of 88200 gives 50.
	 * lineBufferSize stays 88200 until prepareStream runs.
	 */
	public final int getProgress() {
		return (int)(100 * PlaySound.availableBytes() / lineBufferSize);
	}
}
