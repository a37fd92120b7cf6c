/*
 * Checked error thrown by Connection.open when a port fails.
 */
package pcmm;

/**
 * A serial port could not be opened or set up.
 */
public class PortException extends Exception {

    public PortException(String message) {
        super(message);
    }
}
