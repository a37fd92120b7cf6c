/*
 * Thread form of the stimulus player. run loops until playState is 0, and on each pass pauses,
 * stops, re-prepares or streams one 4096-byte chunk to the shared audio line, depending on the
 * state. In state 4 it stops the line and polls every millisecond until the state changes. In
 * state 5 it polls the same way, and a change to 6 makes it call prepareStream, which resets the
 * source and pre-fills the line with a fade-in. Otherwise it reads one chunk, steps any fade every
 * 64 bytes, waits until the line has room for three chunks, and writes. runLoop makes one such
 * pass without that wait. When run leaves its loop, the line is drained and stopped.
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

public final class PlayStimWorker
    extends Thread
{
    /**
     * Set to true only as the last step of run.
     */
    private boolean stopped = false;
    /**
     * Chunk for every read and write. Its length also sets the pre-fill threshold and, times
     * three, the free space run waits for.
     */
    private volatile byte[] buffer = new byte[4096];
    private InputStream source = null;
    /**
     * -1 on end of stream or after an IOException. At the end of a pass it moves the state to 5,
     * and run logs it when it ends.
     */
    private int lastByte = -1;

	private int bufferFill;
    private int frameSize;
    private double volume = 0;
    private double startVolume, volumeStep;
    private int stepCounter;
    /**
     * Divisor used by getProgress; it stays 88200 until prepareStream reads the line's size.
     */
    private long lineBufferSize = 88200;

    public PlayStimWorker() {
	    Log.logger.log(Level.INFO,"PlayStimThread::PlayStimThread");
    }

	public final void setSource(InputStream source) {
		this.source = source;
	}

    @Override
    public final void run() {
    	
    	Log.logger.log(Level.INFO,"run() - start");



      // The state is read again at each check, so a change between checks takes effect at the next
      // one. Each pass handles pause first, then stop, then one chunk.
      while (this.playState.get() != 0)
      {

		  if (this.playState.get() == 4) {
          Log.logger.log(Level.INFO,"start of pause" + playState);
          PlaySound.stopLine();
          Log.logger.log(Level.INFO,"lineStop finnished" + playState);
          // Polls in 1 ms sleeps; an interrupt is printed and the wait continues.
          while (this.playState.get() == 4) {
            try {
              sleep(1);
            } catch (InterruptedException ex) {
             ex.printStackTrace();
            }
          }
          Log.logger.log(Level.INFO,"end of pause state:" + playState);

          // Only states 1 and 2 restart the line. 0 leaves it stopped and ends run just below. Any
          // other state is logged, and streaming continues while the line stays stopped.
          switch (playState.get()) {
            case 2:
            case 1:
              PlaySound.startLine();
              break;
            case 0:
              break;
            default:Log.logger.log(Level.WARNING,"END of pause - integrity error");
          }

          if (this.playState.get() == 0)
          {
              break;
          }
          Log.logger.log(Level.INFO,"end od pause");
        }

        if (this.playState.get() == 5)
        {
	    // The wait holds this worker's monitor, because sleep does not release it. Another thread
	    // synchronizing on the worker blocks until the state leaves 5, and also 6 if prepareStream
	    // runs.
	    synchronized (this) {
		    Log.logger.log(Level.INFO,"STOP start");
        	while (this.playState.get() == 5) {
        	    try {
				sleep(1);
			    } catch (InterruptedException ex) {
				Log.logger.log(Level.WARNING,
                                              ex.getLocalizedMessage());
			    }
        	}
		    Log.logger.log(Level.INFO,"STOP - new state:" + playState);

				switch (playState.get())
				{
					case 0:
		  	  		case 2:
		  	  		case 1:
					    break;
					// State 6 re-prepares the stream: prepareStream resets the source and
					// pre-fills the line, and then the worker waits until the state leaves 6.
					case 6:
					    prepareStream();
						while (this.playState.get() == 6) {
							try {
							    sleep(1);
							} catch (InterruptedException ex) {
							    Log.logger.log(Level.WARNING,
							                                  ex.getLocalizedMessage());
							}
						}
						break;
		  	  		default: Log.logger.log(Level.INFO,"END of pause - integrity error");
				}
        	// 0 ends run; any other state falls through to stream a chunk.
        	if (this.playState.get() == 0)
        	{
        		break;
        	}
        	}
        	 Log.logger.log(Level.INFO,"end stop");
        }

	    try
	    {
          while (bufferFill < buffer.length)
          {
            // Fade-out: on every 64th byte both channels get the volume clamped at 0, then it
            // drops by volumeStep, the only value of which comes from prepareStream. Once volume
            // is at or below -0.1 the state becomes 7; with startVolume 1 that takes 1127 steps,
            // about 72000 bytes.
            if (playState.get() == 3) {
              if (volume > -0.1) {
                stepCounter += 1;
                if ((stepCounter % 64) == 0) {
                	((VolumeControl)source).setVolume(0, volume < 0. ? 0. : volume);
                	((VolumeControl)source).setVolume(1, volume < 0. ? 0. : volume);
                  volume -= volumeStep;
                }
              } else {
		this.playState.set(7);
              }
            }
            // Fade-in: volume is raised before it is applied to both channels. At startVolume it
            // is set to exactly startVolume and the state becomes 2.
            if (playState.get() == 1) {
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
		this.playState.set(2);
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
            // An IOException is handled as end of stream: the partial chunk is trimmed and
            // written, and the state becomes 5.
            lastByte = -1;
            ex.printStackTrace();
        }
    // yield lets other threads run before the poll for line space.
    yield();
	    // wait until the line has room for three buffers
	 	while (PlaySound.availableBytes() < 3 * buffer.length)
	 	{
	        try {
                	sleep(1);
			}
			catch (InterruptedException ex)
			{
			    ex.printStackTrace();
			}
	 	}
        // flush the audio buffers
        if (bufferFill >= buffer.length || lastByte == -1)
        {

          if (lastByte == -1)
          {
              // A final partial chunk is rounded down to a multiple of 4; for example 1027 becomes
              // 1024.
              bufferFill /= 4;
              bufferFill <<= 2;
          }
          if (bufferFill > 0)
          {
              // Only logs; nothing changes when more than 80000 bytes are free.
              if (PlaySound.availableBytes() > 80000) {
        	      Log.logger.log(Level.INFO,"(1) line.available:" + PlaySound.availableBytes());
              }

	    // States 0, 4 and 5 skip the write. The chunk is discarded either way, because bufferFill
	    // is reset below.
	    if (playState.get() != 5 &&
		playState.get() != 4 &&
		playState.get() != 0)
	    {
                int bytesWritten = PlaySound.getLine().write(buffer, 0, bufferFill);
                if (bytesWritten < bufferFill) {
                	Log.logger.log(Level.INFO,"PlayStimThread - run bytesWritten != i :" + bytesWritten + " != " + bufferFill);
                }
	    }
		bufferFill = 0;
          }
        }
        if (lastByte == -1) {
	  // State 5 on end of stream sends the next pass into the stop wait, where only a change to 6
	  // re-prepares the stream.
	  playState.set(5);
	}



    }


	    // After the loop the line is drained and stopped, with a one-second pause in between, and
	    // then stopped is set.
	    Log.logger.log(Level.INFO,"waker stop 1, status=" + playState + " isStop=" + stopped + ", actData = " + lastByte);
    	Log.logger.log(Level.INFO,"Sound stop 1");

	    try {
		    Log.logger.log(Level.INFO,"stop time1");
		    long t1 = System.currentTimeMillis();
            PlaySound.drainLine();
            long t2 = System.currentTimeMillis();
		    Log.logger.log(Level.INFO,"stop dtime = " + (t2-t1));
		    sleep(1000l);
		} catch (InterruptedException ex) {
		    ex.printStackTrace();
		}

	    PlaySound.stopLine();
	    	Log.logger.log(Level.INFO,"run() - end");
	    stopped = true;
    	Log.logger.log(Level.INFO,"STOP - PlayStimThread");
    }

    /**
     * One pass of run's loop body. It returns where run would break, and it does not wait for line
     * space before writing. sleep is the static Thread.sleep, so the pause and stop waits block
     * whichever thread calls this method.
     */
    public final void runLoop() {
		  if (this.playState.get() == 4) {
          Log.logger.log(Level.INFO,"start of pause" + playState);
          PlaySound.stopLine();
          Log.logger.log(Level.INFO,"lineStop finnished" + playState);
          while (this.playState.get() == 4) {
            try {
              sleep(1);
            } catch (InterruptedException ex) {
             ex.printStackTrace();
            }
          }
          Log.logger.log(Level.INFO,"end of pause state:" + playState);

          switch (playState.get()) {
            case 0:
              break;
            case 1:
            case 2:
              PlaySound.startLine();
              break;
            default:Log.logger.log(Level.WARNING,"END of pause - integrity error");
          }

          if (this.playState.get() == 0)
          {
              return;
          }
          Log.logger.log(Level.INFO,"end od pause");
        }

        if (this.playState.get() == 5)
        {
	    // Holds the worker's monitor during the wait, as run does.
	    synchronized (this) {
		    Log.logger.log(Level.INFO,"STOP start");
        	while (this.playState.get() == 5) {
        	    try {
				sleep(1);
			    } catch (InterruptedException ex) {
				Log.logger.log(Level.WARNING,
                                              ex.getLocalizedMessage());
			    }
        	}
		    Log.logger.log(Level.INFO,"STOP - new state:" + playState);

				switch (playState.get())
				{
					case 0:
		  	  		case 1:
		  	  		case 2:
					    break;
					case 6:
					    prepareStream();
						while (this.playState.get() == 6) {
							try {
							    sleep(1);
							} catch (InterruptedException ex) {
							    Log.logger.log(Level.WARNING,
							                                  ex.getLocalizedMessage());
							}
						}
						break;
		  	  		default: Log.logger.log(Level.INFO,"END of pause - integrity error");
				}
        	if (this.playState.get() == 0)
        	{
        		return;
        	}
        	}
        	 Log.logger.log(Level.INFO,"end stop");
        }

	    try
	    {
          while (bufferFill < buffer.length)
          {
            // Fades here follow the same rules as run: one step per 64 bytes, state 7 once volume
            // is at or below -0.1, state 2 at startVolume.
            if (playState.get() == 3) {
              if (volume > -0.1) {
                stepCounter += 1;
                if ((stepCounter % 64) == 0) {
                	((VolumeControl)source).setVolume(0, volume < 0. ? 0. : volume);
                	((VolumeControl)source).setVolume(1, volume < 0. ? 0. : volume);
                  volume -= volumeStep;
                }
              } else {
		this.playState.set(7);
              }
            }
            if (playState.get() == 1) {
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
		this.playState.set(2);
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
            lastByte = -1;
            ex.printStackTrace();
        }
        // flush the audio buffers
        if (bufferFill >= buffer.length || lastByte == -1)
        {

          if (lastByte == -1)
          {
              // Rounds a final partial chunk down to a multiple of 4.
              bufferFill /= 4;
              bufferFill <<= 2;
          }
          if (bufferFill > 0)
          {
	    if (playState.get() != 5 &&
		playState.get() != 4 &&
		playState.get() != 0)
	    {
                int bytesWritten = PlaySound.getLine().write(buffer, 0, bufferFill);
                if (bytesWritten < bufferFill) {
                	Log.logger.log(Level.INFO,"PlayStimThread - run bytesWritten != i :" + bytesWritten + " != " + bufferFill);
                }
	    }
		bufferFill = 0;
          }
        }
        if (lastByte == -1) {
	  playState.set(5);
	}
    }

    // states: 0 stopped, 1 fading in, 2 playing, 3 fading out, 4 paused, 5 flushed, 6 preparing, 7 faded out
    private volatile PlayerState playState = new PlayerState();
    /**
     * Line free space measured after each pre-fill write; it decides whether prepareStream writes
     * another chunk.
     */
    private int availableBytes;
    private int bytesRead;
    /**
     * 1 while prepareStream's channel 0 fade-in is unfinished, 2 once it has reached startVolume.
     */
    private PlayerState preparedState = new PlayerState();

    /**
     * Called only from the state-6 branch of run and runLoop. Resets the source, flushes the line,
     * and sets startVolume and volumeStep for later fades. It then writes chunks until the line
     * has at most 4096 bytes free or the source ends, with the first 4096 bytes written as zeros.
     */
    private void prepareStream() {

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
    	// The stream is prepared in state 6, after a stop. The earlier startVolume is kept, because
    	// a completed fade-out leaves channel 0 at 0; the first preparation reads it.
    	if (playState.get() != 6 || startVolume == 0) {
    	    startVolume = ((VolumeControl)source).getVolume(0);
    	}

    	volumeStep = startVolume/1024.;
    	stepCounter = 0;
    	// Starting at -1 keeps the first part of the fade-in silent after clamping. With
    	// startVolume 0 the step is 0, so preparedState stays 1.
    	volume = -1;

        // pre-fill the line; the first buffer's worth is written as silence
        do
        {
            bufferFill = 0;
             Log.logger.log(Level.INFO,"START while bufferAvailable:" + PlaySound.availableBytes() + " status = " + playState + " flashTab.pcmmNData=" + AppState.flashTab.getDataCount());

            while (bufferFill < buffer.length)
            {
                // Only channel 0 is faded, and volume is applied before it is raised. Going from
                // -1 to a startVolume of 1 needs 2048 steps, 131072 bytes, so a shorter pre-fill
                // leaves preparedState at 1.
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

              // An IOException leaves lastByte unchanged, so the loop acts on the previous read's
              // value.
              try {
                lastByte = source.read();
              }
              catch (IOException ex1) {
                ex1.printStackTrace();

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
                        buffer[bufferFill++] = (byte)lastByte;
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
                // written, so the run loop starts on an empty buffer
                bufferFill = 0;
                Log.logger.log(Level.INFO,"END2 while bufferAvailable:" + PlaySound.availableBytes() + " flashTab.pcmmNData=" + AppState.flashTab.getDataCount());
                // The pre-fill loop repeats while more than 4096 bytes are free on the line.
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
	 * Percentage of lineBufferSize that PlaySound reports as available; 44100 of 88200 gives 50.
	 */
	public final int getProgress() {
		return (int)(100 * PlaySound.availableBytes() / lineBufferSize);
	}
}
