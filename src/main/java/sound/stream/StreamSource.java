package sound.stream;

/**
 * A stream that can start over.
 */
public interface StreamSource {

    /**
     * back to the start
     */
    void reset();
}
