/*
 * Loops on a daemon thread, calling the control's pulseLightReset every 100 ms unless paused.
 * finish and setPaused only toggle the flag, so the thread keeps running; only an interrupt ends
 * it.
 */
package sound;

/**
 * The play dialog's background thread: resets the light pulse while it is not paused. Exit
 * finishes its work, and showing the dialog again resumes it.
 */
public final class PlayThread extends Thread {

    private final PlayControl control;
    private volatile boolean started = false;
    private volatile boolean paused = false;

    public PlayThread(PlayControl control) {
        this.control = control;
        setDaemon(true);
    }

    @Override
    public synchronized void start() {
        // Set before super.start, so isStarted is true as soon as start is called; a second start
        // still throws IllegalThreadStateException from Thread.
        started = true;
        super.start();
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void finish() {
        setPaused(true);
    }

    @Override
    public void run() {
        while (true) {
            if (!paused) {
                control.pulseLightReset();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
