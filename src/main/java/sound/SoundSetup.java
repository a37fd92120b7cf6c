/*
 * Constructing it opens the default sound line through PlaySound.
 */
package sound;

/**
 * Sets the sound up: opens the default line.
 */
public final class SoundSetup {

    public SoundSetup() {
        PlaySound.openDefaultLine();
    }
}
