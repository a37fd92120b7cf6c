/*
 * Holds the parameters a serial link opens its port with. Every accessor is synchronized, so a
 * port name set on one probe thread is seen by the thread that opens the port.
 */
package pcmm;

import gnu.io.SerialPort;

/**
 * The settings a serial port is opened with.
 */
public final class SerialSettings {

    /**
     * Null until setPortName is called.
     */
    private String portName;
    /**
     * Defaults: 9600 baud, 8 data bits, 1 stop bit, no parity.
     */
    private int baudRate = 9600;
    private int dataBits = SerialPort.DATABITS_8;
    private int stopBits = SerialPort.STOPBITS_1;
    private int parity = SerialPort.PARITY_NONE;
    /**
     * Flow control has getters but no setters, so it stays off in both directions.
     */
    private int flowControlIn = SerialPort.FLOWCONTROL_NONE;
    private int flowControlOut = SerialPort.FLOWCONTROL_NONE;

    public synchronized String getPortName() {
        return portName;
    }

    public synchronized void setPortName(String portName) {
        this.portName = portName;
    }

    public synchronized int getBaudRate() {
        return baudRate;
    }

    public synchronized void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public synchronized int getDataBits() {
        return dataBits;
    }

    public synchronized void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public synchronized int getStopBits() {
        return stopBits;
    }

    public synchronized void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public synchronized int getParity() {
        return parity;
    }

    public synchronized void setParity(int parity) {
        this.parity = parity;
    }

    public synchronized int getFlowControlIn() {
        return flowControlIn;
    }

    public synchronized int getFlowControlOut() {
        return flowControlOut;
    }
}
