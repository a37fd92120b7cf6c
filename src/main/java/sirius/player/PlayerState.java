/*
 * Holds one volatile int, so a state set on one thread is seen by the others; get and set are not
 * atomic together.
 */
package sirius.player;

/**
 * The state number of a player, shared between the threads that read and set it.
 */
public final class PlayerState {

    private volatile int state = 0;

    public int get() {
        return state;
    }

    public void set(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "" + state;
    }
}
