/*
 * Stand-in for the PCMM light glasses (a device, not rebuilt here). It plays the glasses on the far
 * end of a pty pair: its standard input and output are the serial line, and it logs each command
 * it receives, decoded, one a line on standard error. Start it with socat, for example
 *   socat pty,raw,echo=0,link=/tmp/ttyPCMM EXEC:"java stubs/PcmmGlasses.java" 2>glasses.log
 * and the program with -Dgnu.io.rxtx.SerialPorts=/tmp/ttyPCMM.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PcmmGlasses {

    /** device ticks a second */
    static final double TICKS = 9765.625;

    public static void main(String[] args) throws IOException {
        DataInputStream in = new DataInputStream(System.in);
        OutputStream out = System.out;
        long time = 0;
        log("ready");
        for (int c = in.read(); c >= 0; c = in.read()) {
            switch (c) {
            case '?':
                log("probe");
                out.write('1');
                break;
            case 'v':
                log("version request");
                out.write("1.0\n".getBytes());
                break;
            case 'g':
                log("time request");
                out.write((time + "\n").getBytes());
                break;
            case 'm':
            case 'n':
                time = in.readInt() & 0xffffffffL;
                log("time " + time + " ticks = " + time / TICKS + " s" + (c == 'n' ? " (check)" : ""));
                break;
            case 'c':
                int red = in.read();
                int blue = in.read();
                int green = in.read();
                log("colour " + red + " " + green + " " + blue);
                break;
            case 'p':
                log("pause " + in.readUnsignedShort());
                break;
            case 't':
            case 'P':
                log((c == 't' ? "units " : "power ") + (char) in.read());
                break;
            case 'X':
            case 'x':
            case 'w':
            case 'W':
            case 'r':
            case '6':
                log("command " + (char) c);
                break;
            default:
                log("unknown byte " + c);
            }
            out.flush();
        }
    }

    static void log(String line) {
        System.err.println(line);
        System.err.flush();
    }
}
