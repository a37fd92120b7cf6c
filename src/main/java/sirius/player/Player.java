/*
 * Runs a PlayStimThread from a daemon driver thread. The driver keeps it writing while it fades
 * in, plays or fades out, and finishes fades that reach state 7. play, pause, setSource and
 * endFade share the Player's lock, so a state check and the action that follows it are not
 * interleaved.
 */
package sirius.player;

import java.io.InputStream;

import sound.PlaySound;
import sound.PlayStimThread;

/**
 * Plays a stream on the sound line through a PlayStimThread, driven from a thread of its own.
 * States: 0 idle, 1 fading in, 2 playing, 3 fading out, 4 paused, 5 stopped, 7 faded out.
 */
public final class Player {

    private final PlayStimThread stim = new PlayStimThread();
    /** whether the stream drives the glasses too; the generator reads that from PlaySound.lightOn */
    private volatile boolean light = false;

    public Player() {
        Thread driver = new Thread(this::drive, "Player");
        // Daemon, so the driver thread does not keep the program running.
        driver.setDaemon(true);
        driver.start();
    }

    private void drive() {
        while (true) {
            int state = stim.getPlayState();
            if (state >= 1 && state <= 3) {
                // fills and writes one buffer; the line's pace keeps it in real time
                stim.runLoop();
                continue;
            }
            if (state == 7) {
                endFade();
                continue;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * the second call ends the fade that pause or stop began
     */
    private synchronized void endFade() {
        // Checked again under the lock, because play or pause may have changed the state since
        // drive read it.
        if (stim.getPlayState() == 7) {
            stim.pausePlayback();
        }
    }

    public synchronized void setSource(InputStream source) {
        stim.setSource(source);
    }

    public void setLight(boolean light) {
        this.light = light;
    }

    /**
     * Resumes from pause, else starts the source from its beginning.
     */
    public synchronized void play() {
        if (stim.getPlayState() != 4) {
            // a line that was stopped and flushed takes no data until it is started again
            PlaySound.startLine();
            stim.prepareStream();
        }
        stim.startPlayback();
    }

    /**
     * fades out and pauses
     */
    public synchronized void pause() {
        stim.pausePlayback();
    }

    /**
     * Fades out and stops. It returns when the fade-out, which still reads the source, has ended.
     */
    public void stopPlayback() {
        // Only the stop request holds the lock. Waiting while holding it would block endFade on
        // the driver thread, so state 7 would never be left and this loop would never end.
        synchronized (this) {
            stim.stopPlayback();
        }
        // An interrupt returns at once, possibly before the fade has ended.
        while (stim.getPlayState() == 3 || stim.getPlayState() == 7) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * getStatus and getPlayerState both return the same state number.
     */
    public int getStatus() {
        return stim.getPlayState();
    }

    public int getPlayerState() {
        return stim.getPlayState();
    }
}
