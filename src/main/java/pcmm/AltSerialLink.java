/*
 * Gives a second port type the Connection interface by wrapping a SerialLink built from the same
 * settings and forwarding every call to it unchanged. Opening, writing, reply waits, timeouts and
 * the recorded text therefore behave exactly as they do on that link.
 */
package pcmm;

/**
 * The link of port type 1: does SerialLink's job through the same serial port.
 */
public final class AltSerialLink implements Connection {

    private final SerialLink link;

    public AltSerialLink(SerialSettings settings) {
        link = new SerialLink(settings);
    }

    public void open() throws PortException {
        link.open();
    }

    public void close() {
        link.close();
    }

    public CommandWriter getOutput() {
        return link.getOutput();
    }

    public void setReplyType(ReplyType replyType) {
        link.setReplyType(replyType);
    }

    public boolean checkTimeout() {
        return link.checkTimeout();
    }

    public boolean isErrored() {
        return link.isErrored();
    }

    public String getVersion() {
        return link.getVersion();
    }

    public StringBuffer getRawText() {
        return link.getRawText();
    }

    public StringBuffer getTextBuffer() {
        return link.getTextBuffer();
    }
}
