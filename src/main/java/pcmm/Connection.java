/*
 * Defines the contract of the serial links: open, set the expected reply, write a command through
 * getOutput, poll checkTimeout until it returns false, then read isErrored or getVersion, as the
 * probe and the firmware test do.
 */
package pcmm;

/**
 * A link to the PCMM glasses.
 */
public interface Connection {

    void open() throws PortException;

    void close();

    CommandWriter getOutput();

    /**
     * resets the value of the expected reply and starts waiting for it
     */
    void setReplyType(ReplyType replyType);

    /**
     * @return whether a reply is still awaited
     */
    boolean checkTimeout();

    /**
     * @return true when the last reply did not arrive in time
     */
    boolean isErrored();

    String getVersion();

    StringBuffer getRawText();

    StringBuffer getTextBuffer();
}
