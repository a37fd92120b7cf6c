/*
 * Holds the logger named sirius, which every class here logs through.
 */
package sirius.tools;

import java.util.logging.Logger;

/**
 * The program's one logger.
 */
public final class Log {

    public static final Logger logger = Logger.getLogger("sirius");

    private Log() {
    }
}
