/*
 * Sets and reads a stream's level by channel number; WaveStream passes both calls on to every
 * stream it holds.
 */
package sound.stream;

/**
 * The volumes of a stream: channel 0 is the stimulation sound, 1 the music.
 */
public interface VolumeControl {

    void setVolume(int channel, double volume);

    double getVolume(int channel);
}
